/*
 * Wrapper around a state's cities; the list is null until set.
 */
package br.com.zalrevio.grampsecurity.to;

import java.util.List;

/**
 * Payload of "cidades".
 */
public class CityList {

	private List<City> cidades;

	public List<City> getCidades() {
		return cidades;
	}

	public void setCidades(List<City> cidades) {
		this.cidades = cidades;
	}

}
