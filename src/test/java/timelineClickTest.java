/*
 * Drives the timelineClick sketch over real UDP. An OscP5 bound to 7000 appends every message the
 * sketch sends to `received`, and bundles are sent to the sketch on 7001. Tests assert on the
 * sketch's public fields, its pixels and the messages it sent. All tests share one running sketch
 * and one `received` list, so fields such as layerIndex, zoom and paused carry over from one test
 * to the next. Each helper sleeps after its input so that the sketch can act before anything is
 * read.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscBundle;
import oscP5.OscMessage;
import oscP5.OscP5;
import oscP5.OscProperties;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

// Starts the sketch once, as main does, under a display; the test stands where Resolume is:
// it sends OSC to 7001 and reads what the sketch sends to 7000.
public class timelineClickTest {

	static timelineClick sketch;
	/**
	 * Volatile because link may run on a thread other than the test's.
	 */
	static volatile String linked;
	static OscP5 oscP5;
	static NetAddress toSketch = new NetAddress("127.0.0.1", 7001);
	/**
	 * Filled by OscP5's listener thread and read by tests. It is never cleared, so an index taken
	 * before an action marks where that action's replies begin.
	 */
	static ArrayList<OscMessage> received = new ArrayList<OscMessage>();
	static String position = "/composition/layers/1/position";

	@BeforeClass
	public static void start() throws Exception {
		OscProperties properties = new OscProperties();
		properties.setListeningPort(7000);
		// OscP5 hands each message to oscEvent on this parent object, so oscEvent must stay public
		// and take an OscMessage.
		oscP5 = new OscP5(new timelineClickTest(), properties);
		sketch = new timelineClick() {
			// the test stops at the sketch's own call of link()
			public void link(String url) {
				linked = url;
			}
		};
		// The sleep loop that follows waits for ten frames, so setup has run and the window is
		// sized before any test starts.
		PApplet.runSketch(new String[] { "timelineClick" }, sketch);
		while (sketch.frameCount < 10) Thread.sleep(50);
	}

	public void oscEvent(OscMessage m) {
		synchronized (received) {
			received.add(m);
		}
	}

	static OscMessage message(String addr, float value) {
		OscMessage m = new OscMessage(addr);
		m.add(value);
		return m;
	}

	static void send(String addr, float value) throws InterruptedException {
		send(message(addr, value));
	}

	// one bundle to the sketch, then 50 ms: inside the estimate's 8 to 130 ms
	static void send(OscMessage... messages) throws InterruptedException {
		// All the messages travel in one datagram, so the sketch receives them back to back;
		// estimateRestarts relies on this to land two messages within 8 ms.
		OscBundle bundle = new OscBundle();
		for (OscMessage m : messages) bundle.add(m);
		oscP5.send(bundle, toSketch);
		Thread.sleep(50);
	}

	// the first message to addr that the sketch sent after the first "from" ones
	static OscMessage waitFor(String addr, int from) throws InterruptedException {
		// The loop polls 100 times, 50 ms apart, so the helper gives up after about 5 s.
		for (int t = 0; t < 100; t++) {
			synchronized (received) {
				for (int i = from; i < received.size(); i++) {
					if (received.get(i).addrPattern().equals(addr)) return received.get(i);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the sketch sent no " + addr);
	}

	static void mouse(int id, float x, float y) throws InterruptedException {
		// This is a left-button event with a click count of 1, and the coordinates are truncated
		// to whole pixels.
		sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) x, (int) y, 1, false, MouseEvent.BUTTON1));
		Thread.sleep(100);
	}

	static void key(char c) {
		sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
	}

	// get() may read a frame that is half drawn: wait for one that shows the color
	static void assertPixel(int color, int x, int y) throws InterruptedException {
		// Retries for up to 20 × 50 ms = 1 s; the final assert then reports the last color read.
		for (int t = 0; t < 20 && sketch.get(x, y) != color; t++) Thread.sleep(50);
		assertEquals(color, sketch.get(x, y));
	}

	static float lastPos() {
		// The newest sample. After the estimate restarts it reads -1.
		return sketch.receivedPos[sketch.samples - 1];
	}

	static long lastLength() {
		// Tests seed this with 1 before an action, so a -1 afterwards shows that the action reset
		// the estimate.
		return sketch.calcLength[sketch.calcLength.length - 1];
	}

	@Test
	public void startShowsTheTimelineAndListens() throws Exception {
		assertEquals("Clickable Timeline For Resolume 6, 30 layers v0.3", sketch.frame.getTitle());
		// 740 = the 700-pixel bar plus 40; sKeySizesTheBar checks the same sum.
		assertEquals(740, sketch.frame.getWidth());
		// end marker
		assertPixel(sketch.color(100, 255, 200), 720, 57);
		try {
			// Binding must fail, because the sketch holds 7001.
			new DatagramSocket(7001).close();
			fail("nothing listens on 7001");
		} catch (BindException e) {
		}
	}

	@Test
	public void playheadFollowsTheWatchedLayer() throws Exception {
		send("/composition/layers/1/clips/2/transport/position", 0.25f);
		// 0.25 × 700 = 175 pixels from the bar's start. The layer 12 message that follows must
		// leave it unchanged.
		assertEquals(175, sketch.playheadPos, 0.01);
		send("/composition/layers/12/clips/1/transport/position", 0.9f);
		assertEquals(175, sketch.playheadPos, 0.01);
	}

	@Test
	public void clipLengthIsEstimatedFromTheStream() throws Exception {
		// 0.005 a message every 50 ms: a 10 s clip
		for (int i = 0; i < 20; i++) send(position, 0.1f + i * 0.005f);
		// The tolerance allows for each send taking longer than its 50 ms sleep.
		assertEquals(10000, sketch.avgLength, 1500);
		// The last position is 0.1 + 19 × 0.005 = 0.195. avgLength is in ms, so currentPos in
		// seconds is avgLength × 0.195 / 1000.
		assertEquals(sketch.avgLength * 0.195f / 1000, sketch.currentPos, 0.01);
	}

	@Test
	public void estimateRestarts() throws Exception {
		send(position, 0.1f);
		send(position, 0.2f);
		assertEquals(0.2f, lastPos(), 0);
		// the 120 Hz limit drops a message that follows within 8 ms
		send(message(position, 0.3f), message(position, 0.35f));
		assertEquals(0.3f, lastPos(), 0);
		// a stream above 120 Hz still has messages taken, 8 ms apart
		for (int i = 1; i <= 25; i++) {
			OscBundle bundle = new OscBundle();
			bundle.add(message(position, 0.3f + i * 0.001f));
			oscP5.send(bundle, toSketch);
			Thread.sleep(2);
		}
		Thread.sleep(50);
		assertTrue(lastPos() > 0.31f);
		// backward jump
		sketch.calcLength[sketch.calcLength.length - 1] = 1;
		// A position lower than the last one restarts the estimate and writes -1 to both arrays.
		send(position, 0.1f);
		assertEquals(-1, lastPos(), 0);
		assertEquals(-1, lastLength());
		// gap over 130 ms
		send(position, 0.2f);
		Thread.sleep(200);
		send(position, 0.3f);
		assertEquals(-1, lastPos(), 0);
		String[] clipChanges = { "/composition/layers/1/clips/1/connected", "/composition/layers/1/clips/1/transport/position/in",
				"/composition/layers/1/clips/1/transport/position/out", "/composition/layers/1/clips/1/transport/position/behaviour/duration" };
		for (String change : clipChanges) {
			// A position is sent before each change so there is a sample to reset. The assertion
			// message names the address that failed.
			send(position, 0.4f);
			sketch.calcLength[sketch.calcLength.length - 1] = 1;
			send(change, 1);
			assertEquals(change, -1, lastPos(), 0);
			assertEquals(change, -1, lastLength());
		}
		send(position, 0.4f);
		send("/composition/layers/1/direction", 2);
		assertEquals(-1, lastPos(), 0);
	}

	@Test
	public void clickSeeksAllLayers() throws Exception {
		int from = received.size();
		// x = 20 + 700 × 0.25 = 195. The 0.002 tolerance is about 1.4 pixels of the bar.
		mouse(MouseEvent.MOUSE_PRESSED, 20 + 700 * 0.25f, 50);
		assertEquals(0.25f, waitFor("/composition/layers/1/position", from).get(0).floatValue(), 0.002);
		assertEquals(0.25f, waitFor("/composition/layers/30/position", from).get(0).floatValue(), 0.002);
	}

	@Test
	public void dragScrubsClampedAndReleaseRestarts() throws Exception {
		// 370 = 20 + 350, the bar's middle.
		mouse(MouseEvent.MOUSE_PRESSED, 370, 50);
		mouse(MouseEvent.MOUSE_DRAGGED, 370, 50);
		assertEquals(0.5f, sketch.playheadOsc, 0.002);
		// x = 5 lies left of the bar and clamps to 0. x = 735 lies past 720 and clamps to 1,
		// putting playheadPos at 700.
		mouse(MouseEvent.MOUSE_DRAGGED, 5, 50);
		assertEquals(0, sketch.playheadOsc, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, 735, 50);
		assertEquals(1, sketch.playheadOsc, 0);
		assertEquals(700, sketch.playheadPos, 0);
		// The comparison is exact, so currentPos must be the length in whole milliseconds.
		assertEquals(Math.round(sketch.avgLength * 1f) / 1000f, sketch.currentPos, 0);
		// each frame sends the position again
		int from = received.size();
		assertEquals(1, waitFor(position, from).get(0).floatValue(), 0);
		sketch.calcLength[sketch.calcLength.length - 1] = 1;
		mouse(MouseEvent.MOUSE_RELEASED, 735, 50);
		assertFalse(sketch.dragging);
		assertEquals(-1, lastLength());
	}

	@Test
	public void spacePausesAndPlays() throws Exception {
		int from = received.size();
		key(' ');
		assertEquals(2, waitFor("/composition/direction", from).get(0).intValue());
		assertEquals(1, waitFor("/composition/paused", from).get(0).intValue());
		// paused is read only after the layer-1 direction reply is sent, which mirrors the order
		// of a real answer.
		send("/composition/layers/1/direction", 1);
		assertTrue(sketch.paused);
		// A dark red square at the corner shows the paused state; black shows playing.
		assertPixel(sketch.color(150, 0, 0), 5, 5);
		from = received.size();
		key(' ');
		assertEquals(1, waitFor("/composition/direction", from).get(0).intValue());
		assertEquals(1, waitFor("/composition/forwards", from).get(0).intValue());
		send("/composition/layers/1/direction", 2);
		assertFalse(sketch.paused);
		assertPixel(sketch.color(0), 5, 5);
	}

	@Test
	public void sKeySizesTheBar() {
		// The zoom steps from 1 to 1.5 to 2 and back to 1, which assumes the test starts at zoom
		// 1. Widths: 1090, 1440, 740.
		float[] zooms = { 1.5f, 2, 1 };
		for (float zoom : zooms) {
			key('s');
			assertEquals(zoom, sketch.zoom, 0);
			assertEquals(700 * zoom, sketch.playBarWidth, 0);
			assertEquals(Math.round(700 * zoom) + 40, sketch.frame.getWidth());
		}
	}

	@Test
	public void followsTheLayerSelectedInResolume() throws Exception {
		sketch.calcLength[sketch.calcLength.length - 1] = 1;
		send("/composition/layers/12/selected", 1);
		// The scan starts at 0 because the query may have been sent at startup, before this test.
		assertEquals("?", waitFor("/composition/layers/*/selected", 0).get(0).stringValue());
		assertEquals(12, sketch.layerIndex);
		assertEquals(-1, lastLength());
		// a clip's selection is not a layer's
		send("/composition/layers/1/clips/3/selected", 1);
		assertEquals(12, sketch.layerIndex);
		send("/composition/layers/1/selected", 1);
		assertEquals(1, sketch.layerIndex);
	}

	@Test
	public void asksForAndKeepsTheCompositionSpeed() throws Exception {
		// The scan starts at the current size, so the test needs the sketch to ask again after
		// this point.
		assertEquals("?", waitFor("/composition/speed", received.size()).get(0).stringValue());
		send("/composition/speed", 1.5f);
		assertEquals(1.5f, sketch.compSpeed, 0);
	}

	@Test
	public void printsClipNames() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured and then restored before the assertion, so a failure still prints to
		// the console.
		System.setOut(new PrintStream(printed, true));
		OscMessage name = new OscMessage("/composition/layers/2/clips/3/name");
		name.add("Intro");
		send(name);
		System.setOut(out);
		assertTrue(printed.toString(), printed.toString().contains("/composition/layers/2/clips/3/name Intro"));
	}

	@Test
	public void donateLinkLightsUpAndOpens() throws Exception {
		// (20, 85) lies below the bar, over the link.
		mouse(MouseEvent.MOUSE_MOVED, 20, 85);
		assertTrue(sketch.mouseOverLink);
		mouse(MouseEvent.MOUSE_PRESSED, 20, 85);
		assertEquals(sketch.linkUrl, linked);
	}

	@Test
	public void timeFormatAndFind() {
		// 3723.456 s is 1 h, 2 min and 3.456 s.
		assertEquals("01:02:03.456", sketch.floatToTime(3723.456f));
		// With four values (h, m, s, ms), the milliseconds are padded to three digits.
		assertEquals("01:02:03.004", sketch.timeToString(new int[] { 1, 2, 3, 4 }));
		assertEquals("12:34:56.078", sketch.timeToString(new int[] { 12, 34, 56, 78 }));
		assertEquals("01:02:03.45", sketch.timeToString(new int[] { 0, 1, 0, 2, 0, 3, 4, 5 }));
		// Three values give null.
		assertNull(sketch.timeToString(new int[3]));
		assertEquals(12, sketch.find("/layers/\\d+/selected", "/composition/layers/12/selected"));
		// The clip path has no "/selected" right after the layer number, so there is no match and
		// the result is -1.
		assertEquals(-1, sketch.find("/layers/\\d+/selected", "/composition/layers/1/clips/3/selected"));
	}
}
