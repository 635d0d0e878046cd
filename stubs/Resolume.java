// A stand-in for Resolume Arena/Avenue 6, the timeline's host program: only the OSC that
// timelineClick sends and reads. One clip a layer, playing forward in real time and looping.
// Listens on UDP 7000, sends to 127.0.0.1:7001. Arguments: clip lengths in seconds, one a layer.
// A layer number typed on standard input selects that layer.

import java.util.Scanner;

import netP5.NetAddress;

import oscP5.OscBundle;
import oscP5.OscMessage;
import oscP5.OscP5;
import oscP5.OscProperties;

public class Resolume {

	OscP5 oscP5;
	NetAddress timeline = new NetAddress("127.0.0.1", 7001);
	float[] clipLength;
	float[] position;
	int selected = 1;
	boolean paused = false;
	boolean seeked = true;
	long lastTick = System.nanoTime();

	public Resolume(float[] clipLength) {
		this.clipLength = clipLength;
		position = new float[clipLength.length];
		OscProperties properties = new OscProperties();
		properties.setListeningPort(7000);
		oscP5 = new OscP5(this, properties);
	}

	// about every 16 ms: move the clips on and send their positions
	public synchronized void tick() {
		long now = System.nanoTime();
		float seconds = (now - lastTick) / 1e9f;
		lastTick = now;
		if (paused && !seeked) return;
		seeked = false;
		OscBundle bundle = new OscBundle();
		for (int i = 0; i < clipLength.length; i++) {
			if (!paused) position[i] = (position[i] + seconds / clipLength[i]) % 1;
			bundle.add(message("/composition/layers/" + (i + 1) + "/position", position[i]));
			bundle.add(message("/composition/layers/" + (i + 1) + "/clips/1/transport/position", position[i]));
		}
		oscP5.send(bundle, timeline);
	}

	OscMessage message(String addr, Object value) {
		OscMessage m = new OscMessage(addr);
		if (value instanceof Float) m.add((Float) value);
		else if (value instanceof Integer) m.add((Integer) value);
		else m.add((String) value);
		return m;
	}

	public synchronized void oscEvent(OscMessage m) {
		String addr = m.addrPattern();
		String value = m.get(0).stringValue();
		System.out.println(addr + " " + value);
		OscBundle answer = new OscBundle();
		if (value.equals("?")) {
			// The speed query always gets a fixed 1 here. Resolume answers with the composition's
			// current speed.
			if (addr.equals("/composition/speed")) answer.add(message(addr, 1f));
			if (addr.equals("/composition/layers/*/selected")) answer = selection();
		} else if (addr.matches("/composition/layers/\\d+/position")) {
			int layer = Integer.parseInt(addr.split("/")[3]);
			if (layer >= 1 && layer <= position.length) {
				position[layer - 1] = m.get(0).floatValue();
				seeked = true;
			}
		} else {
			boolean wasPaused = paused;
			if (addr.equals("/composition/paused") && m.get(0).intValue() == 1) paused = true;
			if (addr.equals("/composition/forwards") && m.get(0).intValue() == 1) paused = false;
			if (addr.equals("/composition/direction") && m.get(0).intValue() == 1) paused = true;
			if (addr.equals("/composition/direction") && m.get(0).intValue() == 2) paused = false;
			for (int i = 1; paused != wasPaused && i <= position.length; i++) {
				answer.add(message("/composition/layers/" + i + "/direction", paused ? 1 : 2));
			}
		}
		if (answer.size() > 0) oscP5.send(answer, timeline);
	}

	OscBundle selection() {
		OscBundle bundle = new OscBundle();
		for (int i = 1; i <= position.length; i++) {
			bundle.add(message("/composition/layers/" + i + "/selected", i == selected ? 1 : 0));
		}
		return bundle;
	}

	public synchronized void select(int layer) {
		if (layer < 1 || layer > position.length) return;
		selected = layer;
		OscBundle bundle = selection();
		bundle.add(message("/composition/layers/" + layer + "/clips/1/name", "Clip of layer " + layer + ", " + clipLength[layer - 1] + " s"));
		oscP5.send(bundle, timeline);
	}

	public static void main(String[] args) throws Exception {
		float[] lengths = { 8, 20, 75 };
		if (args.length > 0) {
			lengths = new float[args.length];
			for (int i = 0; i < args.length; i++) lengths[i] = Float.parseFloat(args[i]);
		}
		final Resolume resolume = new Resolume(lengths);
		System.out.println("Resolume stand-in: " + lengths.length + " layers, listening on 7000, sending to 127.0.0.1:7001");
		Thread input = new Thread() {
			public void run() {
				Scanner in = new Scanner(System.in);
				while (in.hasNextLine()) {
					try {
						resolume.select(Integer.parseInt(in.nextLine().trim()));
					} catch (NumberFormatException e) {
						System.out.println("type a layer number");
					}
				}
			}
		};
		input.setDaemon(true);
		input.start();
		while (true) {
			resolume.tick();
			Thread.sleep(16);
		}
	}
}
