package br.com.zalrevio.grampsecurity.to;

/**
 * A state; id 0 is the spinner's placeholder.
 */
public class State {

	/**
	 * Integer ids: == compares references, so compare them with equals.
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

	@Override
	public String toString() {
		// Spinners built with ArrayAdapter show this text.
		return name;
	}

}
