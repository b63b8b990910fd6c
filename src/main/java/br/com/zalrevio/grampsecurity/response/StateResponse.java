/*
 * Puts a StateList in dados beside GenericResponse's fields; toString prints them all, inherited
 * ones too, by reflection in short-prefix style.
 */
package br.com.zalrevio.grampsecurity.response;

import br.com.zalrevio.grampsecurity.to.StateList;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class StateResponse extends GenericResponse {

	private StateList dados;

	public StateList getDados() {
		return dados;
	}

	public void setDados(StateList dados) {
		this.dados = dados;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
