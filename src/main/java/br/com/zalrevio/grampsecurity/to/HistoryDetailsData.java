/*
 * Wrapper around one complaint's details; chamado is null until set.
 */
package br.com.zalrevio.grampsecurity.to;

/**
 * Payload of "detalhesChamado".
 */
public class HistoryDetailsData {

	private HistoryDetails chamado;

	public HistoryDetails getChamado() {
		return chamado;
	}

	public void setChamado(HistoryDetails chamado) {
		this.chamado = chamado;
	}

}
