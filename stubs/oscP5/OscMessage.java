// Replaces oscP5's OscMessage for this build: an address pattern and its arguments.
package oscP5;

import java.util.ArrayList;

public class OscMessage {

	String addrPattern;
	ArrayList<Object> arguments = new ArrayList<Object>();

	public OscMessage(String addrPattern) {
		this.addrPattern = addrPattern;
	}

	public String addrPattern() {
		return addrPattern;
	}

	public void setAddrPattern(String addrPattern) {
		this.addrPattern = addrPattern;
	}

	public void add(float value) {
		arguments.add(value);
	}

	public void add(int value) {
		arguments.add(value);
	}

	public void add(String value) {
		arguments.add(value);
	}

	public void clear() {
		addrPattern = "";
		arguments.clear();
	}

	// a missing argument throws IndexOutOfBoundsException
	public OscArgument get(int index) {
		return new OscArgument(arguments.get(index));
	}
}
