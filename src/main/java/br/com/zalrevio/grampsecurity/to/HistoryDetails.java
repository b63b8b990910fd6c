/*
 * Holder for the full detail of one complaint, read through its getters.
 */
package br.com.zalrevio.grampsecurity.to;

/**
 * Details of one complaint; imagem, video and audio are the names of its media files on the server.
 */
public class HistoryDetails {

	private String texto;
	private String data_hora;
	/**
	 * Text like Called.status, where "5" marks a finished complaint.
	 */
	private String status;
	/**
	 * Ints, so an unset count reads as 0; Called keeps the same counts as strings.
	 */
	private int mensagens_total;
	private int mensagens_novas;
	/**
	 * These hold names only; turning a name into something that can be loaded is left to the
	 * caller.
	 */
	private String imagem;
	private String video;
	private String audio;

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

	public int getMensagens_total() {
		return mensagens_total;
	}

	public void setMensagens_total(int mensagens_total) {
		this.mensagens_total = mensagens_total;
	}

	public int getMensagens_novas() {
		return mensagens_novas;
	}

	public void setMensagens_novas(int mensagens_novas) {
		this.mensagens_novas = mensagens_novas;
	}

	public String getImagem() {
		return imagem;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

}
