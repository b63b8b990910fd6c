/*
 * Reply holding a SecretaryList in dados plus the inherited GenericResponse fields; toString walks
 * all of them by reflection and prints the simple class name with each value.
 */
package br.com.zalrevio.grampsecurity.response;

import br.com.zalrevio.grampsecurity.to.SecretaryList;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SecretaryResponse extends GenericResponse {

	private SecretaryList dados;

    public SecretaryList getDados() {
		return dados;
	}

	public void setDados(SecretaryList dados) {
		this.dados = dados;
	}

	@Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
	
}
