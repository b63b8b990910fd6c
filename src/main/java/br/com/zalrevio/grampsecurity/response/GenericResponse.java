/*
 * Plain holder that is filled and read only through its getters and setters; it has no logic of
 * its own.
 */
package br.com.zalrevio.grampsecurity.response;

/**
 * Fields every server response carries; number 1 is success, 8 and 9 an ended session.
 */
public class GenericResponse {

	private boolean sucesso;
	/**
	 * A primitive int, so a reply that never sets it reads as 0, which is none of the codes named
	 * above.
	 */
	private int number;
	private String title;
	private String mensagem;

	public boolean getSucesso() {
		return sucesso;
	}

	public void setSucesso(boolean sucesso) {
		this.sucesso = sucesso;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

}
