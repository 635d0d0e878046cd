// Replaces oscP5's OscP5 for this build: listens for OSC on UDP and hands each message to the
// parent's oscEvent(OscMessage); sends bundles. JavaOSC does the encoding and the sockets.
package oscP5;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.illposed.osc.OSCBadDataEvent;
import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCMessageInfo;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.OSCPacketEvent;
import com.illposed.osc.OSCPacketListener;
import com.illposed.osc.transport.OSCPortInBuilder;
import com.illposed.osc.transport.OSCPortOut;

import netP5.NetAddress;

public class OscP5 {

	Object parent;
	Method oscEvent;
	// JavaOSC 0.8 refuses pattern characters in an address, as in /composition/layers/*/selected;
	// its constructor that skips that check is not public
	Constructor<OSCMessage> unchecked;

	public OscP5(Object parent, OscProperties properties) {
		this.parent = parent;
		try {
			oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
			unchecked = OSCMessage.class.getDeclaredConstructor(String.class, List.class, OSCMessageInfo.class, boolean.class);
			unchecked.setAccessible(true);
			new OSCPortInBuilder().setLocalPort(properties.listeningPort).setPacketListener(new OSCPacketListener() {
				public void handlePacket(OSCPacketEvent event) {
					handOn(event.getPacket());
				}

				// a message that JavaOSC's parser refuses for its address pattern is read here
				public void handleBadData(OSCBadDataEvent event) {
					ByteBuffer data = event.getData().duplicate();
					data.rewind();
					try {
						OscMessage message = new OscMessage(readString(data));
						for (char type : readString(data).substring(1).toCharArray()) {
							if (type == 'f') message.add(data.getFloat());
							if (type == 'i') message.add(data.getInt());
							if (type == 's') message.add(readString(data));
						}
						handOn(message);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}).build().startListening();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// each message, also each one inside a bundle, goes to the parent
	void handOn(OSCPacket packet) {
		if (packet instanceof OSCBundle) {
			for (OSCPacket inner : ((OSCBundle) packet).getPackets()) handOn(inner);
		} else {
			OSCMessage in = (OSCMessage) packet;
			OscMessage message = new OscMessage(in.getAddress());
			message.arguments.addAll(in.getArguments());
			handOn(message);
		}
	}

	void handOn(OscMessage message) {
		try {
			oscEvent.invoke(parent, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String readString(ByteBuffer data) {
		String s = "";
		for (byte b = data.get(); b != 0; b = data.get()) s += (char) b;
		data.position((data.position() + 3) / 4 * 4);
		return s;
	}

	public void send(OscBundle bundle, NetAddress address) {
		try {
			List<OSCPacket> packets = new ArrayList<OSCPacket>();
			for (OscMessage message : bundle.messages) {
				packets.add(unchecked.newInstance(message.addrPattern, message.arguments, null, false));
			}
			OSCPortOut out = new OSCPortOut(address.address);
			out.send(new OSCBundle(packets));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
