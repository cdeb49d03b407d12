/*
 * Stand-in for the native support library kmijsupport<arch><os> that kmi.jsupport.JSupport loads
 * (built here as libkmijsupport<os.arch>linux.so by the stubs module's pom). The real library is
 * not in the tree and no registry serves it. Only the native methods JSupport declares are here:
 *  - MAC address and disk sizes do the real work on Linux (/sys/class/net, statvfs);
 *  - this is not the maker's hardware: native_isKMIHardware is false, native_ioperm refuses
 *    port access, native_inb reads 0 and native_outb writes nothing;
 *  - native_setOSTime is a device-level call: it leaves the machine's clock alone (no-op);
 *  - native_regCalc is a registration calculation: it always refuses (0, which no key matches).
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <sys/statvfs.h>

/* The first non-loopback interface's address that isn't all zeros, e.g. "02:fc:00:00:00:01". */
JNIEXPORT jstring JNICALL Java_kmi_jsupport_JSupport_native_1getMACAddr(JNIEnv *env, jobject self)
{
 char found[32] = "ERROR getMACAddr", path[512], addr[32];
 DIR *dir = opendir("/sys/class/net");
 struct dirent *ent;
 while (dir != NULL && (ent = readdir(dir)) != NULL)
  {
  if (ent->d_name[0] == '.' || strcmp(ent->d_name, "lo") == 0) continue;
  snprintf(path, sizeof path, "/sys/class/net/%s/address", ent->d_name);
  FILE *f = fopen(path, "r");
  if (f == NULL) continue;
  int got = fscanf(f, "%31s", addr) == 1;
  fclose(f);
  if (got && strlen(addr) == 17 && strcmp(addr, "00:00:00:00:00:00") != 0)
   { strcpy(found, addr); break; }
  }
 if (dir != NULL) closedir(dir);
 return (*env)->NewStringUTF(env, found);
}

/* KB of the partition holding path; avail is what an unprivileged user may use, as df shows. */
static jlong diskKB(JNIEnv *env, jstring path, int avail)
{
 struct statvfs st;
 const char *p = (*env)->GetStringUTFChars(env, path, NULL);
 int rc = statvfs(p, &st);
 (*env)->ReleaseStringUTFChars(env, path, p);
 if (rc != 0) return -1;
 return (jlong) ((unsigned long long) (avail ? st.f_bavail : st.f_blocks) * st.f_frsize / 1024);
}

JNIEXPORT jlong JNICALL Java_kmi_jsupport_JSupport_native_1getDiskKBAvailable(JNIEnv *env, jobject self, jstring path)
{ return diskKB(env, path, 1); }

JNIEXPORT jlong JNICALL Java_kmi_jsupport_JSupport_native_1getDiskKBTotal(JNIEnv *env, jobject self, jstring path)
{ return diskKB(env, path, 0); }

/* Leaves the machine's clock alone. */
JNIEXPORT void JNICALL Java_kmi_jsupport_JSupport_native_1setOSTime(JNIEnv *env, jobject self,
 jint year, jint month, jint day, jint hour, jint min, jint sec, jint millis, jint dayOfWeek)
{ }

JNIEXPORT jboolean JNICALL Java_kmi_jsupport_JSupport_native_1ioperm(JNIEnv *env, jobject self,
 jint start_port, jint num_ports, jboolean turn_on)
{ return JNI_FALSE; }

JNIEXPORT jint JNICALL Java_kmi_jsupport_JSupport_native_1inb(JNIEnv *env, jobject self, jint port_address)
{ return 0; }

JNIEXPORT void JNICALL Java_kmi_jsupport_JSupport_native_1outb(JNIEnv *env, jobject self, jint port_address, jint value)
{ }

JNIEXPORT jboolean JNICALL Java_kmi_jsupport_JSupport_native_1isKMIHardware(JNIEnv *env, jobject self)
{ return JNI_FALSE; }

/* Registration calculation: refused, always 0. */
JNIEXPORT jlong JNICALL Java_kmi_jsupport_JSupport_native_1regCalc(JNIEnv *env, jobject self, jint upcode, jstring hardchars)
{ return 0; }
