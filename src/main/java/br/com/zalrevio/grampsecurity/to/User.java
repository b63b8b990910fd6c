/*
 * Holder for the logged-in user's ids and seed, filled through setters.
 */
package br.com.zalrevio.grampsecurity.to;

/**
 * The logged-in user as the server returns it and the cache stores it.
 */
public class User {

	private Integer user_id;
	private Integer tipo;
	private Integer destinatario;
	/**
	 * Md5Utils.tokenMd5 joins this with user_id and a datetime to build the token that requests
	 * carry.
	 */
	private String seed;

	public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

	public Integer getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(Integer destinatario) {
		this.destinatario = destinatario;
	}

	public String getSeed() {
		return seed;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}

}
