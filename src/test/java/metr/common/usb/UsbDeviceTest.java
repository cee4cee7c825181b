/*
 * Checks USB enumeration on the stub device set. update(i) fills a device's address, class, vendor
 * and product fields. isUsed and close track which addresses are claimed, and main lists devices
 * on stderr.
 */
package metr.common.usb;

import static org.junit.Assert.*;
import java.io.*;
import org.junit.Test;

/** Under umockdev with stubs/usb/devices.umockdev (README). */
public class UsbDeviceTest {
  @Test
  public void listing() {
    assertEquals(2, UsbDevice.getCount());
    assertFalse(UsbDevice.hasEnumError());
    String found = "";
    UsbDevice d = new UsbDevice();
    for (int i = 0; i < 2; i++) {
      d.update(i);
      // The ids are printed in hex, so vendor 0x1234 here is the 4660 that listingProgram looks
      // for.
      found += String.format("%d %x %x %x;", d.address, d.classId, d.vendorId, d.productId);
    }
    assertTrue(found, found.contains("2 ff 1234 808;") && found.contains("3 3 abcd 3;"));
    d.update(2);
    assertTrue(found.endsWith(d.address + " " + Integer.toHexString(d.classId) + " abcd 3;") || d.address == 2);
  }

  @Test
  public void inUse() {
    UsbDevice d = new UsbDevice();
    // The first isUsed call returns false and the second returns true, so the first call claims
    // address 2.
    assertFalse(UsbDevice.isUsed(2));
    assertTrue(UsbDevice.isUsed(2));
    for (int i = 0; i < 2; i++) {
      d.update(i);
      assertEquals(d.address == 2, d.inUse);
    }
    // close frees the address again, and a second close on it must not throw.
    UsbDevice.close(2);
    assertFalse(UsbDevice.isUsed(2));
    UsbDevice.close(2);
  }

  @Test
  public void listingProgram() {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    InputStream stdin = System.in;
    System.setErr(new PrintStream(err, true));
    // Puts one line on standard input for main to read.
    System.setIn(new ByteArrayInputStream("\n".getBytes()));
    try {
      UsbDevice.main(new String[0]);
    } finally {
      System.setErr(stderr);
      System.setIn(stdin);
    }
    // Splitting gives 3 parts when "vendorID: 4660" appears twice with text after the last one.
    assertEquals(3, err.toString().split("vendorID: 4660").length);
  }
}
