package com.example.usbstream;

import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * Consumer side of the three-slot frame ring. It waits until at least one raw buffer is pending,
 * converts slot currBuffNum into pixels, posts UPDATE_IMAGE with that slot index, then moves to
 * the next slot.
 */
public class GrayToColor implements Runnable{

	private Object token;
    private final String TAG = "GrayToColor";
    // convert loop control
    public boolean loop = true;
    private Handler uiMsg;
    private int currBuffNum =  0;    // current raw buffer # to be converted
    private int currBuffLength = 0;  // # of raw buffers waiting to be converted
    private int numOfThreads = 5;    // # of conversion fragments
    /**
     * The fragments read MediaUi.frameSize in their constructors, so frameSize must be set
     * before a GrayToColor is built.
     */
    private GrayToColorSub[] convertThread = new GrayToColorSub[numOfThreads];
	
    public GrayToColor(Handler uiHandler){
    	this.token = new Object();
    	this.uiMsg = uiHandler;
    	// allocate threads
    	for (int i = 0; i < numOfThreads; i++) {
    		convertThread[i] = new GrayToColorSub(i);
    		convertThread[i].setPriority(Thread.MAX_PRIORITY);
    	}
    }
	
    static {
        System.loadLibrary("usb-jni");
    }

    public native void convert(ByteBuffer raw, int rawOff, ByteBuffer color, int colorOff, int size, int start);
	
	
	public void Convert() {
		int i;
		// convert each fragment in turn on the calling thread
		for (i = 0; i < numOfThreads; i++) {
			convertThread[i].run();
		}
		for (i = 0; i < numOfThreads; i++) {
		    try {
				convertThread[i].join();
			} catch (Exception e) {
				continue;
			}
		}
	}

	public void ExitGray2Color() {
		loop = false;
		// wake the thread if it waits for a frame, so that it ends
		synchronized(token) {
			token.notify();
		}
	}
	
	/**
	 * Runs on the UI thread for each CONVERT_GRAY2COLOR. The pending count is capped at
	 * numBuffers: a frame arriving while all slots are pending has overwritten the oldest, so
	 * that one is dropped and the next slot becomes the oldest.
	 */
	public void Gray2Color() {			
		// No waiting, just drop the count
		synchronized(token) {
			if (currBuffLength < (MediaUi.numBuffers)) {
				currBuffLength += 1;
				token.notify();
			} else {
				currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;
			}
		}	
	}

	public void run() {
		while (loop) {
			synchronized(token) {
				if (currBuffLength == 0) {
					try {
						token.wait();
					}
					catch (InterruptedException e) {	// ignore for wake up
					}
					// woken to end, by an interrupt or for a frame: check loop and the count again
					continue;
				}
			}		
			
			Convert();
			Message msgTemp;		  
			msgTemp = uiMsg.obtainMessage(MediaUi.UPDATE_IMAGE);
			msgTemp.arg1 = currBuffNum;
			uiMsg.sendMessage(msgTemp);				

			synchronized(token) {
				// Slots wrap around, for example 0, 1, 2, 0 with three buffers.
				currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;

				currBuffLength -= 1;
			}
		}		
	}

	// converter threads
	private class GrayToColorSub extends Thread {
		private int frag;
		private int start;
		private int size;
		
		public GrayToColorSub(int frag) {
			this.frag = frag;
			// Fragment i covers size pixels starting at i*size. For a 640x480 frame, size is
			// 307200/5 = 61440, so fragment 2 starts at 122880.
			this.start = this.frag * (MediaUi.frameSize / numOfThreads);
			this.size = MediaUi.frameSize / numOfThreads;
		}
		
		public void run() {
		     // Reads currBuffNum at call time. The raw buffer holds one byte per pixel and the
		     // pixels buffer holds four.
		     convert(MediaUi.guiBuffer[currBuffNum],
						 MediaUi.guiBuffer[currBuffNum].position(),
						 MediaUi.pixels[currBuffNum], 
						 MediaUi.pixels[currBuffNum].position(),
						 size, start);
		}
		
		
	}
	

}
