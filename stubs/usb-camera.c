/*
 * Stand-in for the USB camera (an FTDI chip in synchronous FIFO mode), behind the libusb calls
 * that usb-jni.c makes; linked with it for the JVM in place of libusb. It serves raw 640x480
 * gray frames, one byte a pixel, from the file named by USB_CAMERA_FRAMES, the next frame for
 * each request, at about 30 frames a second, in 512-byte packets led by 2 status bytes. The
 * camera is plugged in while that file exists.
 */
#include <libusb-1.0/libusb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FRAME_SIZE (640 * 480)
#define PACKET_SIZE 512
#define FRAME_NS (1000000000L / 30)

struct libusb_context {
	int unused;
};

struct libusb_device_handle {
	unsigned char frame[FRAME_SIZE];
	long index;	// next frame in the file
	int sent;	// bytes of the requested frame already sent, or -1 when none is requested
	struct timespec due;	// earliest time for the next frame
};

static const char *frames(void)
{
	const char *path = getenv("USB_CAMERA_FRAMES");

	return path && access(path, F_OK) == 0 ? path : NULL;
}

int libusb_set_option(libusb_context *ctx, enum libusb_option option, ...)
{
	return LIBUSB_SUCCESS;
}

int libusb_init(libusb_context **ctx)
{
	*ctx = calloc(1, sizeof(**ctx));
	return *ctx ? LIBUSB_SUCCESS : LIBUSB_ERROR_NO_MEM;
}

void libusb_exit(libusb_context *ctx)
{
	free(ctx);
}

int libusb_wrap_sys_device(libusb_context *ctx, intptr_t sys_dev, libusb_device_handle **dev_handle)
{
	if (!frames()) {
		return LIBUSB_ERROR_NO_DEVICE;
	}
	*dev_handle = calloc(1, sizeof(**dev_handle));
	if (!*dev_handle) {
		return LIBUSB_ERROR_NO_MEM;
	}
	(*dev_handle)->sent = -1;
	clock_gettime(CLOCK_MONOTONIC, &(*dev_handle)->due);
	return LIBUSB_SUCCESS;
}

void libusb_close(libusb_device_handle *dev_handle)
{
	free(dev_handle);
}

int libusb_claim_interface(libusb_device_handle *dev_handle, int interface_number)
{
	return LIBUSB_SUCCESS;
}

int libusb_release_interface(libusb_device_handle *dev_handle, int interface_number)
{
	return LIBUSB_SUCCESS;
}

int libusb_control_transfer(libusb_device_handle *dev_handle, uint8_t request_type, uint8_t bRequest,
		uint16_t wValue, uint16_t wIndex, unsigned char *data, uint16_t wLength, unsigned int timeout)
{
	return wLength;
}

// takes the next frame of the file, back to the first after the last
static void next_frame(libusb_device_handle *h, const char *path)
{
	FILE *f = fopen(path, "rb");

	if (!f) {
		return;
	}
	fseek(f, h->index * FRAME_SIZE, SEEK_SET);
	if (fread(h->frame, 1, FRAME_SIZE, f) < FRAME_SIZE && h->index > 0) {
		rewind(f);
		h->index = 0;
		fread(h->frame, 1, FRAME_SIZE, f);
	}
	fclose(f);
	h->index++;
	h->sent = 0;
	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &h->due, NULL);
	h->due.tv_nsec += FRAME_NS;
	if (h->due.tv_nsec >= 1000000000L) {
		h->due.tv_sec++;
		h->due.tv_nsec -= 1000000000L;
	}
}

int libusb_bulk_transfer(libusb_device_handle *dev_handle, unsigned char endpoint, unsigned char *data,
		int length, int *actual_length, unsigned int timeout)
{
	const char *path = frames();
	int n = 0, len;

	*actual_length = 0;
	if (!path) {
		return LIBUSB_ERROR_NO_DEVICE;
	}
	if (!(endpoint & LIBUSB_ENDPOINT_IN)) {
		// the byte 0x01 asks for a frame
		if (length > 0 && data[0] == 0x01) {
			next_frame(dev_handle, path);
		}
		*actual_length = length;
		return LIBUSB_SUCCESS;
	}
	if (dev_handle->sent < 0) {
		return LIBUSB_ERROR_TIMEOUT;
	}
	while (dev_handle->sent < FRAME_SIZE && length - n > 2) {
		len = (length - n < PACKET_SIZE ? length - n : PACKET_SIZE) - 2;
		if (len > FRAME_SIZE - dev_handle->sent) {
			len = FRAME_SIZE - dev_handle->sent;
		}
		data[n] = 0x01;	// modem status
		data[n + 1] = 0x60;	// line status
		memcpy(data + n + 2, dev_handle->frame + dev_handle->sent, len);
		dev_handle->sent += len;
		n += len + 2;
	}
	if (dev_handle->sent == FRAME_SIZE) {
		dev_handle->sent = -1;
	}
	*actual_length = n;
	return LIBUSB_SUCCESS;
}
