// Replaces oscP5's OscArgument for this build: one argument of an OscMessage.
package oscP5;

public class OscArgument {

	Object value;

	OscArgument(Object value) {
		this.value = value;
	}

	public float floatValue() {
		return ((Number) value).floatValue();
	}

	public int intValue() {
		return ((Number) value).intValue();
	}

	public String stringValue() {
		return String.valueOf(value);
	}
}
