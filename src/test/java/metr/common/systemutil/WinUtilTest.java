/*
 * Runs the static WinUtil helpers through registry writes and reads, shell folders, regional
 * settings, drive data, help and registration lookups, user login checks, named mutexes, services
 * and the main method's printout. Registry values written under one key are read back within the
 * same test. The authentication test also writes its own accounts first.
 */
package metr.common.systemutil;

import static metr.common.systemutil.WinUtil.*;
import static org.junit.Assert.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** Against the Win32 stand-in, seeded from stubs/win32 (pom.xml). */
public class WinUtilTest {
  private static final int HKCU = HKEY_CURRENT_USER;
  private static final String KEY = "Software\\Test";

  @Test
  public void registry() {
    assertTrue(writeRegStr(HKCU, KEY, "Path", "%HOME%\\data"));
    // getRegStr expands %HOME% from the environment, while readRegStr on the next line returns the
    // stored text unchanged.
    assertEquals(System.getenv("HOME") + "\\data", getRegStr(HKCU, KEY, "Path", null));
    assertEquals("%HOME%\\data", readRegStr(HKCU, KEY, "Path", null));
    assertTrue(writeRegInt(HKCU, KEY, "Count", 42));
    assertEquals(42, getRegInt(HKCU, KEY, "Count", -1, false));
    byte[] bytes = {7, 1, 0, 0, 9};
    assertTrue(writeRegBin(HKCU, KEY, "Bytes", bytes));
    assertArrayEquals(bytes, getRegBin(HKCU, KEY, "Bytes"));
    // Reading the binary value as an int gives 263, which fits the leading bytes 7 and 1 read
    // little-endian: 7 + 1·256.
    assertEquals(263, getRegInt(HKCU, KEY, "Bytes", -1, true));
    assertEquals("none", getRegStr(HKCU, KEY, "Missing", "none"));
    // The same key path under a different root has no value, so the read gives null.
    assertNull(getRegBin(HKEY_LOCAL_MACHINE, KEY, "Bytes"));
  }

  @Test
  public void shellFolders() {
    assertEquals("C:\\Users\\labor\\Documents", getCurrentUserFolder(FOLDER_PERSONAL));
    assertEquals("C:\\ProgramData", getAllUserFolder(FOLDERALL_APPLICATIONDATA));
  }

  @Test
  public void regionalSettings() {
    // The leading "" makes each + join strings instead of adding the char codes as ints.
    assertEquals(",.:;.", "" + getDecimalSeparator() + getDateSeparator() + getTimeSeparator()
        + getListSeparator() + getGroupingSymbol());
    assertEquals("dd.MM.yyyy|dddd, d. MMMM yyyy|HH:mm:ss|AM|PM", getShortDateFormatString() + "|"
        + getLongDateFormatString() + "|" + getTimeFormatString() + "|" + getAMDesignator() + "|" + getPMDesignator());
  }

  @Test
  public void drives() {
    // A path inside a folder still reports the free space of its drive. The capacity of that drive
    // must be at least as large.
    long free = getDriveFreeSpace("C:\\windows\\");
    assertTrue(free > 0 && getDriveCapacity("C:\\") >= free);
    // A drive that cannot be queried reports -1.
    assertEquals(-1, getDriveFreeSpace("E:\\"));
    assertEquals("System", getDriveLabel("C:\\windows"));
    assertTrue(isLocalFixedDrive("C:\\"));
    // Both a missing drive letter and a UNC share count as not local fixed.
    assertFalse(isLocalFixedDrive("E:\\") || isLocalFixedDrive("\\\\server\\share\\"));
  }

  @Test
  public void helpAndRefusedRegistration() {
    // invokeHelp is only checked for running without an exception. The registration lookups after
    // it each give null.
    invokeHelp("handbuch.hlp", 3);
    assertNull(getRegKey());
    assertNull(getDL("key"));
    assertNull(getSecureVal("key"));
  }

  @Test
  public void authentication() {
    // Sets up account "alt" with an expired password so that USER_PASSWORDEXPIRED can be reached.
    // Account "labor" is expected to exist already.
    writeRegStr(HKEY_LOCAL_MACHINE, "SAM\\Users\\alt", "Password", "alt");
    writeRegStr(HKEY_LOCAL_MACHINE, "SAM\\Users\\alt", "Expired", "1");
    assertEquals(USER_OK, authenticateUser("labor", "geheim"));
    assertEquals(USER_UNKNOWN, authenticateUser("niemand", "geheim"));
    assertEquals(USER_WRONGPASSWORD, authenticateUser("labor", "falsch"));
    assertEquals(USER_PASSWORDEXPIRED, authenticateUser("alt", "alt"));
  }

  @Test
  public void mutexAndServices() {
    // Handle 0 cannot be released. A second createMutex on a held name returns 0, and a handle
    // cannot be released twice.
    assertFalse(releaseMutex(0));
    int handle = createMutex("TestMutex");
    assertTrue(handle != 0);
    assertEquals(0, createMutex("TestMutex"));
    assertTrue(releaseMutex(handle));
    assertFalse(releaseMutex(handle));
    // Starting a running service or stopping a stopped one returns false, as does any call on an
    // unknown name.
    assertTrue(startService("Spooler"));
    assertFalse(startService("Spooler"));
    assertTrue(stopService("Spooler"));
    assertFalse(stopService("Spooler") || startService("Unknown"));
  }

  @Test
  public void manualCheck() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Captures what main prints. The finally block puts the console stream back even if main
    // throws.
    System.setOut(new PrintStream(out, true));
    try {
      WinUtil.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString().startsWith("AcroExch.Document"));
    assertTrue(out.toString().contains("C: is fixed: true"));
  }
}
