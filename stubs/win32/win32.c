/* Stand-in for Windows: the Win32 calls of MSysUtil.c, done on Linux. The registry is in memory,
   seeded from the file named by WIN32_REGISTRY; drive X: is the folder X under WIN32_DRIVES; users
   and services are registry keys; mutexes and running services are tables of the process. */
#define _GNU_SOURCE
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/statvfs.h>
#include <windows.h>

#define DUMMY ((void *)1000)  /* the logon token and the service manager */

typedef struct Value { char *key, *name; DWORD type, size; BYTE *data; struct Value *next; } Value;
static Value *values;
static int seeded;
static DWORD lastError;
static char *mutexes[64], *running[64];
static BOOL owned[64];

DWORD WINAPI GetLastError(void) { return lastError; }
static BOOL fail(DWORD e) { lastError = e; return FALSE; }

/* UTF-16 to UTF-8 and back, within the BMP; both results are to be freed */
static char *narrow(const WCHAR *w) {
  int n = 0;
  char *s, *p;
  while (w && w[n]) n++;
  for (p = s = malloc(3 * n + 1); n--; w++)
    if (*w < 0x80) *p++ = *w;
    else if (*w < 0x800) *p++ = 0xC0 | *w >> 6, *p++ = 0x80 | (*w & 0x3F);
    else *p++ = 0xE0 | *w >> 12, *p++ = 0x80 | (*w >> 6 & 0x3F), *p++ = 0x80 | (*w & 0x3F);
  *p = 0;
  return s;
}

static WCHAR *wide(const char *s, DWORD *size) {
  const unsigned char *u = (const unsigned char *)s;
  WCHAR *w = malloc((strlen(s) + 1) * sizeof(WCHAR)), *p = w;
  while (*u)
    if (*u < 0x80) *p++ = *u++;
    else if (*u < 0xE0) *p++ = (*u & 0x1F) << 6 | (u[1] & 0x3F), u += 2;
    else *p++ = (*u & 0x0F) << 12 | (u[1] & 0x3F) << 6 | (u[2] & 0x3F), u += 3;
  *p++ = 0;
  *size = (p - w) * sizeof(WCHAR);
  return w;
}

static void seed(void);

/* the value name of key, or with name NULL any value at or under key */
static Value *lookup(const char *key, const char *name) {
  Value *v;
  size_t n = strlen(key);
  if (!seeded) seed();
  for (v = values; v; v = v->next)
    if (name ? !strcasecmp(v->key, key) && !strcasecmp(v->name, name)
             : !strncasecmp(v->key, key, n) && (!v->key[n] || v->key[n] == '\\'))
      return v;
  return NULL;
}

static void set(const char *key, const char *name, DWORD type, const void *data, DWORD size) {
  Value *v = lookup(key, name);
  if (v) free(v->data);
  else {
    v = calloc(1, sizeof *v);
    v->key = strdup(key), v->name = strdup(name), v->next = values;
    values = v;
  }
  v->type = type, v->size = size;
  memcpy(v->data = malloc(size + 1), data, size);
}

static void seed(void) {
  char line[1024], *eq, *bs, *file = getenv("WIN32_REGISTRY");
  FILE *f = file ? fopen(file, "r") : NULL;
  WCHAR *w;
  DWORD size;
  seeded = 1;
  while (f && fgets(line, sizeof line, f)) {
    line[strcspn(line, "\r\n")] = 0;
    if (!(eq = strchr(line, '=')) || !(*eq = 0, bs = strrchr(line, '\\'))) continue;
    *bs = 0;
    w = wide(eq + 1, &size);
    set(line, strcmp(bs + 1, "@") ? bs + 1 : "", REG_SZ, w, size);
    free(w);
  }
  if (f) fclose(f);
}

/* the malloc'd path of sub under root, a root key or such a path: an open key is one */
static char *keyPath(HKEY root, LPCWSTR sub) {
  static const char *roots[] = {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS",
    "HKEY_PERFORMANCE_DATA", "HKEY_CURRENT_CONFIG", "HKEY_DYN_DATA"};
  ULONG_PTR i = (ULONG_PTR)root - (ULONG_PTR)HKEY_CLASSES_ROOT;
  char *s = narrow(sub), *k;
  asprintf(&k, *s ? "%s\\%s" : "%s", i < 7 ? roots[i] : (char *)root, s);
  free(s);
  return k;
}

LSTATUS WINAPI RegOpenKeyExW(HKEY root, LPCWSTR sub, DWORD options, REGSAM sam, PHKEY key) {
  char *k = keyPath(root, sub);
  if (lookup(k, NULL)) return *key = (HKEY)k, ERROR_SUCCESS;
  free(k);
  return ERROR_FILE_NOT_FOUND;
}

LSTATUS WINAPI RegCreateKeyExW(HKEY root, LPCWSTR sub, DWORD reserved, LPWSTR cls, DWORD options, REGSAM sam,
    LPSECURITY_ATTRIBUTES sa, PHKEY key, LPDWORD disposition) {
  *key = (HKEY)keyPath(root, sub);
  return ERROR_SUCCESS;
}

LSTATUS WINAPI RegCloseKey(HKEY key) {
  free(key);
  return ERROR_SUCCESS;
}

LSTATUS WINAPI RegQueryValueExW(HKEY key, LPCWSTR name, LPDWORD reserved, LPDWORD type, LPBYTE data, LPDWORD size) {
  char *n = narrow(name);
  Value *v = lookup((char *)key, n);
  free(n);
  if (!v) return ERROR_FILE_NOT_FOUND;
  *type = v->type;
  if (*size < v->size) return *size = v->size, ERROR_MORE_DATA;
  memcpy(data, v->data, *size = v->size);
  return ERROR_SUCCESS;
}

LSTATUS WINAPI RegSetValueExW(HKEY key, LPCWSTR name, DWORD reserved, DWORD type, const BYTE *data, DWORD size) {
  char *n = narrow(name);
  set((char *)key, n, type, data, size);
  free(n);
  return ERROR_SUCCESS;
}

/* %NAME% becomes the environment variable's value; an unknown one stays as it is */
DWORD WINAPI ExpandEnvironmentStringsW(LPCWSTR src, LPWSTR dst, DWORD n) {
  char *s = narrow(src), *p = s, *e, *v, *out;
  size_t len;
  FILE *m = open_memstream(&out, &len);
  WCHAR *w;
  DWORD size;
  for (; *p; p++)
    if (*p == '%' && (e = strchr(p + 1, '%'))) {
      *e = 0;
      v = getenv(p + 1);
      fprintf(m, v ? "%s" : "%%%s%%", v ? v : p + 1);
      p = e;
    } else
      fputc(*p, m);
  fclose(m);
  w = wide(out, &size);
  if (size <= n * sizeof(WCHAR)) memcpy(dst, w, size);
  free(s), free(out), free(w);
  return size / sizeof(WCHAR);
}

/* the user's settings, kept where Windows keeps them */
INT WINAPI GetLocaleInfoW(LCID lcid, LCTYPE type, LPWSTR buf, INT n) {
  static const LCTYPE types[] = {LOCALE_SDECIMAL, LOCALE_SDATE, LOCALE_SSHORTDATE, LOCALE_SLONGDATE, LOCALE_STIME,
    LOCALE_STIMEFORMAT, LOCALE_S1159, LOCALE_S2359, LOCALE_SLIST, LOCALE_STHOUSAND};
  static const char *names[] = {"sDecimal", "sDate", "sShortDate", "sLongDate", "sTime", "sTimeFormat", "s1159",
    "s2359", "sList", "sThousand"};
  Value *v = NULL;
  int i;
  for (i = 0; i < 10; i++)
    if (types[i] == type) v = lookup("HKEY_CURRENT_USER\\Control Panel\\International", names[i]);
  if (!v || v->size > n * sizeof(WCHAR)) return fail(v ? ERROR_INSUFFICIENT_BUFFER : ERROR_INVALID_FLAGS);
  memcpy(buf, v->data, v->size);
  return v->size / sizeof(WCHAR);
}

/* the folder of the path's drive letter under WIN32_DRIVES, with suffix; NULL without a letter */
static char *drive(LPCWSTR path, const char *suffix) {
  char *d = getenv("WIN32_DRIVES"), *s = NULL;
  if (d && path[0] && path[1] == ':') asprintf(&s, "%s/%c%s", d, toupper(path[0]), suffix);
  return s;
}

BOOL WINAPI GetDiskFreeSpaceExW(LPCWSTR path, PULARGE_INTEGER avail, PULARGE_INTEGER total, PULARGE_INTEGER free_) {
  struct statvfs s;
  char *d = drive(path, "");
  int r = d ? statvfs(d, &s) : -1;
  free(d);
  if (r) return fail(ERROR_PATH_NOT_FOUND);
  avail->QuadPart = (ULONGLONG)s.f_bavail * s.f_frsize;
  total->QuadPart = (ULONGLONG)s.f_blocks * s.f_frsize;
  return TRUE;
}

UINT WINAPI GetDriveTypeW(LPCWSTR root) {
  struct statvfs s;
  char *d = drive(root, "");
  int found = d && !statvfs(d, &s);
  free(d);
  return root[0] == '\\' && root[1] == '\\' ? DRIVE_REMOTE : found ? DRIVE_FIXED : DRIVE_NO_ROOT_DIR;
}

BOOL WINAPI GetVolumeInformationW(LPCWSTR root, LPWSTR label, DWORD n, LPDWORD serial, LPDWORD maxName,
    LPDWORD flags, LPWSTR fs, DWORD fsSize) {
  char line[256] = "", *d = drive(root, ".label");
  FILE *f = d ? fopen(d, "r") : NULL;
  WCHAR *w;
  DWORD size;
  free(d);
  if (!f) return fail(ERROR_PATH_NOT_FOUND);
  fscanf(f, "%255[^\r\n]", line);
  fclose(f);
  w = wide(line, &size);
  if (size <= n * sizeof(WCHAR)) memcpy(label, w, size);
  free(w);
  return size <= n * sizeof(WCHAR) || fail(ERROR_INSUFFICIENT_BUFFER);
}

BOOL WINAPI WinHelpW(HWND window, LPCWSTR file, UINT command, ULONG_PTR data) {
  char *f = narrow(file);
  fprintf(stderr, "WinHelp: %s, command %u\n", f, command);
  free(f);
  return TRUE;
}

#define ACCOUNT(user) keyPath((HKEY)"HKEY_LOCAL_MACHINE\\SAM\\Users", user)

BOOL WINAPI LookupAccountNameW(LPCWSTR system, LPCWSTR user, PSID sid, LPDWORD sidSize, LPWSTR domain,
    LPDWORD domainSize, PSID_NAME_USE use) {
  char *k = ACCOUNT(user);
  Value *v = lookup(k, NULL);
  free(k);
  *use = SidTypeUser;
  return v || fail(ERROR_NONE_MAPPED);
}

BOOL WINAPI LogonUserW(LPCWSTR user, LPCWSTR domain, LPCWSTR password, DWORD type, DWORD provider, PHANDLE token) {
  char *k = ACCOUNT(user), *pw = narrow(password), *given;
  Value *p = lookup(k, "Password"), *x = lookup(k, "Expired");
  BOOL ok = p && strcmp(given = narrow((WCHAR *)p->data), pw) == 0;
  if (p) free(given);
  free(k), free(pw);
  if (!ok) return fail(ERROR_LOGON_FAILURE);
  if (x && *(WCHAR *)x->data == '1') return fail(ERROR_PASSWORD_EXPIRED);
  *token = DUMMY;
  return TRUE;
}

/* the place of name in a table of 64 names, or with name NULL a free place; -1 when there is none */
static int slot(char **table, const char *name) {
  int i;
  for (i = 0; i < 64; i++)
    if (name ? table[i] && !strcasecmp(table[i], name) : !table[i]) return i;
  return -1;
}

/* a mutex handle is its place in the table plus 1; the owner is the first handle of a name */
HANDLE WINAPI CreateMutexW(LPSECURITY_ATTRIBUTES sa, BOOL owner, LPCWSTR name) {
  char *n = narrow(name);
  int used = slot(mutexes, n) >= 0, i = slot(mutexes, NULL);
  if (i < 0) return free(n), fail(ERROR_TOO_MANY_OPEN_FILES), NULL;
  mutexes[i] = n, owned[i] = owner && !used;
  lastError = used ? ERROR_ALREADY_EXISTS : ERROR_SUCCESS;
  return (HANDLE)(ULONG_PTR)(i + 1);
}

static int mutex(HANDLE h) {
  ULONG_PTR i = (ULONG_PTR)h - 1;
  return i < 64 && mutexes[i] ? (int)i : -1;
}

BOOL WINAPI ReleaseMutex(HANDLE h) {
  int i = mutex(h);
  if (i < 0 || !owned[i]) return fail(i < 0 ? ERROR_INVALID_HANDLE : ERROR_NOT_OWNER);
  return owned[i] = FALSE, TRUE;
}

BOOL WINAPI CloseHandle(HANDLE h) {
  int i = mutex(h);
  if (h == DUMMY) return TRUE;
  if (i < 0) return fail(ERROR_INVALID_HANDLE);
  free(mutexes[i]);
  return mutexes[i] = NULL, TRUE;
}

/* a service handle is the service's malloc'd name */
SC_HANDLE WINAPI OpenSCManagerW(LPCWSTR machine, LPCWSTR database, DWORD access) { return DUMMY; }

SC_HANDLE WINAPI OpenServiceW(SC_HANDLE scm, LPCWSTR name, DWORD access) {
  char *k = keyPath((HKEY)"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services", name);
  Value *v = lookup(k, NULL);
  free(k);
  if (!v) return fail(ERROR_SERVICE_DOES_NOT_EXIST), NULL;
  return (SC_HANDLE)narrow(name);
}

BOOL WINAPI CloseServiceHandle(SC_HANDLE h) {
  if (h != DUMMY) free(h);
  return TRUE;
}

BOOL WINAPI StartServiceW(SC_HANDLE h, DWORD argc, LPCWSTR *argv) {
  int i = slot(running, NULL);
  if (slot(running, (char *)h) >= 0) return fail(ERROR_SERVICE_ALREADY_RUNNING);
  if (i < 0) return fail(ERROR_NOT_ENOUGH_MEMORY);
  return running[i] = strdup((char *)h), TRUE;
}

BOOL WINAPI ControlService(SC_HANDLE h, DWORD control, LPSERVICE_STATUS status) {
  int i = slot(running, (char *)h);
  if (i < 0) return fail(ERROR_SERVICE_NOT_ACTIVE);
  free(running[i]);
  running[i] = NULL;
  status->dwCurrentState = SERVICE_STOPPED;
  return TRUE;
}
