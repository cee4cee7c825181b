/* libmetr_770: USB device listing of metr.common.usb.UsbDevice, over libusb */
#include <libusb-1.0/libusb.h>
#include "metr_common_usb_UsbDevice.h"

#define JNI(type, name) JNIEXPORT type JNICALL Java_metr_common_usb_UsbDevice_##name
#define MAXHELD 32
/* sets the field v of obj to the variable v */
#define SET(f, sig, v) (*env)->Set##f##Field(env, obj, (*env)->GetFieldID(env, cls, #v, sig), v)
static libusb_context *ctx;
static libusb_device **list;  /* the last enumeration */
static int count, enumError;
/* the devices this library holds, each with its interface 0 claimed */
static struct { int address; libusb_device_handle *h; } held[MAXHELD];
static int nHeld;

static int enumerate(void) {
  ssize_t n = 0;
  if (list) libusb_free_device_list(list, 1), list = NULL;
  enumError = (!ctx && libusb_init(&ctx) < 0) || (n = libusb_get_device_list(ctx, &list)) < 0;
  return count = enumError ? 0 : n;
}

static int heldAt(int address) {
  int i;
  for (i = 0; i < nHeld; i++)
    if (held[i].address == address) return i;
  return -1;
}

JNI(jint, getCount)(JNIEnv *env, jclass cls) { return enumerate(); }
JNI(jboolean, hasEnumError)(JNIEnv *env, jclass cls) { return enumError; }

JNI(void, update)(JNIEnv *env, jobject obj, jint index) {
  struct libusb_device_descriptor d;
  struct libusb_config_descriptor *c;
  jclass cls = (*env)->GetObjectClass(env, obj);
  int address, classId, vendorId, productId, inUse;
  if (!list) enumerate();
  if (index < 0 || index >= count || libusb_get_device_descriptor(list[index], &d)) return;
  address = libusb_get_device_address(list[index]);
  classId = d.bDeviceClass, vendorId = d.idVendor, productId = d.idProduct, inUse = heldAt(address) >= 0;
  /* class 0: each interface gives its own, and the first one's is taken */
  if (!classId && !libusb_get_config_descriptor(list[index], 0, &c)) {
    if (c->bNumInterfaces && c->interface[0].num_altsetting) classId = c->interface[0].altsetting[0].bInterfaceClass;
    libusb_free_config_descriptor(c);
  }
  SET(Int, "I", address);
  SET(Int, "I", classId);
  SET(Int, "I", vendorId);
  SET(Int, "I", productId);
  SET(Boolean, "Z", inUse);
}

/* Whether the device is taken, by this library or by another program or driver that has its
   interface 0. A free one is claimed here, so that nothing takes it before it is used. */
JNI(jboolean, isUsed)(JNIEnv *env, jclass cls, jint address) {
  libusb_device_handle *h;
  int i;
  if (heldAt(address) >= 0) return JNI_TRUE;
  if (!list) enumerate();
  for (i = 0; i < count && libusb_get_device_address(list[i]) != address; i++);
  if (i == count || nHeld == MAXHELD) return JNI_FALSE;
  if (libusb_open(list[i], &h)) return JNI_TRUE;
  if (libusb_claim_interface(h, 0)) {
    libusb_close(h);
    return JNI_TRUE;
  }
  held[nHeld].address = address;
  held[nHeld++].h = h;
  return JNI_FALSE;
}

JNI(void, close)(JNIEnv *env, jclass cls, jint address) {
  int i = heldAt(address);
  if (i < 0) return;
  libusb_release_interface(held[i].h, 0);
  libusb_close(held[i].h);
  held[i] = held[--nHeld];
}
