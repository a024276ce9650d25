/*
 * usb-jni: native half of VpJni and GrayToColor. Reads gray frames from the camera's FTDI chip
 * (synchronous FIFO mode) through libusb on the file descriptor of a UsbDeviceConnection.
 */
#include <jni.h>
#include <libusb-1.0/libusb.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define FRAME_WIDTH 640
#define FRAME_HEIGHT 480
#define FRAME_SIZE (FRAME_WIDTH * FRAME_HEIGHT)

#define EP_OUT 0x02
#define EP_IN 0x81
#define PACKET_SIZE 512
#define STATUS_BYTES 2	// each IN packet starts with the FTDI modem status
#define READ_SIZE (PACKET_SIZE * 32)
#define TIMEOUT_MS 1000

#define FTDI_OUT_REQTYPE 0x40
#define FTDI_RESET 0x00
#define FTDI_SET_LATENCY 0x09
#define FTDI_SET_BITMODE 0x0B
#define FTDI_SYNC_FIFO 0x40FF	// mode 0x40 in the high byte, all pins in the low byte

// one camera at a time; the lock keeps close from freeing the handle under a read
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static libusb_context *ctx;
static libusb_device_handle *handle;
static unsigned char *frame;

static void usb_close(void)
{
	if (handle) {
		libusb_release_interface(handle, 0);
		libusb_close(handle);
		handle = NULL;
	}
	if (ctx) {
		libusb_exit(ctx);
		ctx = NULL;
	}
}

static int ftdi_request(int request, int value)
{
	return libusb_control_transfer(handle, FTDI_OUT_REQTYPE, request, value, 0, NULL, 0, TIMEOUT_MS);
}

static int request_frame(void)
{
	unsigned char request = 0x01;
	int sent;

	if (!handle) {
		return LIBUSB_ERROR_NO_DEVICE;
	}
	return libusb_bulk_transfer(handle, EP_OUT, &request, 1, &sent, TIMEOUT_MS);
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameWidth(JNIEnv *env, jobject thiz)
{
	return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameHeight(JNIEnv *env, jobject thiz)
{
	return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_getFrameSize(JNIEnv *env, jobject thiz)
{
	return FRAME_SIZE;
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_setFrameBuffer(JNIEnv *env, jobject thiz, jobject buffer)
{
	frame = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_initUsbDevice(JNIEnv *env, jobject thiz, jint latencyTimer)
{
	jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "openUSBDevice", "()I");
	int fd = (*env)->CallIntMethod(env, thiz, open);
	int r;

	if ((*env)->ExceptionCheck(env) || fd < 0) {
		return -1;
	}
	pthread_mutex_lock(&lock);
	// Android allows no bus scan: the device comes only from the descriptor
	r = libusb_set_option(NULL, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
	if (r == 0) {
		r = libusb_init(&ctx);
	}
	if (r == 0) {
		r = libusb_wrap_sys_device(ctx, (intptr_t) fd, &handle);
	}
	if (r == 0) {
		r = libusb_claim_interface(handle, 0);
	}
	if (r == 0) {
		r = ftdi_request(FTDI_RESET, 0);
	}
	if (r >= 0) {
		r = ftdi_request(FTDI_SET_LATENCY, latencyTimer);
	}
	if (r >= 0) {
		r = ftdi_request(FTDI_SET_BITMODE, FTDI_SYNC_FIFO);
	}
	if (r < 0) {
		usb_close();
	}
	pthread_mutex_unlock(&lock);
	return r < 0 ? r : 0;
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_sendNewRequest(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	request_frame();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_example_usbstream_VpJni_readUsbDevice(JNIEnv *env, jobject thiz)
{
	unsigned char packets[READ_SIZE];
	int got = 0, n, off, len;
	int r;

	pthread_mutex_lock(&lock);
	r = frame ? request_frame() : -1;
	while (r == 0 && got < FRAME_SIZE) {
		r = libusb_bulk_transfer(handle, EP_IN, packets, READ_SIZE, &n, TIMEOUT_MS);
		// drop the status bytes at the head of each packet
		for (off = 0; off < n && got < FRAME_SIZE; off += PACKET_SIZE) {
			len = (n - off < PACKET_SIZE ? n - off : PACKET_SIZE) - STATUS_BYTES;
			if (len > FRAME_SIZE - got) {
				len = FRAME_SIZE - got;
			}
			if (len > 0) {
				memcpy(frame + got, packets + off + STATUS_BYTES, len);
				got += len;
			}
		}
	}
	pthread_mutex_unlock(&lock);
	return r < 0 ? r : 0;
}

JNIEXPORT void JNICALL Java_com_example_usbstream_VpJni_jniUsbClose(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	usb_close();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_example_usbstream_GrayToColor_convert(JNIEnv *env, jobject thiz,
		jobject raw, jint rawOff, jobject color, jint colorOff, jint size, jint start)
{
	unsigned char *gray = (unsigned char *) (*env)->GetDirectBufferAddress(env, raw) + rawOff + start;
	unsigned char *argb = (unsigned char *) (*env)->GetDirectBufferAddress(env, color) + colorOff + start * 4;
	int i;

	// ARGB_8888 in memory: r, g, b, a
	for (i = 0; i < size; i++) {
		argb[4 * i] = argb[4 * i + 1] = argb[4 * i + 2] = gray[i];
		argb[4 * i + 3] = 0xFF;
	}
}
