/*
 * Streams a USB grayscale camera to the screen. startVP creates the VpJni reader, sizes the shared
 * static raw and color buffers from the native frame dimensions, then builds the GrayToColor
 * converter and starts each of the two on its own thread. For every frame it reads, the reader
 * posts CONVERT_GRAY2COLOR to uiHandler, which hands it to the converter. The converter then posts
 * UPDATE_IMAGE with a buffer index, and drawFrameBuffer paints that color buffer stretched over
 * the display. pauseLock stops drawing while paused or detached, a USB attach recreates the
 * activity, and onDestroy stops both workers.
 */
package com.example.usbstream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class MediaUi extends Activity {

	private static final String TAG = "MediaUi";
		
	private  VpJni vp;	
	private GrayToColor g2c;
	private SurfaceView sv;
	private SurfaceHolder surfaceHolder;
	private Canvas vCanvas;
	private boolean memoryAllocated = false;
	private Bitmap showPreview;
	private Rect beforeScale;
	private Rect afterScale;

	public static final int UPDATE_IMAGE = 1001;	
	public static final int CONVERT_GRAY2COLOR = 1002;	
	public static final int USB_ERR = 1003;  
	public static final int BATTERY_LEVEL = 1004;
	public static final int IR_STATE = 1005;
		
	/**
	 * Two rings of numBuffers slots: guiBuffer holds raw frames of one byte per pixel, pixels
	 * holds the converted frames, and slot i of one matches slot i of the other. They are static
	 * so VpJni and GrayToColor index them directly.
	 */
	public static final ByteBuffer[] guiBuffer = new ByteBuffer[MediaUi.numBuffers];
	public static final ByteBuffer[] pixels = new ByteBuffer[MediaUi.numBuffers];	
	private static int frameWidth;
	private static int frameHeight;
	/**
	 * Set in startVP as width times height, for example 640 by 480 gives 307200 raw bytes and
	 * 1228800 color bytes per slot.
	 */
	public static int frameSize;	
	public static final int numBuffers = 3;
	private Thread thVP;
	private Thread thGC;
	private BroadcastReceiver mUsbReceiver;
	/**
	 * While true, drawFrameBuffer skips drawing and converted frames are discarded.
	 */
	private boolean pauseLock = false;
	
	// receive messages from the VpJni and GrayToColor threads
	// Each message is defined below
	Handler uiHandler = new Handler(Looper.getMainLooper()){
	
		public void handleMessage(Message msg) {
			
		switch (msg.what) {
		
		case UPDATE_IMAGE:
			drawFrameBuffer(msg.arg1);
			break;

		case CONVERT_GRAY2COLOR:
			// frames still queued after onDestroy find no converter
			if (g2c != null) {
				g2c.Gray2Color();
			}
			break;
			
		case USB_ERR:
			Toast.makeText(getApplicationContext(), "USB init error!", Toast.LENGTH_LONG).show();
			break;
			
		// BATTERY_LEVEL and IR_STATE, which VpJni also sends, have no case here and end up in this
		// log line.
		default:
			Log.i(TAG, "unknown message");
			break;
		}
		super.handleMessage(msg);
	}
	};
	
	@Override 
	protected void onResume() {
		
		pauseLock = false;
		
		mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
            	String action = intent.getAction();
            	if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    synchronized (this) {
                    	// recreate the activity so all threads exit and the device is re-enumerated
                    	recreate();
                    }
                }
            	if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            		synchronized (this) {
            			pauseLock = true;
            			// force video thread to exit loop
            			if(thVP != null) { 
            				// Clearing the loop flags and interrupting wakes GrayToColor from its
            				// token wait and VpJni from its permission poll sleep, so both threads
            				// can see the flag and return.
            				vp.loop = false;
            				thVP.interrupt(); 
            			}
            			// force g2c thread to exit loop
            			if(thGC != null) { 
            				g2c.loop = false;
            				thGC.interrupt(); 
            			}
            			// Repaints the surface with the placeholder color so the last frame does
            			// not stay on screen after the device is gone.
            			vCanvas = sv.getHolder().lockCanvas(null);
        				drawPlaceholder(vCanvas);
        				sv.getHolder().unlockCanvasAndPost(vCanvas);
            		}
            	}
            }
        };
		
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		
		super.onResume();
	}
	
	
	@Override
	public void onPause() {
		
		pauseLock = true;
		// unregister the USB broadcast receiver
        unregisterReceiver(mUsbReceiver);
		super.onPause();
	}
	
	
	@Override
	public void onDestroy()
	{
		if (vp != null) {
			// Closes the reader first so no new CONVERT_GRAY2COLOR messages are produced;
			// ExitGray2Color then wakes the converter so it ends.
			vp.close();
			vp = null;
		}
		
		if (g2c != null) {
			g2c.ExitGray2Color();
			g2c = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		sv = findViewById(R.id.vPreview);
		surfaceHolder = sv.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Canvas canvas = holder.lockCanvas(null);
				drawPlaceholder(canvas);
				holder.unlockCanvasAndPost(canvas);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

		});
		// hardware acceleration, and keep the screen on
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // Start video preview thread
        startVP();
        
	}
	
	private void startVP() {
		
		// Objects are built only on the first call for this instance. memoryAllocated is an
		// instance field, so a recreated activity allocates the static buffers again.
		if(vp == null && g2c == null) {
			// create a JNI object
			vp = new VpJni(getApplicationContext(), uiHandler);
			
			// now it's time to allocate RAW and RGB buffers
			frameWidth = vp.getFrameWidth();		
			frameHeight = vp.getFrameHeight();
			frameSize = frameWidth * frameHeight;
			if (!memoryAllocated) {
				for (int i=0;i < numBuffers; i++) {
					guiBuffer[i] = ByteBuffer.allocateDirect(frameSize);
					if (guiBuffer[i] == null) {
						Log.i(TAG, "memory allocation failure");
					}
				}
				for (int i=0;i < numBuffers; i++) {
					// Four bytes per pixel to match the ARGB_8888 bitmap that drawFrameBuffer
					// copies these buffers into.
					pixels[i] = ByteBuffer.allocateDirect(frameSize * 4);
				}
				memoryAllocated = true;	
			}
			showPreview =  Bitmap.createBitmap(vp.getFrameWidth(), vp.getFrameHeight(), Bitmap.Config.ARGB_8888);	
			
			Point dispSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(dispSize);
			// Maps the whole frame onto the whole display, so the image is stretched to the
			// screen's shape rather than keeping its own aspect ratio.
			beforeScale = new Rect(0, 0, showPreview.getWidth() - 1, showPreview.getHeight() - 1);
			afterScale = new Rect(0, 0, dispSize.x - 1, dispSize.y - 1);
		
			// Must follow the frameSize assignment, because the constructor computes fragment
			// bounds from it.
			g2c = new GrayToColor(uiHandler);
		}	
		
		pauseLock = false;
		
		// Fresh threads are started on every call and each runs until its loop flag is cleared.
		thVP = new Thread(vp);
		thVP.setName("usbVideoPreview");
		thVP.setPriority(Thread.MAX_PRIORITY);
		thVP.start();
		
		thGC = new Thread(g2c);
		thGC.setName("gray2color");
		thGC.setPriority(Thread.MAX_PRIORITY);
		thGC.start();	
	}
	
	protected void drawPlaceholder(Canvas canvas) {

		canvas.drawColor(Color.rgb(30, 144, 255));

	}
	
	
	public void drawFrameBuffer(int buf) {

		// buf is the arg1 of UPDATE_IMAGE, the pixels slot GrayToColor just filled.
		if (pauseLock == false) {
			vCanvas = sv.getHolder().lockCanvas(null);
		
			// lockCanvas can return null when the surface is not available; the frame is then
			// simply not shown.
			if (vCanvas != null) {		
				showPreview.copyPixelsFromBuffer(pixels[buf].asIntBuffer());	
				vCanvas.drawBitmap(showPreview, beforeScale, afterScale, null);
				sv.getHolder().unlockCanvasAndPost(vCanvas);
			}
		}
	}

}
