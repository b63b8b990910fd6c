package br.com.zalrevio.grampsecurity.to;

/**
 * One message of a complaint's chat; tipo "R" is the service's staff, lida "1" a read message.
 */
public class Message {

	/**
	 * All four are text; compare with the literal first, e.g. "R".equals(tipo), "1".equals(lida),
	 * so null is allowed.
	 */
	private String tipo;
	private String conteudo;
	private String data_hora;
	private String lida;

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getConteudo() {
		return conteudo;
	}

	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}

	public String getData_hora() {
		return data_hora;
	}

	public void setData_hora(String data_hora) {
		this.data_hora = data_hora;
	}

	public String getLida() {
		return lida;
	}

	public void setLida(String lida) {
		this.lida = lida;
	}

}
