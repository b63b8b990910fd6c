package br.com.zalrevio.grampsecurity.to;

/**
 * A secretary that can receive a complaint; id 0 is the spinner's placeholder.
 */
public class Secretary {

	/**
	 * No toString here, so an ArrayAdapter would not show name.
	 */
	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
