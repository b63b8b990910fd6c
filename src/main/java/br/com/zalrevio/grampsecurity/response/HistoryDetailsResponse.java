/*
 * Holds a HistoryDetailsData in dados on top of GenericResponse; the getter and setter only store
 * and return it, and toString lists all fields by reflection, inherited ones too.
 */
package br.com.zalrevio.grampsecurity.response;

import br.com.zalrevio.grampsecurity.to.HistoryDetailsData;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class HistoryDetailsResponse extends GenericResponse {

    private HistoryDetailsData dados;

	public HistoryDetailsData getDados() {
		return dados;
	}

	public void setDados(HistoryDetailsData dados) {
		this.dados = dados;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
