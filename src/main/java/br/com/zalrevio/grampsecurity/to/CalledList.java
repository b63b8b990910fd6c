/*
 * Wrapper around the list of history rows; the list is null until set.
 */
package br.com.zalrevio.grampsecurity.to;

import java.util.List;

/**
 * Payload of "historico".
 */
public class CalledList {

	private List<Called> chamados;

	public List<Called> getChamados() {
		return chamados;
	}

	public void setChamados(List<Called> chamados) {
		this.chamados = chamados;
	}

}
