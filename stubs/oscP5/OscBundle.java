// Replaces oscP5's OscBundle for this build: messages that OscP5 sends in one datagram.
package oscP5;

import java.util.ArrayList;

public class OscBundle {

	ArrayList<OscMessage> messages = new ArrayList<OscMessage>();

	// keeps a copy: the sketch clears and reuses its message between adds
	public void add(OscMessage message) {
		OscMessage copy = new OscMessage(message.addrPattern);
		copy.arguments.addAll(message.arguments);
		messages.add(copy);
	}

	public void clear() {
		messages.clear();
	}

	public int size() {
		return messages.size();
	}
}
