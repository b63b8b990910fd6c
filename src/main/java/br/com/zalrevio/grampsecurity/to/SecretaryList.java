/*
 * Wrapper around the secretaries a complaint can be sent to; the list is null until set.
 */
package br.com.zalrevio.grampsecurity.to;

import java.util.List;

/**
 * Payload of "secretaria".
 */
public class SecretaryList {

	private List<Secretary> secretarias;

	public List<Secretary> getSecretarias() {
		return secretarias;
	}

	public void setSecretarias(List<Secretary> secretarias) {
		this.secretarias = secretarias;
	}

}
