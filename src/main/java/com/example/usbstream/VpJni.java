package com.example.usbstream;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Producer side. It finds the USB device, waits for permission, then reads frames into the shared
 * ring and signals the UI handler.
 */
public class VpJni  implements Runnable {
	
	private static final String TAG = "VpJni";
	public boolean loop = true;
	private Context pContext;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private Handler uiMsgHandler;
	private final int batteryInterval = 200;  // report battery level every N reads
	private final int IR_ON = 4; // IR state byte offset into raw frame
	private final int BATT_LEVEL = 5; // BATT level byte offset into raw frame
	private int completeFrameIdx = 0;
	
	 
	static {
	        System.loadLibrary("usb-jni");
	}
	 
	public VpJni(Context c, Handler h) {
		pContext= c;
		uiMsgHandler = h;
	}
	
	/**
	 * Needs mUsbManager and mUsbDevice to be set first. Returns -1 below API 12.
	 */
	public  int openUSBDevice() {
		int fd=-1;
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
             // device open work
             UsbDeviceConnection connection = mUsbManager.openDevice(mUsbDevice);
             UsbInterface intf = mUsbDevice.getInterface(0);
             int epCount = intf.getEndpointCount();
             // look up each endpoint; the result is not kept
             for (int epInd = 0 ; epInd < epCount ; epInd++) {
                      intf.getEndpoint(epInd);
             }
             fd= connection.getFileDescriptor();
		 }
		
		return fd;
	}

	 // Native interface defined here
	public native int initUsbDevice(int latencyTimerNative);
	private native int   readUsbDevice();
	public native int   getFrameHeight();
	public native int   getFrameWidth();
	public native int   getFrameSize();
	private native void sendNewRequest();
	private native void jniUsbClose();
	private native void setFrameBuffer(ByteBuffer FrameBuffer);

	// stop the read loop and close the native USB connection
	public void close() {
		loop = false;
		jniUsbClose();
	}
	
	public void GetMultipleFrames() {
			
		int frameIdx = 0;
		int goodFrames = 0;
		int badFrames = 0;
		int latencyTimer = 2;
		
		if (initUsbDevice(latencyTimer) == 0) {

			while (loop) {
				// The native read fills whichever buffer is set here, so it is set again each
				// iteration as the slot rotates.
				setFrameBuffer(MediaUi.guiBuffer[frameIdx]);
				if (readUsbDevice() == 0) {
					goodFrames++;
					// Keeps the last good slot so the status bytes below are read from a complete
					// frame, even after a failed read.
					completeFrameIdx = frameIdx;
					frameIdx++;  // Get ready for next frame
					
					if (uiMsgHandler != null) {
						// signal GrayToColor to convert frame to color
						Message msgT1;
						msgT1 = uiMsgHandler.obtainMessage(MediaUi.CONVERT_GRAY2COLOR);
						msgT1.arg1 = completeFrameIdx;
						uiMsgHandler.sendMessage(msgT1);
						// Update IR state in UI message handler
						msgT1 = uiMsgHandler.obtainMessage(MediaUi.IR_STATE);
						msgT1.arg1 = (MediaUi.guiBuffer[completeFrameIdx].get(IR_ON)) & 0x0F;
						uiMsgHandler.sendMessage(msgT1);
					}
				} else {
					badFrames++;
				}
				
				// Recycle frame buffers
				frameIdx %= MediaUi.numBuffers;
	
				// every batteryInterval reads, good or bad
				if ((goodFrames + badFrames) % batteryInterval == 0) {
					if (uiMsgHandler != null) {
						// Update battery level in UI message handler
						Message msgT2 = uiMsgHandler.obtainMessage(MediaUi.BATTERY_LEVEL);
						// Only the low four bits of the battery byte are passed on.
						msgT2.arg1 = (MediaUi.guiBuffer[completeFrameIdx].get(BATT_LEVEL)) & 0x0F;
						uiMsgHandler.sendMessage(msgT2);
					} 
					goodFrames = 0;
					badFrames = 0;
				}
			}
		} else {
			Log.i(TAG, "init usb failed2");
			if (uiMsgHandler != null) {
				uiMsgHandler.sendEmptyMessage(MediaUi.USB_ERR);
			}
		}
			
	}
	

	public void run() {
		// iterate through usb devices, find ours and grab it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mUsbManager = (UsbManager)pContext.getSystemService(Context.USB_SERVICE);
			UsbDevice d = getDevice();			
			// Polls every 200 ms until permission is granted, no matching device remains or close() stops it.
			while (loop && d != null && !mUsbManager.hasPermission(d))  {
					// Wait a bit for user to choose to allow app access to usb device
					d = getDevice();
					try { 
						Thread.sleep(200); 
					} catch (Exception e) {}
			}
			
			if (loop && d != null) {
				mUsbDevice = d;
				GetMultipleFrames(); // runs until loop is cleared
			}
		}
	}

	private UsbDevice getDevice() {
		// iterate through list of USB devices and return the first with vendor id 0x0403
		HashMap<String, UsbDevice> m = mUsbManager.getDeviceList();
		Iterator<UsbDevice> i = m.values().iterator();
		UsbDevice d = null;
				
		while (i.hasNext()) {
			d = i.next();
			// Decimal form of vendor id 0x0403. The first match in map iteration order wins.
			if (d.getVendorId() == 1027) {
				return d;
			}
		}
	
		return null;
	}

}
