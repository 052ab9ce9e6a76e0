package com.jalnenix.midlets;

import com.jalnenix.egeng.script.Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable{

	private boolean started;
	
	public Main() {
		Display.getDisplay(this);
	}

	public void startApp() {
		// Called on every start and resume; each call spawns a thread so this lifecycle callback
		// returns promptly.
		new Thread(this).start();
	}

	// Engine setup runs only on the first start, not after a resume; a second start waits for the first.
	public synchronized void run() {
		if(!started){
			started = true;
			Engine.init(this);
			Engine.start(this);
		}
	}

	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		Engine.shutdown();
	}
	

}
