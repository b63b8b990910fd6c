/*
 * Holder for the resident's profile fields, all kept as text.
 */
package br.com.zalrevio.grampsecurity.to;

/**
 * The resident's profile; data_nascimento is yyyy-MM-dd, estado and cidade are ids.
 */
public class Profile {

	private String nome;
	private String rg;
	/**
	 * Kept as yyyy-MM-dd, the form that DateUtils.getEnBirthdayByString parses;
	 * getPtBirthdayByString reads dd/MM/yyyy instead.
	 */
	private String data_nascimento;
	private String email;
	private String endereco;
	/**
	 * Ids kept as strings, while State.getId and City.getId are Integers, so matching them needs a
	 * conversion.
	 */
	private String estado;
	private String cidade;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getRg() {
		return rg;
	}

	public void setRg(String rg) {
		this.rg = rg;
	}

	public String getData_nascimento() {
		return data_nascimento;
	}

	public void setData_nascimento(String data_nascimento) {
		this.data_nascimento = data_nascimento;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

}
