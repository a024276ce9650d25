/*
 * Robolectric tests that drive MediaUi and GrayToColor through the Start helpers: before each test
 * two 640x480 gray frames are written to the file named by USB_CAMERA_FRAMES, then a test plugs a
 * device, launches the activity and pumps the main looper. Results are checked through the
 * screen's centre pixel, MediaUi's static frame buffers, logs, toasts, or the worker threads and
 * converter read by reflection. Each test that launches the activity ends by pausing, stopping and
 * destroying it, and the last test drives a GrayToColor directly over shrunken static buffers.
 */
package com.example.usbstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaUiTest {

	/**
	 * Expected centre pixel before any frame is drawn, compared as the opaque ARGB int that
	 * Bitmap.getPixel returns.
	 */
	private static final int PLACEHOLDER = Color.rgb(30, 144, 255);
	/**
	 * Gray levels of the two written frames; showsFrame accepts either, so a check passes
	 * whichever frame was drawn last.
	 */
	private static final int DARK = 0x40;
	private static final int LIGHT = 0xC0;
	private static final byte[] DARK_FRAME = frame(DARK);
	private static final byte[] LIGHT_FRAME = frame(LIGHT);
	/**
	 * The path comes from the environment; if USB_CAMERA_FRAMES is unset, new File(null) throws
	 * NullPointerException when the test class is constructed.
	 */
	private final File frames = new File(System.getenv("USB_CAMERA_FRAMES"));

	@Before
	public void writeFrames() throws Exception {
		// Rewritten before every test because some tests delete it; afterwards it holds 2 × 307200
		// bytes, dark frame first.
		try (FileOutputStream out = new FileOutputStream(frames)) {
			out.write(DARK_FRAME);
			out.write(LIGHT_FRAME);
		}
	}

	@Test
	public void launchShowsThePlaceholderFullScreen() {
		ActivityController<MediaUi> app = Start.launch();
		MediaUi ui = app.get();
		int flags = ui.getWindow().getAttributes().flags;
		assertTrue(ui.findViewById(R.id.vPreview) instanceof SurfaceView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ui.getRequestedOrientation());
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(PLACEHOLDER, centre(ui));
		app.pause().stop().destroy();
	}

	@Test
	public void framesStreamToTheScreen() throws Exception {
		// Vendor id 1027 is what the streaming tests plug, while otherVendorsAreLeftAlone plugs
		// 0x1234 and expects only the placeholder.
		Start.plug(1027);
		ActivityController<MediaUi> app = Start.launch();
		Start.idle(1000);
		boolean whole = false;
		// Passes if at least one slot holds a complete written frame; duplicate() lets the bytes
		// be read without moving the slot's own position.
		for (ByteBuffer slot : MediaUi.guiBuffer) {
			byte[] got = new byte[MediaUi.frameSize];
			slot.duplicate().get(got);
			whole |= Arrays.equals(DARK_FRAME, got) || Arrays.equals(LIGHT_FRAME, got);
		}
		assertTrue("no slot holds a written frame", whole);
		assertTrue(showsFrame(app.get()));
		// IR_STATE of each frame reaches the handler's default log
		assertTrue(ShadowLog.getLogsForTag("MediaUi").stream().anyMatch(log -> log.msg.equals("unknown message")));
		app.pause().stop().destroy();
	}

	@Test
	public void readerWaitsForPermission() throws Exception {
		UsbDevice camera = Start.plug(1027);
		// With permission revoked, the first activity is destroyed while its reader waits, and
		// that thread must end within one second.
		shadowOf(Start.usbManager()).revokePermission(camera, RuntimeEnvironment.getApplication().getPackageName());
		// closed before the user answers: the reader stops waiting
		ActivityController<MediaUi> closed = Start.launch();
		// Private fields are read by name, so renaming thVP, thGC or g2c in MediaUi breaks these
		// tests.
		Thread waiting = field(closed.get(), "thVP");
		closed.pause().stop().destroy();
		waiting.join(1000);
		assertFalse(waiting.isAlive());

		ActivityController<MediaUi> app = Start.launch();
		Start.idle(500);
		assertEquals(PLACEHOLDER, centre(app.get()));
		// Re-adding the device with permission true plays the user allowing it; a frame is then
		// expected within a second without relaunching.
		shadowOf(Start.usbManager()).addOrUpdateUsbDevice(camera, true);
		Start.idle(1000);
		assertTrue(showsFrame(app.get()));
		app.pause().stop().destroy();
	}

	@Test
	public void initFailureShowsAToast() throws Exception {
		// With no frames file, the test expects the toast "USB init error!" within half a second.
		frames.delete();
		Start.plug(1027);
		ActivityController<MediaUi> app = Start.launch();
		Start.idle(500);
		assertEquals("USB init error!", ShadowToast.getTextOfLatestToast());
		app.pause().stop().destroy();
	}

	@Test
	public void otherVendorsAreLeftAlone() throws Exception {
		Start.plug(0x1234);
		ActivityController<MediaUi> app = Start.launch();
		Start.idle(500);
		assertEquals(PLACEHOLDER, centre(app.get()));
		app.pause().stop().destroy();
	}

	@Test
	public void unplugStopsAndPlugStreamsAgain() throws Exception {
		UsbDevice camera = Start.plug(1027);
		ActivityController<MediaUi> app = Start.launch();
		MediaUi ui = app.get();
		Start.idle(500);
		assertTrue(showsFrame(ui));
		Thread reader = field(ui, "thVP");
		Thread converter = field(ui, "thGC");

		// Android sees the camera gone before it broadcasts
		frames.delete();
		// The device is removed and the file deleted before the broadcast, so when DETACHED is
		// handled no camera is present.
		shadowOf(Start.usbManager()).removeUsbDevice(camera);
		ui.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		Start.idle(300);
		assertEquals(PLACEHOLDER, centre(ui));
		reader.join(2000);
		converter.join(2000);
		assertFalse(reader.isAlive() || converter.isAlive());

		writeFrames();
		Start.plug(1027);
		ui.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		Start.idle(1000);
		// After ATTACHED, the controller is expected to hold a different activity instance that
		// shows a frame.
		assertNotSame(ui, app.get());
		assertTrue(showsFrame(app.get()));
		app.pause().stop().destroy();
	}

	@Test
	public void pauseDetachesTheReceiverAndDestroyStopsTheThreads() throws Exception {
		Start.plug(1027);
		ActivityController<MediaUi> app = Start.launch();
		MediaUi ui = app.get();
		Start.idle(300);
		GrayToColor g2c = field(ui, "g2c");
		Thread reader = field(ui, "thVP");
		Thread converter = field(ui, "thGC");

		// After pause, a DETACHED broadcast must leave g2c.loop true, showing the receiver no
		// longer reacts.
		app.pause();
		ui.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		Start.idle(300);
		assertTrue(g2c.loop);

		// closes the native side while the reader may be inside a read, with frames still queued
		Thread.sleep(100);
		// Destroy is expected to clear g2c.loop and end both threads within two seconds each.
		app.stop().destroy();
		assertFalse(g2c.loop);
		reader.join(2000);
		converter.join(2000);
		assertFalse(reader.isAlive() || converter.isAlive());
		// Drains messages the threads posted before they ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void convertWritesOnlyItsFragmentAsOpaqueGray() {
		GrayToColor g2c = new GrayToColor(new Handler(Looper.getMainLooper()));
		// Raw bytes 3 (0x80) and 4 (0xF0) are expected to become colour pixels 3 and 4, bytes 12
		// to 19, each as gray, gray, gray, 0xFF.
		ByteBuffer raw = ByteBuffer.allocateDirect(6).put(new byte[] {1, 2, 3, (byte) 0x80, (byte) 0xF0, 6});
		ByteBuffer color = ByteBuffer.allocateDirect(24);
		while (color.hasRemaining()) {
			// Prefills with 0x11 so any write outside the expected eight bytes shows up in the
			// comparison.
			color.put((byte) 0x11);
		}
		g2c.convert(raw, 0, color, 0, 2, 3);
		byte[] got = new byte[24];
		color.rewind();
		color.get(got);
		byte[] want = new byte[24];
		Arrays.fill(want, (byte) 0x11);
		System.arraycopy(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, -1, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, -1}, 0, want, 12, 8);
		assertArrayEquals(want, got);
	}

	@Test
	public void aFrameOverTheCapMovesTheConverterToTheOldestPendingSlot() throws Exception {
		List<Integer> drawn = new ArrayList<>();
		Handler ui = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				drawn.add(msg.arg1);
			}
		};
		// Shrinks frames to 5 bytes and colour buffers to 20 bytes, four per pixel; these statics
		// are not restored here.
		MediaUi.frameSize = 5;
		for (int i = 0; i < MediaUi.numBuffers; i++) {
			MediaUi.guiBuffer[i] = ByteBuffer.allocateDirect(5);
			MediaUi.pixels[i] = ByteBuffer.allocateDirect(20);
		}
		GrayToColor g2c = new GrayToColor(ui);
		// the reader fills slots 0, 1, 2 and then 0 again before the converter starts
		for (int i = 0; i < 4; i++) {
			g2c.Gray2Color();
		}
		Thread converter = new Thread(g2c);
		converter.start();
		Start.idle(300);
		g2c.ExitGray2Color();
		converter.join(1000);
		// Four fills into three slots overwrite slot 0, so the converter is expected to draw slot
		// 1, then 2, then the refilled 0.
		assertEquals(Arrays.asList(1, 2, 0), drawn);
	}

	private static byte[] frame(int gray) {
		// One byte per pixel: 640 × 480 = 307200 bytes, all set to the given gray.
		byte[] frame = new byte[640 * 480];
		Arrays.fill(frame, (byte) gray);
		return frame;
	}

	/**
	 * Samples the bitmap's middle pixel, e.g. (240, 400) for a 480x800 bitmap.
	 */
	private static int centre(MediaUi ui) {
		Bitmap screen = Start.screen(ui);
		return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
	}

	private static boolean showsFrame(MediaUi ui) {
		int pixel = centre(ui);
		return pixel == Color.rgb(DARK, DARK, DARK) || pixel == Color.rgb(LIGHT, LIGHT, LIGHT);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(MediaUi ui, String name) throws Exception {
		// getDeclaredField finds only fields declared on MediaUi itself, not inherited ones.
		Field field = MediaUi.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(ui);
	}
}
