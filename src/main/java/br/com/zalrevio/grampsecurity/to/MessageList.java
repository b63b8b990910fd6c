/*
 * Wrapper around a complaint's chat messages; the list is null until set, so callers must check it
 * before iterating.
 */
package br.com.zalrevio.grampsecurity.to;

import java.util.List;

/**
 * Payload of "obterMensagens".
 */
public class MessageList {

	private List<Message> mensagens;

	public List<Message> getMensagens() {
		return mensagens;
	}

	public void setMensagens(List<Message> mensagens) {
		this.mensagens = mensagens;
	}

}
