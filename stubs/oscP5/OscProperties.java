// Replaces oscP5's OscProperties for this build: how OscP5 listens.
package oscP5;

public class OscProperties {

	int datagramSize;
	int listeningPort;

	// kept for the sketch's call: JavaOSC reads datagrams of up to 64 KB
	public void setDatagramSize(int size) {
		datagramSize = size;
	}

	public void setListeningPort(int port) {
		listeningPort = port;
	}
}
