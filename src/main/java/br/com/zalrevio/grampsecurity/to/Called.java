/*
 * Holder for one row of the complaint history; every value except id is kept as text.
 */
package br.com.zalrevio.grampsecurity.to;

/**
 * One complaint of the history list; status "5" is finished.
 */
public class Called {

	/**
	 * An Integer, so it stays null when never set instead of defaulting to 0.
	 */
	private Integer id;
	private String texto;
	private String data_hora;
	private String status;
	/**
	 * Message counts are strings here, unlike HistoryDetails where the same counts are ints;
	 * callers must parse them before doing arithmetic.
	 */
	private String mensagens_total;
	private String mensagens_novas;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getData_hora() {
		return data_hora;
	}

	public void setData_hora(String data_hora) {
		this.data_hora = data_hora;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMensagens_total() {
		return mensagens_total;
	}

	public void setMensagens_total(String mensagens_total) {
		this.mensagens_total = mensagens_total;
	}

	public String getMensagens_novas() {
		return mensagens_novas;
	}

	public void setMensagens_novas(String mensagens_novas) {
		this.mensagens_novas = mensagens_novas;
	}

}
