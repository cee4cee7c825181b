/*
 * Exposes Windows facilities to Java through static native methods. They cover registry reads and
 * writes, locale separators and formats, drive queries, named mutexes, service control and user
 * authentication. Integer constants select the registry root passed as hKey. String constants name
 * values under the Explorer Shell Folders key, which two Java helpers read through the string
 * getter. No mutable Java-side state exists, and main calls a sample of the methods and prints
 * each result.
 */
package metr.common.systemutil;

public class WinUtil {
	static {
		System.loadLibrary("MSysUtil");
	}
	/**
	 * Registry root selectors passed as the hKey argument of the registry methods; how each number
	 * maps to a root is decided by the native code.
	 */
	public final static int HKEY_LOCAL_MACHINE=0;
	public final static int HKEY_CURRENT_USER=1;
	public final static int HKEY_CLASSES_ROOT=2;
	public final static int HKEY_USERS=3;
	public final static int HKEY_PERFORMANCE_DATA=4;
	public final static int HKEY_CURRENT_CONFIG=5;
	public final static int HKEY_DYN_DATA=6;
	public final static int USER_OK=0;
	public final static int USER_UNKNOWN=-1;
	public final static int USER_WRONGPASSWORD=-2;
	public final static int USER_PASSWORDEXPIRED=-3;
	
	/**
	 * Value names under the current user's Shell Folders key, meant for getCurrentUserFolder.
	 */
	public final static String FOLDER_PERSONAL = "Personal";
	public final static String FOLDER_APPLICATIONDATA = "AppData";
	public final static String FOLDER_DESKTOP = "Desktop";
	public final static String FOLDER_FAVORITES = "Favorites";
	public final static String FOLDER_FONTS = "Fonts";
	public final static String FOLDER_History = "History";
	public final static String FOLDER_LOCALAPPLICATIONDATA = "Local AppData";
	public final static String FOLDER_LOCALSETTINGS = "Local Settings";
	public final static String FOLDER_TEMPLATES = "Templates";
	
	/**
	 * Value names under the machine-wide Shell Folders key, meant for getAllUserFolder; main
	 * passes one of these.
	 */
	public final static String FOLDERALL_APPLICATIONDATA = "Common AppData";
	public final static String FOLDERALL_DESKTOP = "Common Desktop";
	public final static String FOLDERALL_DOCUMENTS = "Common Documents";
	public final static String FOLDERALL_FAVORITES = "Common Favorites";
	public final static String FOLDERALL_TEMPLATES = "Common Templates";
	
	public native static String readRegStr(int hKey, String keyPath, String valName, String defaultVal);
	
	/**
	 * Delegates with translateEnvVars set to true, so callers of this overload always get that
	 * translation mode.
	 */
	public static String getRegStr(int hKey, String keyPath, String valName, String defaultVal) {
		return getRegStr(hKey,keyPath,valName,defaultVal,true);
	}
	
	public native static String getRegStr(int hKey, String keyPath, String valName, String defaultVal, boolean translateEnvVars);
	public native static boolean writeRegStr(int hKey, String keyPath, String valName, String val);
	public native static int getRegInt(int hKey, String keyPath, String valName, int defaultVal, boolean asBinaryData);
	public native static boolean writeRegInt(int hKey, String keyPath, String valName, int val);
	public native static byte[] getRegBin(int hKey, String keyPath, String valName);
	public native static boolean writeRegBin(int hKey, String keyPath, String valName, byte[] val);
	/**
	 * Reads with an empty-string default and translateEnvVars false, so the stored path text is
	 * returned without that translation step.
	 */
	public static String getCurrentUserFolder(String folderName) {
		return getRegStr(HKEY_CURRENT_USER,"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",folderName,"",false);
	}
	
	public static String getAllUserFolder(String folderName) {
		// Same lookup as the current-user helper but under HKEY_LOCAL_MACHINE, so it reads the
		// machine-wide key.
		return getRegStr(HKEY_LOCAL_MACHINE,"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",folderName,"",false);
	}

	public native static String getRegKey();
	public native static String getDL(String key);
	public native static String getSecureVal(String key);
	public native static char getDecimalSeparator();
	public native static char getDateSeparator();
	public native static String getShortDateFormatString();
	public native static String getLongDateFormatString();
	public native static char getTimeSeparator();
	public native static String getTimeFormatString();
	public native static String getAMDesignator();
	public native static String getPMDesignator();
	public native static char getListSeparator();
	public native static char getGroupingSymbol();
	public native static long getDriveFreeSpace(String drivePath);
	public native static long getDriveCapacity(String drivePath);
	public native static String getDriveLabel(String drivePath);
    public native static boolean isLocalFixedDrive(String drivePath);
	public native static void invokeHelp(String file, int helpCommand);
	public native static int authenticateUser(String user, String password);

	/**
	 * The int returned here is the handle that releaseMutex expects, so callers must keep it to
	 * release the mutex later.
	 */
	public native static int createMutex(String mutexName);
	public native static boolean releaseMutex(int mutexHandle);
	public native static boolean startService(String serviceName);
	public native static boolean stopService(String serviceName);

	/**
	 * Manual check that prints each result; the paths and drive letters are samples and may not
	 * exist on the machine running it.
	 */
	public static void main(String[] args) {
		
		System.out.println(WinUtil.getRegStr(WinUtil.HKEY_CLASSES_ROOT,".pdf","","Nicht gefunden",false));
		System.out.println(WinUtil.getRegStr(WinUtil.HKEY_LOCAL_MACHINE,"SOFTWARE\\Metrohm", "TestVal", "---Nicht da---", false));
		System.out.println(WinUtil.getDecimalSeparator());
		System.out.println(WinUtil.getDateSeparator());
		System.out.println(WinUtil.getShortDateFormatString());
		System.out.println(WinUtil.getTimeSeparator());
		System.out.println(WinUtil.getTimeFormatString());
		System.out.println(WinUtil.getAMDesignator());
		System.out.println(WinUtil.getPMDesignator());
		System.out.println(WinUtil.getListSeparator());
		System.out.println(WinUtil.getGroupingSymbol());
		System.out.println(WinUtil.getAllUserFolder(WinUtil.FOLDERALL_APPLICATIONDATA));
		System.out.println(WinUtil.getDriveFreeSpace("C:\\windows\\system32\\"));
		// Exercises a path with non-ASCII characters to check how drivePath text reaches the
		// native call.
		System.out.println(WinUtil.getDriveFreeSpace("D:\\test\\derM\u00fcll\u00e4\u00f6\u00e9\u00e0\u00e7\u00e8"));
		System.out.println(WinUtil.getDriveCapacity("C:\\windows\\system32\\"));
		System.out.println(WinUtil.getDriveLabel("E:\\windows\\system32\\"));
		System.out.println("C: is fixed: "+WinUtil.isLocalFixedDrive("C:\\"));
		System.out.println("E: is fixed: "+WinUtil.isLocalFixedDrive("E:\\"));
		System.out.println("M: is fixed: "+WinUtil.isLocalFixedDrive("M:\\"));
		System.out.println("T: is fixed: "+WinUtil.isLocalFixedDrive("T:\\"));
		// Passes a UNC share root instead of a drive letter.
		System.out.println("T UNC: is fixed: "+WinUtil.isLocalFixedDrive("\\\\fileserver.example\\"));
		// Releasing handle 0 before any mutex is created shows how releaseMutex reports a handle
		// it never issued.
		int handle=0;
		System.out.println(WinUtil.releaseMutex(handle));
		handle=WinUtil.createMutex("MeinMutex");
		System.out.println(handle);
		// A second create under the same name while the first handle is still held shows what
		// createMutex returns for a name already in use.
		System.out.println(WinUtil.createMutex("MeinMutex"));
		System.out.println(WinUtil.releaseMutex(handle));
		// After the release, the same name is created again to show whether it can be reused.
		handle=WinUtil.createMutex("MeinMutex");
		System.out.println(handle);
		System.out.println(WinUtil.startService("Metrohm Tiamo Admin Server"));
		System.out.println(WinUtil.stopService("Metrohm Tiamo Admin Server"));
	}

}
