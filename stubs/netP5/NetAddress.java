// Replaces netP5 (of sojamo's oscP5 library) for this build: where OscP5 sends to.
package netP5;

import java.net.InetSocketAddress;

public class NetAddress {

	// read by OscP5.send
	public InetSocketAddress address;

	public NetAddress(String host, int port) {
		address = new InetSocketAddress(host, port);
	}
}
