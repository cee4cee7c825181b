/* libMSysUtil: the Win32 natives of metr.common.systemutil.WinUtil */
#include <stdlib.h>
#include <string.h>
#include <windows.h>
#include "metr_common_systemutil_WinUtil.h"

#define JNI(type, name) JNIEXPORT type JNICALL Java_metr_common_systemutil_WinUtil_##name
#define ENV JNIEnv *env, jclass c
#define USER(x) metr_common_systemutil_WinUtil_USER_##x
#define LOGON32_LOGON_NETWORK 3  /* Windows' values, which Debian's Win32 headers lack */
#define LOGON32_PROVIDER_DEFAULT 0
#define ROOT(k) ((k) >= 0 && (k) < (jint)(sizeof roots / sizeof *roots))

/* WinUtil's hKey codes 0 to 6 */
static const HKEY roots[] = {HKEY_LOCAL_MACHINE, HKEY_CURRENT_USER, HKEY_CLASSES_ROOT, HKEY_USERS,
  HKEY_PERFORMANCE_DATA, HKEY_CURRENT_CONFIG, HKEY_DYN_DATA};

/* a Java string as a WCHAR string, with room for a drive root; to be freed */
static WCHAR *wstr(JNIEnv *env, jstring s) {
  jsize n = (*env)->GetStringLength(env, s);
  WCHAR *w = calloc(n + 4, sizeof(WCHAR));
  (*env)->GetStringRegion(env, s, 0, n, (jchar *)w);
  return w;
}

static jstring jstr(JNIEnv *env, const WCHAR *w) {
  jsize n = 0;
  while (w[n]) n++;
  return (*env)->NewString(env, (const jchar *)w, n);
}

/* reads a value into buf, of *size bytes, and gives its type; 0 when there is none */
static DWORD query(JNIEnv *env, jint k, jstring path, jstring name, void *buf, DWORD *size) {
  HKEY h;
  DWORD type = 0;
  WCHAR *p = wstr(env, path), *n = wstr(env, name);
  if (ROOT(k) && !RegOpenKeyExW(roots[k], p, 0, KEY_READ, &h)) {
    if (RegQueryValueExW(h, n, NULL, &type, buf, size)) type = 0;
    RegCloseKey(h);
  }
  free(p), free(n);
  return type;
}

/* writes a value, creating its key when needed */
static jboolean setValue(JNIEnv *env, jint k, jstring path, jstring name, DWORD type, const void *data, DWORD size) {
  HKEY h;
  LONG r = ERROR_INVALID_HANDLE;
  WCHAR *p = wstr(env, path), *n = wstr(env, name);
  if (ROOT(k) && !RegCreateKeyExW(roots[k], p, 0, NULL, 0, KEY_WRITE, NULL, &h, NULL)) {
    r = RegSetValueExW(h, n, 0, type, data, size);
    RegCloseKey(h);
  }
  free(p), free(n);
  return r == ERROR_SUCCESS;
}

static jstring regStr(JNIEnv *env, jint k, jstring path, jstring name, jstring def, int expand) {
  WCHAR buf[4096], out[4096];
  DWORD size = sizeof buf - sizeof(WCHAR), type = query(env, k, path, name, buf, &size), n;
  if (type != REG_SZ && type != REG_EXPAND_SZ) return def;
  buf[size / sizeof(WCHAR)] = 0;
  n = expand ? ExpandEnvironmentStringsW(buf, out, 4096) : 0;
  return jstr(env, n && n <= 4096 ? out : buf);
}

JNI(jstring, readRegStr)(ENV, jint k, jstring path, jstring name, jstring def) {
  return regStr(env, k, path, name, def, 0);
}

JNI(jstring, getRegStr)(ENV, jint k, jstring path, jstring name, jstring def, jboolean expand) {
  return regStr(env, k, path, name, def, expand);
}

JNI(jboolean, writeRegStr)(ENV, jint k, jstring path, jstring name, jstring val) {
  WCHAR *v = wstr(env, val);
  jboolean r = setValue(env, k, path, name, REG_SZ, v, ((*env)->GetStringLength(env, val) + 1) * sizeof(WCHAR));
  free(v);
  return r;
}

/* a REG_DWORD, or with asBinaryData the first four bytes of a REG_BINARY */
JNI(jint, getRegInt)(ENV, jint k, jstring path, jstring name, jint def, jboolean asBinaryData) {
  BYTE buf[4096];
  DWORD size = sizeof buf, type = query(env, k, path, name, buf, &size);
  if (asBinaryData ? type == REG_BINARY && size >= 4 : type == REG_DWORD) memcpy(&def, buf, 4);
  return def;
}

JNI(jboolean, writeRegInt)(ENV, jint k, jstring path, jstring name, jint val) {
  DWORD d = val;
  return setValue(env, k, path, name, REG_DWORD, &d, sizeof d);
}

JNI(jbyteArray, getRegBin)(ENV, jint k, jstring path, jstring name) {
  BYTE buf[4096];
  DWORD size = sizeof buf;
  jbyteArray a;
  if (!query(env, k, path, name, buf, &size)) return NULL;
  a = (*env)->NewByteArray(env, size);
  (*env)->SetByteArrayRegion(env, a, 0, size, (jbyte *)buf);
  return a;
}

JNI(jboolean, writeRegBin)(ENV, jint k, jstring path, jstring name, jbyteArray val) {
  jbyte *b = (*env)->GetByteArrayElements(env, val, NULL);
  jboolean r = setValue(env, k, path, name, REG_BINARY, b, (*env)->GetArrayLength(env, val));
  (*env)->ReleaseByteArrayElements(env, val, b, JNI_ABORT);
  return r;
}

/* The maker's registration key and secured values: this project may not supply them, so
   there is none to give. */
JNI(jstring, getRegKey)(ENV) { return NULL; }
JNI(jstring, getDL)(ENV, jstring key) { return NULL; }
JNI(jstring, getSecureVal)(ENV, jstring key) { return NULL; }

/* the user's regional settings */
static jstring locale(JNIEnv *env, LCTYPE t) {
  WCHAR buf[80];
  return GetLocaleInfoW(LOCALE_USER_DEFAULT, t, buf, 80) ? jstr(env, buf) : NULL;
}

static jchar localeChar(LCTYPE t) {
  WCHAR buf[80];
  return GetLocaleInfoW(LOCALE_USER_DEFAULT, t, buf, 80) ? buf[0] : 0;
}

JNI(jchar, getDecimalSeparator)(ENV) { return localeChar(LOCALE_SDECIMAL); }
JNI(jchar, getDateSeparator)(ENV) { return localeChar(LOCALE_SDATE); }
JNI(jstring, getShortDateFormatString)(ENV) { return locale(env, LOCALE_SSHORTDATE); }
JNI(jstring, getLongDateFormatString)(ENV) { return locale(env, LOCALE_SLONGDATE); }
JNI(jchar, getTimeSeparator)(ENV) { return localeChar(LOCALE_STIME); }
JNI(jstring, getTimeFormatString)(ENV) { return locale(env, LOCALE_STIMEFORMAT); }
JNI(jstring, getAMDesignator)(ENV) { return locale(env, LOCALE_S1159); }
JNI(jstring, getPMDesignator)(ENV) { return locale(env, LOCALE_S2359); }
JNI(jchar, getListSeparator)(ENV) { return localeChar(LOCALE_SLIST); }
JNI(jchar, getGroupingSymbol)(ENV) { return localeChar(LOCALE_STHOUSAND); }

/* bytes free to the caller, or the capacity; -1 when it fails */
static jlong space(JNIEnv *env, jstring path, int capacity) {
  ULARGE_INTEGER free_, total;
  WCHAR *p = wstr(env, path);
  BOOL ok = GetDiskFreeSpaceExW(p, &free_, &total, NULL);
  free(p);
  return ok ? (jlong)(capacity ? total.QuadPart : free_.QuadPart) : -1;
}

JNI(jlong, getDriveFreeSpace)(ENV, jstring path) { return space(env, path, 0); }
JNI(jlong, getDriveCapacity)(ENV, jstring path) { return space(env, path, 1); }

/* the root X:\ of a drive path; other paths stay as they are */
static WCHAR *root(JNIEnv *env, jstring path) {
  WCHAR *p = wstr(env, path);
  if (p[0] && p[1] == ':') p[2] = '\\', p[3] = 0;
  return p;
}

JNI(jstring, getDriveLabel)(ENV, jstring path) {
  WCHAR *r = root(env, path), label[MAX_PATH + 1];
  BOOL ok = GetVolumeInformationW(r, label, MAX_PATH + 1, NULL, NULL, NULL, NULL, 0);
  free(r);
  return ok ? jstr(env, label) : NULL;
}

JNI(jboolean, isLocalFixedDrive)(ENV, jstring path) {
  WCHAR *r = root(env, path);
  UINT type = GetDriveTypeW(r);
  free(r);
  return type == DRIVE_FIXED;
}

JNI(void, invokeHelp)(ENV, jstring file, jint command) {
  WCHAR *f = wstr(env, file);
  WinHelpW(NULL, f, command, 0);
  free(f);
}

JNI(jint, authenticateUser)(ENV, jstring user, jstring password) {
  WCHAR *u = wstr(env, user), *p = wstr(env, password), domain[256];
  BYTE sid[SECURITY_MAX_SID_SIZE];
  DWORD sidSize = sizeof sid, domainSize = 256, e;
  SID_NAME_USE use;
  HANDLE token;
  jint r = USER(OK);
  if (!LookupAccountNameW(NULL, u, sid, &sidSize, domain, &domainSize, &use))
    r = USER(UNKNOWN);
  else if (LogonUserW(u, NULL, p, LOGON32_LOGON_NETWORK, LOGON32_PROVIDER_DEFAULT, &token))
    CloseHandle(token);
  else {
    e = GetLastError();
    r = e == ERROR_PASSWORD_EXPIRED || e == ERROR_PASSWORD_MUST_CHANGE ? USER(PASSWORDEXPIRED) : USER(WRONGPASSWORD);
  }
  free(u), free(p);
  return r;
}

/* the handle of a new named mutex, owned by the caller; 0 when it fails or the name is in use */
JNI(jint, createMutex)(ENV, jstring name) {
  WCHAR *n = wstr(env, name);
  HANDLE h = CreateMutexW(NULL, TRUE, n);
  free(n);
  if (h && GetLastError() == ERROR_ALREADY_EXISTS) {
    CloseHandle(h);
    h = NULL;
  }
  return (jint)(INT_PTR)h;
}

JNI(jboolean, releaseMutex)(ENV, jint handle) {
  HANDLE h = (HANDLE)(INT_PTR)handle;
  BOOL released = ReleaseMutex(h);
  return CloseHandle(h) && released;
}

static jboolean service(JNIEnv *env, jstring name, int stop) {
  SERVICE_STATUS status;
  WCHAR *n = wstr(env, name);
  SC_HANDLE m = OpenSCManagerW(NULL, NULL, SC_MANAGER_CONNECT), s = m ? OpenServiceW(m, n, SERVICE_START | SERVICE_STOP) : NULL;
  BOOL ok = FALSE;
  if (s) {
    ok = stop ? ControlService(s, SERVICE_CONTROL_STOP, &status) : StartServiceW(s, 0, NULL);
    CloseServiceHandle(s);
  }
  if (m) CloseServiceHandle(m);
  free(n);
  return ok;
}

JNI(jboolean, startService)(ENV, jstring name) { return service(env, name, 0); }
JNI(jboolean, stopService)(ENV, jstring name) { return service(env, name, 1); }
