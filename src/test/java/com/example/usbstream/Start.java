package com.example.usbstream;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ScreenSurfaceView;

/**
 * The start: does the host's part. It plugs the stand-in camera in with permission, launches
 * MediaUi, shows its surface, runs the main looper a few seconds, writes the screen to
 * target/screen.png and closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Sends the app's Log output to the console for this run.
		ShadowLog.stream = System.out;
		plug(1027);
		ActivityController<MediaUi> app = launch();
		idle(3000);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen(app.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		app.pause().stop().destroy();
	}

	// a device with permission, as Android has it once the user allows it
	static UsbDevice plug(int vendorId) {
		UsbDevice device = mock(UsbDevice.class);
		UsbInterface intf = mock(UsbInterface.class);
		// Mockito gives 0 or null for every getter not stubbed here.
		when(device.getVendorId()).thenReturn(vendorId);
		when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
		when(device.getInterface(0)).thenReturn(intf);
		// true grants permission.
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	// launches MediaUi and fires surfaceCreated, as Android does once the window shows
	static ActivityController<MediaUi> launch() {
		// Robolectric never fires surfaceCreated itself, so it is sent here once setup has taken
		// the activity to resumed.
		ActivityController<MediaUi> app = Robolectric.buildActivity(MediaUi.class).setup();
		SurfaceHolder holder = ((SurfaceView) app.get().findViewById(R.id.vPreview)).getHolder();
		// This cast holds only while ScreenSurfaceView shadows SurfaceView; otherwise it throws
		// ClassCastException.
		for (SurfaceHolder.Callback callback : ((ScreenSurfaceView.Screen) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return app;
	}

	static Bitmap screen(MediaUi ui) {
		// The same bitmap every lockCanvas drew on, so it holds the last frame the app drew.
		return ((ScreenSurfaceView.Screen) ((SurfaceView) ui.findViewById(R.id.vPreview)).getHolder()).bitmap();
	}

	// runs the main looper while the app's threads work
	static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The sleeps let the app's threads post work; each idle() runs what they posted. A zero
		// wait runs nothing.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
