/*
 * Adds a ProfileData payload, dados, to GenericResponse; toString builds its text by reflection
 * over all fields, inherited ones as well, in short-prefix style.
 */
package br.com.zalrevio.grampsecurity.response;

import br.com.zalrevio.grampsecurity.to.ProfileData;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ProfileResponse extends GenericResponse {

	private ProfileData dados;

	public ProfileData getDados() {
		return dados;
	}

	public void setDados(ProfileData dados) {
		this.dados = dados;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

}
