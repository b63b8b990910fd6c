/*
 * Wrapper around the profile; perfil is null until set.
 */
package br.com.zalrevio.grampsecurity.to;

/**
 * Payload of "perfil".
 */
public class ProfileData {

	private Profile perfil;

	public Profile getPerfil() {
		return perfil;
	}

	public void setPerfil(Profile perfil) {
		this.perfil = perfil;
	}

}
