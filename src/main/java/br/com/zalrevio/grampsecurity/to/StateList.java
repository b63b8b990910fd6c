/*
 * Wrapper around the list of states; estados is null until set.
 */
package br.com.zalrevio.grampsecurity.to;

import java.util.List;

/**
 * Payload of "estados".
 */
public class StateList {

	private List<State> estados;

	public List<State> getEstados() {
		return estados;
	}

	public void setEstados(List<State> estados) {
		this.estados = estados;
	}

}
