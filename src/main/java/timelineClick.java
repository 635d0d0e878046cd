/*
 * A Processing sketch that draws a clickable timeline for one layer of a composition host reached
 * over OSC on localhost, and keeps it in step with that host. oscEvent receives every incoming
 * message, follows which layer is selected, and clears its sampling buffers when the clip or
 * direction changes. It turns timed position reports into an estimated clip length and current
 * time. draw renders the bar, markers, playhead and those times each frame. Clicks and drags turn
 * an x coordinate into a 0–1 fraction that updatePos sends to layers 1 through 30, space sends
 * pause or resume, and 's' cycles the zoom.
 */
import java.awt.event.KeyEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netP5.NetAddress;

import oscP5.OscBundle;
import oscP5.OscMessage;
import oscP5.OscP5;
import oscP5.OscProperties;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class timelineClick extends PApplet {

	OscP5 oscP5;
	boolean mouseOverLink;
	boolean isLinux = true;
	float zoom = 1;
	float playheadOsc = 0;

	String version = "0.3";

	OscMessage myMessage = new OscMessage("/");
	OscBundle myBundle = new OscBundle();
	boolean dragging = false;
	boolean wait = false;
	boolean paused = false;
	float playBarPosY = 50;
	float playBarPosX = 20;
	/**
	 * Computed once from zoom 1 as 600 px; setSize later replaces it with 700 × zoom.
	 */
	float playBarWidth = 600 * zoom;
	float playheadPos = 0;
	float startMarkerPos = playBarPosX;
	float endMarkerPos = playBarPosX + playBarWidth;
	float playHeadAbsolute = 0;
	int layerIndex = 1;
	int portToSendTo = 7000;
	int portToListenTo = 7001;
	/**
	 * Built while the fields initialise, so it uses port 7000; changing portToSendTo afterwards
	 * does not move this address.
	 */
	NetAddress Destination = new NetAddress("127.0.0.1", portToSendTo);
	String linkUrl = "http://programs.example";
	int counter = 0;
	boolean startup = false;
	String oscString = "/composition/layers/";
	String oscStringv = "/composition/layers/";
	float estDuration = -1;
	Float compSpeed = -1f;
	int index = 0;
	boolean got10 = false;
	/**
	 * Length of the position and timestamp buffers; calcLength holds five times as many length
	 * estimates.
	 */
	int samples = 120;
	/**
	 * These one-slot arrays are placeholders; setup resizes them before any message is handled,
	 * because oscEvent indexes slots samples-1 and samples-2.
	 */
	long[] receivedAt = new long[1];
	float[] receivedPos = new float[1];
	long[] calcLength = new long[1];
	long thisMessageTime= 0;
	long prevMessageTime= 0;
	float clipSpeed= -1;
	long clipLength= -1;
	/**
	 * Current clip time in seconds; avgLength is the running mean of the length estimates, in
	 * milliseconds.
	 */
	float currentPos;
	long avgLength = 0;
	
	
	public void setup() {
		// setting up window size and title
		size(round(playBarWidth + playBarPosX * 3), 140);
		frame.setTitle("Clickable Timeline For Resolume 6, 30 layers v"+version);

		OscProperties properties = new OscProperties();
		properties.setDatagramSize(4096);
		properties.setListeningPort(portToListenTo); 
		oscP5 = new OscP5(this, properties);
		initBuffers();
		initClipLength();
		
		// Makes the first draw call setSize once the frame exists.
		startup = true;

	}
int drawcounter = 0;

/**
 * The first argument is compiled as a regular expression on every call, so dots and \d in callers'
 * strings act as patterns. The result is the start index of the first match, or -1.
 */
public int find(String param, String theOscMessage ) {
    int ret = -1;
    Pattern pattern = Pattern.compile(param);
    Matcher matcher = pattern.matcher(theOscMessage);
    boolean found = matcher.find();
    if(found){
    	ret = matcher.start();
    }
    return ret;
}

boolean firstIncoming = true;

public String floatToTime(float i){
	// Seconds become milliseconds. For 3725.5 s: h = 1, m = 62 − 60 = 2, s = 3725 − 120 − 3600 =
	// 5, ms = 500, so the result is "01:02:05.500".
	i *= 1000;

	int h = floor(i/1000/60/60);
	int m = floor(i/1000/60) - h*60;
	int s = floor(i/1000) - m*60 - h*60*60;
	int ms =  floor(i) - ( s + m*60 + h * 60 * 60 ) * 1000;
	return timeToString(new int[] { h, m, s, ms });
}

// time format HH:MM:SS.MS or M hours S seconds SS milliseconds
public String timeToString(final int in[]) {
	String h = "";
	String m = "";
	String s = "";
	String ms = "";
	// Four fields are zero-padded, with ms padded to three digits (7 becomes "007"). Eight fields
	// are joined as single digits, and any other length gives null.
	if (in.length == 4){
		if (in[0] < 10) h = "0" + in[0]; else h = in[0]+"";
		if (in[1] < 10) m = "0" + in[1]; else m = in[1]+"";
		if (in[2] < 10) s = "0" + in[2]; else s = in[2]+"";
		
		if (in[3] < 10) ms = "00" + in[3]; else if(in[3] < 100) ms = "0"+in[3]; else ms = ""+in[3];

		return h + ":" + m + ":" + s + "." + ms;
	}else if(in.length == 8){
		return in[0]+""+in[1]+":"+in[2]+""+in[3]+":"+in[4]+""+in[5]+"."+in[6]+""+in[7];
	}else return null;

}

public void initBuffers(){
	// Zeroing prevMessageTime means the next position message skips the gap check, which requires
	// prevMessageTime > 0.
	thisMessageTime = 0;
	prevMessageTime = 0;
	receivedAt = new long[samples];
	receivedPos = new float[samples];
	for (int i = 0; i < samples; i++){
		receivedAt[i] = -1;
		receivedPos[i] = -1;
	}
}

public void initClipLength(){
	// Holds 600 length estimates; -1 marks an empty slot in both this array and the sample
	// buffers.
	calcLength = new long[samples*5];
	for (int i = 0; i<calcLength.length; i++){
		calcLength[i] = -1;
	}
}
 
	// incoming osc message are forwarded to the oscEvent method
	public void oscEvent(OscMessage theOscMessage) {
		String addr = theOscMessage.addrPattern();

		int matchIs = -1;
		
		
		
		// The first message of any kind triggers a query for which layer is selected.
		if(firstIncoming){
			query("/composition/layers/*/selected");
			firstIncoming = false;
		}
		
		// Speed replies are stored and nothing else is done with them.
		if(addr.equals("/composition/speed")){
			compSpeed = theOscMessage.get(0).floatValue();
			return;
		}
		
		
		try{
			matchIs = find("/layer.*/clip.*/name", addr);
			if(matchIs != -1) {
				println( addr, theOscMessage.get(0).stringValue());
			}
			// The trailing slash stops layer 1 from also matching layer 10 and above.
			if(addr.indexOf("/composition/layers/"+layerIndex+"/") != -1){
				if(addr.indexOf("transport/position") != -1){
					
					float data = theOscMessage.get(0).floatValue();
					try {
						theOscMessage.get(1).floatValue();
						theOscMessage.get(2).floatValue();
					} catch (Exception e) {
					}
					playHeadAbsolute = data;
					// The position is a 0–1 fraction, scaled to pixels along the bar.
					playheadPos = playBarWidth * playHeadAbsolute;
				}
			}

		}catch (Exception e) {
		}
		try {
			matchIs = find("/layers/\\d+/selected", addr);
			if(matchIs != -1) {
				// Extracts the layer number from the address. The watched layer switches only when
				// the value is 1 and names a different layer, and both buffers are then cleared
				// because old samples belong to another clip.
				int thisLI = Integer.parseInt(addr.replaceAll(".*layers/(\\d+)/selected","$1")); 
				if(theOscMessage.get(0).intValue() == 1 && layerIndex != thisLI){
					  layerIndex = thisLI;
					  initBuffers();
					  initClipLength();					  
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		if(addr.equals("/composition/layers/"+layerIndex+"/direction")){
			initBuffers();
		}

		// Reconnecting a clip or changing its in point, out point or duration makes every earlier
		// length estimate stale.
		if (find("/layers/"+layerIndex+"/clip.*/connected", addr) != -1
			|| find("/composition/layers/"+layerIndex+"/clips.*/transport/position/out", addr) != -1
			|| find("/composition/layers/"+layerIndex+"/clips.*/transport/position/in", addr) != -1
			|| find("/composition/layers/"+layerIndex+"/clips/.*/transport/position/behaviour/duration", addr) != -1
			) {
			
			initBuffers();
			initClipLength();
			
		}
	
		
		
		if (addr.equals("/composition/layers/"+layerIndex+"/direction")){
			initBuffers();
			// A direction value of 1 is shown as paused, with a red background.
			if(theOscMessage.get(0).intValue() == 1 ) paused = true;
			else paused = false;
		}
		
		try {
		// While the user drags, the host's position reports are ignored so they do not fight the
		// drag.
		if (!dragging) {
			if (addr.equals("/composition/layers/"+layerIndex+"/position")){
				thisMessageTime = System.nanoTime();
				long itd = thisMessageTime - prevMessageTime;
				if (itd < 8333333){ // limit message time to 120Hz==8333333
					// prevMessageTime is not updated here, so the next interval is still measured
					// from the last accepted message.
					return;
				}
				if(prevMessageTime > 0  && itd > 130000000l ){// if last message goes longer than 130 ms flush the buffers and return;
					prevMessageTime = thisMessageTime;
					initBuffers();
					return;
				}

				// Shifts the buffers one slot left; the newest sample always sits in the last
				// slot.
				for (int i = 0 ; i < samples-1 ; i++){
					receivedPos[i] = receivedPos[i+1];
					receivedAt[i] = receivedAt[i+1];
				}
				receivedPos[samples-1] = theOscMessage.get(0).floatValue();
				receivedAt[samples-1] = thisMessageTime;
				// position went backwards: start over
				if (receivedPos[samples-1] < receivedPos[samples-2]){
					initBuffers();
					initClipLength();
					return;
				}
				int interval = 0;
				long totalIntervalsDiff = 0l;

				// Mean gap in nanoseconds between neighbouring filled timestamps.
				for (int i=0; i<samples-1; i++){
					if(receivedAt[i+1] != -1 && receivedAt[i] != -1){
						totalIntervalsDiff += receivedAt[i+1]-receivedAt[i];
						interval++;
					}
				}
				long avgIntervalms = 0;
				if (interval > 0) avgIntervalms = totalIntervalsDiff/interval;
				
				prevMessageTime = thisMessageTime;

				// The buffers fill from the right, so every slot from firstIndex onward is filled.
				int firstIndex = -1;
				for (int i = 0; i<samples; i++){
					if(firstIndex == -1 && receivedPos[i] != -1){
						firstIndex = i;
					}
				}
				// An estimate is made only once more than 12 samples (120 / 10) are present.
				if(samples-firstIndex > round(samples/10)){
					// estimate clip length in ms from the position change over the sampled message intervals
					clipLength = round(1/(receivedPos[samples-1]-receivedPos[firstIndex])*(samples-firstIndex-1)*avgIntervalms/1000000f) ;
					// Example: position rises from 0.10 to 0.20 across 20 intervals averaging
					// 10,000,000 ns, giving 1 / 0.1 × 20 × 10 = 2000 ms for the whole clip.
					for (int i=0;i< calcLength.length-1; i++) {
						calcLength[i] = calcLength[i+1];
					}
					calcLength[calcLength.length-1] = clipLength;
					int nonNegs = 0;
					avgLength = 0l;
					// Averages only the filled slots, which smooths the estimate over up to 600
					// messages.
					for(int i=0; i<calcLength.length; i++) {
						if (calcLength[i] != -1){ avgLength += calcLength[i]; nonNegs++;}
					}
					if (nonNegs > 0) avgLength = round( avgLength /nonNegs);
					// Milliseconds times the latest fraction, rounded, then divided into seconds:
					// 2000 × 0.5 gives 1.0 s.
					currentPos = round(avgLength * receivedPos[samples-1])/1000f;
				}
				index++;
				if (index == samples-1){
					index = 0;			
					got10 = true;
				}
			}						
		}
		}catch (Exception e) {
			e.printStackTrace();
		};
		

	}

	public void query(String query){
		// A "?" argument asks the host for the current value at the address; the reply comes back
		// through oscEvent.
		OscMessage queryMessage = new OscMessage("/");
		OscBundle queryBundle = new OscBundle();
		queryMessage.clear();
		queryMessage.setAddrPattern(query);
		queryMessage.add("?");
		queryBundle.add(queryMessage);
		queryMessage.clear();
		oscP5.send(queryBundle, Destination);
		queryBundle.clear();
	}
	
	public void updateIn(float inPntPosition){
		OscMessage myMessage = new OscMessage("/");
		OscBundle myBundle = new OscBundle();
		myMessage.clear();
		myBundle.clear();
		myMessage.setAddrPattern(oscStringv);
		myMessage.add(inPntPosition);
		myMessage.add(inPntPosition);
		myMessage.add(10f);
		myBundle.add(myMessage);
		println(myBundle.size());
		oscP5.send(myBundle, Destination);
	}
	
	public void updateOut(float outPntPosition){
		OscMessage myMessage = new OscMessage("/");
		OscBundle myBundle = new OscBundle();
		myMessage.clear();
		myBundle.clear();
		myMessage.setAddrPattern(oscStringv);
		myMessage.add(outPntPosition);
		myBundle.add(myMessage);
		oscP5.send(myBundle, Destination);
	}
	
	// /composition/layers/<*number*>/position f 0-1
	public void updatePos(float position){
		myMessage.clear();
		myBundle.clear();
		// Covers the fixed range of layers 1–30, not just the watched layer, and adds two messages
		// per layer, one for each prefix field.
		for (int i = 1 ; i <= 30 ; i++){
			myMessage.setAddrPattern(oscStringv+i+"/position");
			myMessage.add(position);
			myBundle.add(myMessage);
			myMessage.clear();
			myMessage.setAddrPattern(oscString+i+"/position");
			myMessage.add(position);
			myBundle.add(myMessage);
			myMessage.clear();
		}
		oscP5.send(myBundle, Destination);
	}

	public void draw() {	
		drawcounter++;
		
		// While dragging, the last fraction is resent every frame even if the mouse is still.
		if(dragging) updatePos(playheadOsc);
		// Every 180 frames the composition speed is requested again, every three seconds at
		// Processing's default 60 fps.
		if(drawcounter%180==0) {
			drawcounter = 0;
			query("/composition/speed");
		}
		// The same hit box as in mousePressed, used here to tint the link text.
		if(mouseX > playBarPosX-10 && mouseY > playBarPosY+25 && mouseX < playBarPosX-10+textWidth(linkUrl) && mouseY < playBarPosY+45){
			mouseOverLink = true;	
		}else{
			mouseOverLink = false;
		}
		// A "/" file separator selects the layout that setSize labels Linux; any such system takes
		// that branch.
		if(System.getProperty("file.separator").equals("/")) isLinux = true; else isLinux = false; 
	
		if (startup) {
			startup = false;
			setSize();
		}

		
		if (wait) {
			counter++;
			if (counter > 12) {
				counter = 0;
				wait = false;
			}
		}
		String pausedStr = "";
		if(paused){
			background(150,0,0);
			pausedStr = "un";
		}else{
			background(0);			
		}
		stroke(255);
		fill(255);
		text("Set Resolume OSC input to port " + portToSendTo +
				" output to port " + portToListenTo + 
				"   hit 's' to set slider size; space to " + pausedStr +"pause.   Watching layer " + layerIndex
				, playBarPosX - 10, playBarPosY -30);
		text("clip time position:" , playBarWidth - 290, playBarPosY + 40);
		text(floatToTime(currentPos), playBarWidth - 180, playBarPosY + 40);
		// Long division then a float divide gives seconds to one decimal: 2345 ms gives 23, then
		// 2.3 s.
		text(" / "+floatToTime(avgLength/100l/10f)+" est.", playBarWidth - 100, playBarPosY + 40);
		
		if(mouseOverLink){
			fill(200,200,255);
		}
		text("Donate at: " + linkUrl, playBarPosX - 10, playBarPosY + 40);

		// Drawn in this order so the markers and playhead sit on top of the bar.
		playBar();
		marker(startMarkerPos);
		marker(endMarkerPos);
		playhead(playBarPosX + playheadPos);
	}

	/**
	 * At zoom 1.5 the bar is 1050 px, so the window is 1090 × 130 on the "/" layout and 1150 × 140
	 * otherwise.
	 */
	public void setSize() {
		if (isLinux) {
			playBarPosX = 20;
			playBarPosY = 50;
			playBarWidth = 700 * zoom;
			startMarkerPos = playBarPosX;
			endMarkerPos = playBarPosX + playBarWidth;
			frame.setResizable(true);
			frame.setSize(round(playBarWidth + playBarPosX * 2), 130);
		} else {
			playBarPosX = 40;
			playBarPosY = 50;
			playBarWidth = 700 * zoom;
			startMarkerPos = playBarPosX;
			endMarkerPos = playBarPosX + playBarWidth;
			frame.setResizable(true);
			frame.setSize(round(playBarWidth + playBarPosX * 2) + 20, 140);
		}
		
		// The stored 0–1 position is rescaled so the playhead keeps its relative place after a
		// resize.
		playheadPos = playBarWidth * playHeadAbsolute;

		wait = true;
	}

	public void playBar() {
		// background box
		
		float nX = playBarPosX - 10;
		float nY = playBarPosY - 25;
		float nWidth = playBarWidth + 20;
		float nHeight = 40;

		stroke(10);
		fill(255, 255, 255, 100);

		beginShape();
		vertex(nX, nY);
		vertex(nX + nWidth, nY);
		vertex(nX + nWidth, nY + nHeight);
		vertex(nX, nY + nHeight);
		endShape(PApplet.CLOSE);

		// base line.
		nX = playBarPosX;
		nY = playBarPosY;
		nWidth = playBarWidth;
		nHeight = 2;

		stroke(10);
		fill(100, 200, 250);

		beginShape();
		vertex(nX, nY);
		vertex(nX + nWidth, nY);
		vertex(nX + nWidth, nY + nHeight);
		vertex(nX, nY + nHeight);
		endShape(PApplet.CLOSE);
	}

	public void marker(float nX) {
		// top of this marker
		float nY = playBarPosY;
		// half of the marker width
		float nWidth = 5;
		// size of this marker
		float nHeight = 10;

		stroke(10);
		fill(100, 255, 200);

		// An upward triangle whose tip touches the bar line.
		beginShape();
		vertex(nX - nWidth, nY + nHeight);
		vertex(nX + nWidth, nY + nHeight);
		vertex(nX, nY);
		endShape(PApplet.CLOSE);
	}

	public void playhead(float nX) {
		// half of the marker width
		float nWidth = 5;
		// size of this marker
		float nHeight = 20;
		// top of this marker
		float nY = playBarPosY - nHeight;

		stroke(10);
		fill(200);

		// A pentagon pointing down, with its tip on the bar line.
		beginShape();
		vertex(nX - nWidth, nY);
		vertex(nX + nWidth, nY);
		vertex(nX + nWidth, nY + nHeight * 0.6f);
		vertex(nX, nY + nHeight);
		vertex(nX - nWidth, nY + nHeight * 0.6f);
		endShape(PApplet.CLOSE);

	}

	public void mouseReleased() {
		// A release inside the bar, or one that ends a drag, has just moved the playhead, so the
		// old timing samples are discarded.
		if ((mouseX > playBarPosX && mouseX < playBarPosX + playBarWidth) && (mouseY > playBarPosY - 25 && mouseY < playBarPosY + 15)|| dragging) {
			initClipLength();
			initBuffers();
		}
		dragging = false;
	}
	
	public void mouseDragged() {
		// Once dragging has started, the pointer may leave the bar; the fraction is then clamped
		// to 0–1. With the bar at x = 20 and 700 px wide, mouseX 370 gives 0.5.
		if ((mouseX > playBarPosX && mouseX < playBarPosX + playBarWidth) && (mouseY > playBarPosY - 25 && mouseY < playBarPosY + 15) || dragging ) {
			playheadOsc = (mouseX - playBarPosX) / playBarWidth;
			if(playheadOsc < 0) playheadOsc = 0;
			if(playheadOsc > 1) playheadOsc = 1;
			currentPos = round(avgLength * playheadOsc)/1000f;
			playheadPos = playBarWidth * playheadOsc;
			updatePos(playheadOsc);
			dragging = true;
		}
	}
	
	public void mousePressed(MouseEvent e) {
		// seek to the clicked position on the play bar
		if (mouseX > playBarPosX && mouseX < playBarPosX + playBarWidth && 
				mouseY > playBarPosY - 25 && mouseY < playBarPosY + 15){
			// A single click sends the fraction at once; the hit test keeps it inside 0–1.
			updatePos((mouseX - playBarPosX) / playBarWidth);
		}
		if(mouseX > playBarPosX-10 && mouseY > playBarPosY+25 && mouseX < playBarPosX-10+textWidth(linkUrl) && mouseY < playBarPosY+45){
			linkClicked();			
		}
	}
	
	public void linkClicked() {
		link(linkUrl);
	}

	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		char keyChar = e.getKeyChar();
		// Keys with no defined code and the kana key are ignored.
		if(keyCode == KeyEvent.VK_UNDEFINED) return;
		if(keyCode == KeyEvent.VK_KANA){
			return;
		}
		// Not paused sends direction 2 plus paused 1, otherwise direction 1 plus forwards 1. The
		// local paused flag changes only when the host reports the layer direction.
		if (keyChar == ' ') {
			OscMessage myMessage = new OscMessage("/composition/direction");
			OscBundle myBundle = new OscBundle();
			myBundle.clear();
			if(!paused){
				myMessage.add(2);
			}else{
				myMessage.add(1);
			}
			myBundle.add(myMessage);
			myMessage.clear();
			if(!paused){
				myMessage.setAddrPattern("/composition/paused");
				myMessage.add(1);
			}else{
				myMessage.setAddrPattern("/composition/forwards");
				myMessage.add(1);
			}
			myBundle.add(myMessage);
			oscP5.send(myBundle, Destination);
		}
		if (keyChar == 's'){
			// Cycles 1 → 1.5 → 2 → 1. The exact float comparisons hold because zoom is only ever
			// assigned these literals.
			if ( zoom == 1 ) {
				zoom = 1.5f;
				setSize();
			} else if ( zoom == 1.5f ) {
				zoom = 2;
				setSize();
			} else if ( zoom == 2 ) {
				zoom = 1;
				setSize();
			}
			return;
		}
		
	}

	static public void main(String[] passedArgs) {
		// Starts the sketch by class name, with any command-line arguments appended.
		String[] appletArgs = new String[] { "timelineClick" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
