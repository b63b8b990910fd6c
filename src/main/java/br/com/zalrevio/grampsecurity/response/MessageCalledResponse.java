/*
 * Carries a MessageList in dados as well as what GenericResponse holds; toString reflects over
 * every field, inherited ones included, using the short-prefix style.
 */
package br.com.zalrevio.grampsecurity.response;

import br.com.zalrevio.grampsecurity.to.MessageList;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MessageCalledResponse extends GenericResponse {

	private MessageList dados;

	public MessageList getDados() {
		return dados;
	}

	public void setDados(MessageList dados) {
		this.dados = dados;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

}
