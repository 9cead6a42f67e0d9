/*
 * STAND-IN for the secure USB token's own native library (libANFuToken), which can't be had here.
 * It implements link.SMILink's native methods without any device: each token is a folder in the
 * process's working folder.
 *
 *   X.token/            a plugged-in token with drive letter X (mkdir E.token plugs one in)
 *   X.token/token.txt   its state, one key=value a line (password, hint, serial, chip, mode, LBA
 *                       sizes, labels, wp, logged, reserved area settings)
 *   X.token/public/     public partition      X.token/secure/  secure partition
 *   X.token/cdrom/      independent (CD-ROM) partition
 *   X.token/reserv/     reserved (hidden) area files      X.token/sectors  its sector buffer
 *   X:                  link to public/, or to secure/ while logged in
 *   Y:                  link to cdrom/ (Y is the letter after X) when the mode has a CD-ROM
 *
 * doSafeRemove renames X.token to X.removed; renaming it back plugs the token in again.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;

#define TOTAL_LBA 131072LL
#define SECTOR 512LL
#define STR 256

/* Codes of SMILink */
#define NO_FAIL 1
#define MODE_NOT_SUPPORTED 16
#define OPENDISK_FAIL 17
#define SWWRITEPROTECT 19
#define CHOOSE_WRONG_OPTION 20

/* Modes of DiskStatus.Status, by ordinal */
#define CDROM_PUBLIC_ONLY 2
#define CDROM_PUBLIC_SECURITY 4
#define CDROM_ONLY 5
#define MODES 6

/* The partition and reserved area folders inside X.token */
static const char *PARTS[] = {"public", "secure", "cdrom", "reserv"};

typedef struct {
	char letter;
	char dir[16];
	char password[STR], hint[STR], serial[STR], chip[STR];
	char publicLabel[STR], securityLabel[STR], public0Label[STR];
	char reservPassword[STR], reservHint[STR];
	int mode, logged;
	char wp;
	long long total, pub, sec, ind, res, reservSize;
} Token;

static void path(char *out, const Token *t, const char *sub)
{
	snprintf(out, PATH_MAX, "%s/%s", t->dir, sub);
}

static void save(const Token *t)
{
	char p[PATH_MAX];
	path(p, t, "token.txt");
	FILE *f = fopen(p, "w");
	if (!f)
		return;
	fprintf(f, "password=%s\nhint=%s\nserial=%s\nchip=%s\nmode=%d\ntotal=%lld\npublic=%lld\n"
		"security=%lld\nindlun=%lld\nreserv=%lld\npublicLabel=%s\nsecurityLabel=%s\n"
		"public0Label=%s\nwp=%c\nlogged=%d\nreservSize=%lld\nreservPassword=%s\nreservHint=%s\n",
		t->password, t->hint, t->serial, t->chip, t->mode, t->total, t->pub, t->sec, t->ind,
		t->res, t->publicLabel, t->securityLabel, t->public0Label, t->wp, t->logged,
		t->reservSize, t->reservPassword, t->reservHint);
	fclose(f);
}

static void set(Token *t, const char *k, const char *v)
{
	struct { const char *key; char *s; long long *n; } keys[] = {
		{"password", t->password}, {"hint", t->hint}, {"serial", t->serial}, {"chip", t->chip},
		{"publicLabel", t->publicLabel}, {"securityLabel", t->securityLabel},
		{"public0Label", t->public0Label}, {"reservPassword", t->reservPassword},
		{"reservHint", t->reservHint}, {"total", NULL, &t->total}, {"public", NULL, &t->pub},
		{"security", NULL, &t->sec}, {"indlun", NULL, &t->ind}, {"reserv", NULL, &t->res},
		{"reservSize", NULL, &t->reservSize}};
	for (size_t i = 0; i < sizeof keys / sizeof keys[0]; i++) {
		if (strcmp(k, keys[i].key) != 0)
			continue;
		if (keys[i].s)
			snprintf(keys[i].s, STR, "%s", v);
		else
			*keys[i].n = atoll(v);
		return;
	}
	if (strcmp(k, "mode") == 0)
		t->mode = atoi(v);
	else if (strcmp(k, "logged") == 0)
		t->logged = atoi(v);
	else if (strcmp(k, "wp") == 0)
		t->wp = v[0] ? v[0] : '0';
}

static int hasCDROM(const Token *t)
{
	return t->mode == CDROM_PUBLIC_ONLY || t->mode == CDROM_PUBLIC_SECURITY || t->mode == CDROM_ONLY;
}

/* Points the link name at target, or removes it when target is NULL and it is ours. */
static void link_to(const char *name, const char *target, const char *ours)
{
	char cur[PATH_MAX];
	ssize_t n = readlink(name, cur, sizeof cur - 1);
	if (n >= 0)
		cur[n] = 0;
	if (target && n >= 0 && strcmp(cur, target) == 0)
		return;
	if (n >= 0 && (target || strcmp(cur, ours) == 0))
		unlink(name);
	if (target)
		symlink(target, name);
}

/* Shows the partitions of the token as drive folders. */
static void links(const Token *t)
{
	char drive[3] = {t->letter, ':', 0}, target[PATH_MAX], cd[PATH_MAX];
	path(target, t, t->logged ? "secure" : "public");
	link_to(drive, target, target);
	if (t->letter < 'Z') {
		char cdDrive[3] = {t->letter + 1, ':', 0};
		path(cd, t, "cdrom");
		link_to(cdDrive, hasCDROM(t) ? cd : NULL, cd);
	}
}

/* Reads the token of that letter, giving a new token its state; 0 when none is plugged. */
static int load(char letter, Token *t)
{
	struct stat st;
	memset(t, 0, sizeof *t);
	letter = toupper((unsigned char)letter);
	if (letter < 'A' || letter > 'Z')
		return 0;
	t->letter = letter;
	snprintf(t->dir, sizeof t->dir, "%c.token", letter);
	if (stat(t->dir, &st) != 0 || !S_ISDIR(st.st_mode))
		return 0;
	char p[PATH_MAX], line[4 * STR];
	path(p, t, "token.txt");
	FILE *f = fopen(p, "r");
	if (f) {
		while (fgets(line, sizeof line, f)) {
			line[strcspn(line, "\r\n")] = 0;
			char *eq = strchr(line, '=');
			if (eq) {
				*eq = 0;
				set(t, line, eq + 1);
			}
		}
		fclose(f);
	} else {
		t->mode = CDROM_PUBLIC_SECURITY;
		t->total = TOTAL_LBA;
		t->pub = TOTAL_LBA / 2;
		t->sec = TOTAL_LBA / 4;
		t->ind = TOTAL_LBA * 3 / 16;
		t->res = TOTAL_LBA / 16;
		t->wp = '0';
		snprintf(t->serial, STR, "%013lld", (long long)time(NULL));
		snprintf(t->chip, STR, "virtual");
		save(t);
	}
	for (int i = 0; i < 4; i++) {
		path(p, t, PARTS[i]);
		mkdir(p, 0755);
	}
	links(t);
	return 1;
}

/* Removes everything inside dir, and dir itself when self is set. */
static int removeTree(const char *dir, int self)
{
	struct stat st;
	if (lstat(dir, &st) != 0)
		return -1;
	if (!S_ISDIR(st.st_mode))
		return self ? unlink(dir) : -1;
	chmod(dir, st.st_mode | S_IRWXU);
	DIR *d = opendir(dir);
	if (!d)
		return -1;
	struct dirent *e;
	int r = 0;
	char p[PATH_MAX];
	while ((e = readdir(d))) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
		r |= removeTree(p, 1);
	}
	closedir(d);
	return self ? rmdir(dir) | r : r;
}

static void empty(const Token *t, const char *sub)
{
	char p[PATH_MAX];
	path(p, t, sub);
	removeTree(p, 0);
}

static int run(char *const argv[])
{
	pid_t pid;
	int status;
	if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0)
		return -1;
	if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status))
		return -1;
	return WEXITSTATUS(status);
}

static void jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
	out[0] = 0;
	if (!s)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring str(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s);
}

/* Letters of the plugged tokens, in order; with cdrom set, the letters of their CD-ROMs. */
static jcharArray letters(JNIEnv *env, int cdrom)
{
	jchar found[26];
	int n = 0;
	Token t;
	for (char c = 'A'; c <= 'Z'; c++)
		if (load(c, &t) && (!cdrom || (hasCDROM(&t) && c < 'Z')))
			found[n++] = cdrom ? c + 1 : c;
	jcharArray arr = (*env)->NewCharArray(env, n);
	(*env)->SetCharArrayRegion(env, arr, 0, n, found);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_loadSMI(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jcharArray JNICALL Java_link_SMILink_getSysInfo(JNIEnv *env, jobject self, jstring password, jstring info)
{
	return letters(env, 0);
}

JNIEXPORT jcharArray JNICALL Java_link_SMILink_getCDROMLetter(JNIEnv *env, jobject self)
{
	return letters(env, 1);
}

JNIEXPORT jstring JNICALL Java_link_SMILink_getSerialNumber(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) ? str(env, t.serial) : NULL;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_setSerialNumber(JNIEnv *env, jobject self, jchar letter, jstring serial)
{
	Token t;
	if (!load(letter, &t))
		return JNI_FALSE;
	jstr(env, serial, t.serial, STR);
	save(&t);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_link_SMILink_getChipName(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) ? str(env, t.chip) : NULL;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_login(JNIEnv *env, jobject self, jstring password, jchar letter)
{
	Token t;
	char p[STR];
	jstr(env, password, p, STR);
	if (!load(letter, &t) || !t.password[0] || strcmp(p, t.password) != 0)
		return JNI_FALSE;
	t.logged = 1;
	save(&t);
	links(&t);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_logout(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	if (!load(letter, &t))
		return JNI_FALSE;
	t.logged = 0;
	save(&t);
	links(&t);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_getLockStatus(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) && t.logged;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_forceChangePassword(JNIEnv *env, jobject self, jstring password, jstring hint, jchar letter)
{
	Token t;
	if (!load(letter, &t))
		return JNI_FALSE;
	jstr(env, password, t.password, STR);
	jstr(env, hint, t.hint, STR);
	save(&t);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_changePassword(JNIEnv *env, jobject self, jstring oldPassword, jstring newPassword, jstring hint, jchar letter)
{
	Token t;
	char old[STR];
	jstr(env, oldPassword, old, STR);
	if (!load(letter, &t) || strcmp(old, t.password) != 0)
		return JNI_FALSE;
	jstr(env, newPassword, t.password, STR);
	jstr(env, hint, t.hint, STR);
	save(&t);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_link_SMILink_getHint(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) ? str(env, t.hint) : NULL;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_clearPassword(JNIEnv *env, jobject self, jstring password, jstring deletePartition, jchar letter)
{
	Token t;
	char p[STR];
	jstr(env, password, p, STR);
	if (!load(letter, &t) || strcmp(p, t.password) != 0)
		return JNI_FALSE;
	t.password[0] = t.hint[0] = 0;
	t.logged = 0;
	empty(&t, "secure");
	save(&t);
	links(&t);
	return JNI_TRUE;
}

JNIEXPORT jchar JNICALL Java_link_SMILink_getRelatedLetter(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	if (load(letter, &t))
		return hasCDROM(&t) && letter < 'Z' ? letter + 1 : 0;
	if (letter > 'A' && load(letter - 1, &t) && hasCDROM(&t))
		return letter - 1;
	return 0;
}

JNIEXPORT jobject JNICALL Java_link_SMILink_getDiskCurrentMode(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	jclass c = (*env)->FindClass(env, "link/DiskStatus");
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	if (!load(letter, &t))
		return o;
	const char *names[] = {"totalLBA", "publicLBA", "securityLBA", "indLunLBA", "reservAreaLBA"};
	long long values[] = {t.total, t.pub, t.sec, t.ind, t.res};
	for (int i = 0; i < 5; i++)
		(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, names[i], "J"), values[i]);
	(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setDiskStatus", "(I)V"), t.mode);
	(*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, c, "setWp", "(C)V"), (jchar)t.wp);
	return o;
}

JNIEXPORT jint JNICALL Java_link_SMILink_setDiskCurrentModeWithLabel(JNIEnv *env, jobject self,
	jlong publicLBA, jlong securityLBA, jlong indLunLBA, jlong reservAreaLBA, jint mode, jchar letter,
	jstring publicLabel, jstring securityLabel, jstring public0Label)
{
	Token t;
	if (!load(letter, &t))
		return OPENDISK_FAIL;
	if (mode < 0 || mode >= MODES)
		return MODE_NOT_SUPPORTED;
	if (t.wp != '0')
		return SWWRITEPROTECT;
	if (publicLBA + securityLBA + indLunLBA + reservAreaLBA > t.total)
		return CHOOSE_WRONG_OPTION;
	for (int i = 0; i < 4; i++)
		empty(&t, PARTS[i]);
	char p[PATH_MAX];
	path(p, &t, "sectors");
	unlink(p);
	t.pub = publicLBA;
	t.sec = securityLBA;
	t.ind = indLunLBA;
	t.res = reservAreaLBA;
	t.mode = mode;
	t.logged = 0;
	t.reservSize = 0;
	t.password[0] = t.hint[0] = t.reservPassword[0] = t.reservHint[0] = 0;
	jstr(env, publicLabel, t.publicLabel, STR);
	jstr(env, securityLabel, t.securityLabel, STR);
	jstr(env, public0Label, t.public0Label, STR);
	save(&t);
	links(&t);
	return NO_FAIL;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_doSafeRemove(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	if (!load(letter, &t))
		return JNI_TRUE;
	t.logged = 0;
	save(&t);
	char drive[3] = {t.letter, ':', 0}, cd[PATH_MAX], removed[16];
	unlink(drive);
	path(cd, &t, "cdrom");
	if (t.letter < 'Z') {
		char cdDrive[3] = {t.letter + 1, ':', 0};
		link_to(cdDrive, NULL, cd);
	}
	snprintf(removed, sizeof removed, "%c.removed", t.letter);
	return rename(t.dir, removed) != 0;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_writeToCDROM(JNIEnv *env, jobject self, jstring isoPath, jboolean crc, jchar letter)
{
	Token t;
	int found = 0;
	for (char c = 'A'; c < 'Z' && !found; c++)
		found = (letter == 0 || letter == c + 1) && load(c, &t) && hasCDROM(&t);
	char iso[PATH_MAX], cd[PATH_MAX];
	struct stat st;
	jstr(env, isoPath, iso, sizeof iso);
	if (!found || stat(iso, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size > t.ind * SECTOR)
		return JNI_FALSE;
	empty(&t, "cdrom");
	path(cd, &t, "cdrom");
	char *argv[] = {"bsdtar", "-xf", iso, "-C", cd, NULL};
	return run(argv) == 0;
}

/* ---- Reserved (hidden) area: entries under X.token/reserv, "\" separated, "" the root ---- */

/* Path of dir + name inside the reserved area, without a trailing separator. */
static void reserv(char *out, const Token *t, const char *dir, const char *name)
{
	snprintf(out, PATH_MAX, "%s/reserv/%s/%s", t->dir, dir, name);
	for (char *c = out; *c; c++)
		if (*c == '\\')
			*c = '/';
	for (size_t n = strlen(out); n > 0 && out[n - 1] == '/'; n--)
		out[n - 1] = 0;
}

/* Loads the token and puts in out the reserved path of dir + name (either may be NULL). */
static int resolve(JNIEnv *env, jchar letter, jstring dir, jstring name, Token *t, char *out)
{
	char d[PATH_MAX], n[PATH_MAX];
	jstr(env, dir, d, sizeof d);
	jstr(env, name, n, sizeof n);
	if (!load(letter, t))
		return 0;
	reserv(out, t, d, n);
	return 1;
}

/* Bytes stored in a file or under a folder; -1 when missing. */
static long long usage(const char *p)
{
	struct stat st;
	if (lstat(p, &st) != 0)
		return -1;
	if (!S_ISDIR(st.st_mode))
		return st.st_size;
	long long sum = 0;
	DIR *d = opendir(p);
	struct dirent *e;
	char c[PATH_MAX];
	while (d && (e = readdir(d))) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		snprintf(c, sizeof c, "%s/%s", p, e->d_name);
		sum += usage(c);
	}
	if (d)
		closedir(d);
	return sum;
}

static long long freeSize(const Token *t)
{
	char p[PATH_MAX];
	reserv(p, t, "", "");
	return t->reservSize - usage(p);
}

static int isDir(const char *p)
{
	struct stat st;
	return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static int isFile(const char *p)
{
	struct stat st;
	return stat(p, &st) == 0 && S_ISREG(st.st_mode);
}

/* Puts in out the path of dir\name; true when its folder exists, size bytes fit and an existing
 * file may be overwritten. */
static int writable(JNIEnv *env, jchar letter, jstring fileName, jstring dir, jboolean overwrite, long long size, Token *t, char *out)
{
	char parent[PATH_MAX];
	if (!resolve(env, letter, dir, fileName, t, out))
		return 0;
	snprintf(parent, sizeof parent, "%s", out);
	*strrchr(parent, '/') = 0;
	long long old = usage(out);
	if (!isDir(parent) || isDir(out) || (old >= 0 && !overwrite))
		return 0;
	return size <= freeSize(t) + (old > 0 ? old : 0);
}

static int copyFile(const char *from, const char *to)
{
	FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
	char buf[65536];
	size_t n;
	int ok = out != NULL;
	while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0)
		ok = fwrite(buf, 1, n, out) == n;
	if (in)
		fclose(in);
	if (out)
		ok = (fclose(out) == 0) && ok;
	return ok;
}

/* Bytes [offset, offset + length) of a stored file, cut at its end; NULL when missing. */
static jbyteArray readBytes(JNIEnv *env, jchar letter, jstring fileName, jstring dir, long long offset, long long length)
{
	Token t;
	char p[PATH_MAX];
	if (!resolve(env, letter, dir, fileName, &t, p))
		return NULL;
	long long size = usage(p);
	if (!isFile(p) || offset < 0 || offset > size || length < 0)
		return NULL;
	if (length > size - offset)
		length = size - offset;
	char *buf = malloc(length + 1);
	FILE *f = fopen(p, "rb");
	size_t got = 0;
	if (f && buf) {
		fseeko(f, offset, SEEK_SET);
		got = fread(buf, 1, length, f);
	}
	if (f)
		fclose(f);
	jbyteArray arr = NULL;
	if (buf && got == (size_t)length) {
		arr = (*env)->NewByteArray(env, length);
		(*env)->SetByteArrayRegion(env, arr, 0, length, (jbyte *)buf);
	}
	free(buf);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_initReserv(JNIEnv *env, jobject self, jchar letter, jlong size)
{
	Token t;
	if (!load(letter, &t) || size < 0 || size > t.res * SECTOR)
		return JNI_FALSE;
	empty(&t, "reserv");
	t.reservSize = size;
	save(&t);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_link_SMILink_getReservSize(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) ? (jint)t.res : 0;
}

JNIEXPORT jlong JNICALL Java_link_SMILink_getReservFreeSize(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) ? freeSize(&t) : -1;
}

JNIEXPORT jlong JNICALL Java_link_SMILink_getReservOccupiedSize(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	char p[PATH_MAX];
	return load(letter, &t) ? (reserv(p, &t, "", ""), usage(p)) : -1;
}

JNIEXPORT jlong JNICALL Java_link_SMILink_getFileSize(JNIEnv *env, jobject self, jchar letter, jstring fileName)
{
	Token t;
	char p[PATH_MAX];
	return resolve(env, letter, NULL, fileName, &t, p) ? usage(p) : -1;
}

JNIEXPORT jlong JNICALL Java_link_SMILink_getDirSize(JNIEnv *env, jobject self, jchar letter, jstring dir)
{
	return Java_link_SMILink_getFileSize(env, self, letter, dir);
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_checkReservFileExist(JNIEnv *env, jobject self, jchar letter, jstring fileName)
{
	return Java_link_SMILink_getFileSize(env, self, letter, fileName) >= 0;
}

JNIEXPORT jobjectArray JNICALL Java_link_SMILink_getFileList(JNIEnv *env, jobject self, jchar letter, jstring dir)
{
	Token t;
	char p[PATH_MAX], c[PATH_MAX], entry[PATH_MAX + 32];
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	DIR *dd = resolve(env, letter, dir, NULL, &t, p) ? opendir(p) : NULL;
	int n = 0;
	struct dirent *e;
	while (dd && (e = readdir(dd)))
		n += strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0;
	jobjectArray arr = (*env)->NewObjectArray(env, n, stringClass, NULL);
	if (!dd)
		return arr;
	rewinddir(dd);
	for (int i = 0; i < n && (e = readdir(dd));) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		snprintf(c, sizeof c, "%s/%s", p, e->d_name);
		if (isDir(c))
			snprintf(entry, sizeof entry, "%s\tDIR", e->d_name);
		else
			snprintf(entry, sizeof entry, "%s\t%lld", e->d_name, usage(c));
		jstring s = str(env, entry);
		(*env)->SetObjectArrayElement(env, arr, i++, s);
		(*env)->DeleteLocalRef(env, s);
	}
	closedir(dd);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_createReservDir(JNIEnv *env, jobject self, jchar letter, jstring dir)
{
	Token t;
	char p[PATH_MAX];
	return resolve(env, letter, NULL, dir, &t, p) && mkdir(p, 0755) == 0;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_deleteFileOrDir(JNIEnv *env, jobject self, jchar letter, jstring fileName, jboolean recursive, jstring key)
{
	Token t;
	char p[PATH_MAX], root[PATH_MAX];
	if (!resolve(env, letter, NULL, fileName, &t, p))
		return JNI_FALSE;
	reserv(root, &t, "", "");
	if (strcmp(p, root) == 0)
		return JNI_FALSE;
	if (isDir(p))
		return (recursive ? removeTree(p, 1) : rmdir(p)) == 0;
	return unlink(p) == 0;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_writeFileToReserv(JNIEnv *env, jobject self, jchar letter, jstring filePath, jstring fileName, jstring dir, jboolean overwrite, jstring key)
{
	Token t;
	char local[PATH_MAX], p[PATH_MAX];
	jstr(env, filePath, local, sizeof local);
	return isFile(local) && writable(env, letter, fileName, dir, overwrite, usage(local), &t, p)
		&& copyFile(local, p);
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_writeFileFromBufferToReserv(JNIEnv *env, jobject self, jchar letter, jbyteArray buffer, jstring fileName, jstring dir, jboolean overwrite, jstring key)
{
	Token t;
	char p[PATH_MAX];
	jsize n = (*env)->GetArrayLength(env, buffer);
	if (!writable(env, letter, fileName, dir, overwrite, n, &t, p))
		return JNI_FALSE;
	FILE *f = fopen(p, "wb");
	if (!f)
		return JNI_FALSE;
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	int ok = fwrite(b, 1, n, f) == (size_t)n;
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	return (fclose(f) == 0) && ok;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_saveFileReserv(JNIEnv *env, jobject self, jchar letter, jstring filePath, jstring fileName, jstring dir, jboolean overwrite, jstring key)
{
	Token t;
	char local[PATH_MAX], p[PATH_MAX];
	struct stat st;
	jstr(env, filePath, local, sizeof local);
	if (!resolve(env, letter, dir, fileName, &t, p))
		return JNI_FALSE;
	if (!isFile(p) || (!overwrite && lstat(local, &st) == 0))
		return JNI_FALSE;
	return copyFile(p, local);
}

JNIEXPORT jbyteArray JNICALL Java_link_SMILink_readFileReservToBuffer(JNIEnv *env, jobject self, jchar letter, jstring fileName, jstring dir, jstring key)
{
	return readBytes(env, letter, fileName, dir, 0, LLONG_MAX);
}

JNIEXPORT jbyteArray JNICALL Java_link_SMILink_readFileReservToSubBuffer(JNIEnv *env, jobject self, jchar letter, jstring fileName, jstring dir, jlong offset, jlong length, jstring key)
{
	return readBytes(env, letter, fileName, dir, offset, length);
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_changeReservPassword(JNIEnv *env, jobject self, jchar letter, jstring oldPassword, jstring newPassword)
{
	Token t;
	char old[STR];
	jstr(env, oldPassword, old, STR);
	if (!load(letter, &t) || strcmp(old, t.reservPassword) != 0)
		return JNI_FALSE;
	jstr(env, newPassword, t.reservPassword, STR);
	save(&t);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_setReservHint(JNIEnv *env, jobject self, jchar letter, jstring hint)
{
	Token t;
	if (!load(letter, &t))
		return JNI_FALSE;
	jstr(env, hint, t.reservHint, STR);
	save(&t);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_link_SMILink_getReservHint(JNIEnv *env, jobject self, jchar letter)
{
	Token t;
	return load(letter, &t) ? str(env, t.reservHint) : NULL;
}

/* The sector buffer: X.token/sectors, 512-byte sectors, zeros where nothing was written. */
JNIEXPORT jbyteArray JNICALL Java_link_SMILink_readReservSectorsToBuffer(JNIEnv *env, jobject self, jchar letter, jint start, jint length)
{
	Token t;
	char p[PATH_MAX];
	if (!load(letter, &t) || start < 0 || length < 0 || (long long)start + length > t.res)
		return NULL;
	size_t n = (size_t)length * SECTOR;
	char *buf = calloc(n + 1, 1);
	path(p, &t, "sectors");
	FILE *f = fopen(p, "rb");
	if (f) {
		fseeko(f, (off_t)start * SECTOR, SEEK_SET);
		if (fread(buf, 1, n, f) < n)
			clearerr(f);
		fclose(f);
	}
	jbyteArray arr = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, arr, 0, n, (jbyte *)buf);
	free(buf);
	return arr;
}

JNIEXPORT jboolean JNICALL Java_link_SMILink_writeReservSectorsFromBuffer(JNIEnv *env, jobject self, jchar letter, jint start, jbyteArray buffer)
{
	Token t;
	char p[PATH_MAX];
	jsize n = (*env)->GetArrayLength(env, buffer);
	if (!load(letter, &t) || start < 0 || (long long)start * SECTOR + n > t.res * SECTOR)
		return JNI_FALSE;
	path(p, &t, "sectors");
	FILE *f = fopen(p, "r+b");
	if (!f)
		f = fopen(p, "w+b");
	if (!f)
		return JNI_FALSE;
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	fseeko(f, (off_t)start * SECTOR, SEEK_SET);
	int ok = fwrite(b, 1, n, f) == (size_t)n;
	(*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
	return (fclose(f) == 0) && ok;
}
