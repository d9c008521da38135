package jp.dalrivex.gttime.data;

/**
 * A named value of a record, such as "title" or "number".
 */
public class Event {

	private String name = null;

	private String data = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
