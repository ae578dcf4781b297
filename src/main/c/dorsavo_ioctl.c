/*
 * JNI glue behind com.dorsavo.app.NativeIoctl: int-pointer ioctls on a device node, the errno of
 * the last failure, and serial ports opened raw at a standard or a custom (base / divisor) baud.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <linux/serial.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

static int last_errno;

/* Opens path, runs ioctl(fd, cmd, &arg); returns the ioctl result (-1 on failure) and the value
 * the driver left in arg through *out. */
static int do_ioctl(JNIEnv *env, jstring path, jint cmd, jint *arg) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) { last_errno = ENOMEM; return -1; }
    int fd = open(p, O_RDWR | O_CLOEXEC);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) { last_errno = errno; return -1; }
    int r = ioctl(fd, (unsigned long)(unsigned int)cmd, arg);
    if (r < 0) last_errno = errno;
    close(fd);
    return r;
}

JNIEXPORT jint JNICALL Java_com_dorsavo_app_NativeIoctl_nativeIoctlInt(JNIEnv *env, jclass c, jstring path, jint cmd, jint arg) {
    return do_ioctl(env, path, cmd, &arg);
}

JNIEXPORT jint JNICALL Java_com_dorsavo_app_NativeIoctl_nativeIoctlLastErrno(JNIEnv *env, jclass c) {
    return last_errno;
}

JNIEXPORT jint JNICALL Java_com_dorsavo_app_NativeIoctl_nativeIoctlQuery(JNIEnv *env, jclass c, jstring path, jint cmd, jint arg) {
    return do_ioctl(env, path, cmd, &arg) < 0 ? INT_MIN : arg;
}

static speed_t speed_of(int baud) {
    switch (baud) {
    case 1200: return B1200; case 2400: return B2400; case 4800: return B4800;
    case 9600: return B9600; case 19200: return B19200; case 38400: return B38400;
    case 57600: return B57600; case 115200: return B115200; case 230400: return B230400;
    case 460800: return B460800; case 921600: return B921600;
    default: return 0;
    }
}

/* Opens path raw (8N1, no flow control, reads block for at least one byte) at speed sp. */
static int open_raw(JNIEnv *env, jstring path, speed_t sp) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) { last_errno = ENOMEM; return -1; }
    int fd = open(p, O_RDWR | O_NOCTTY | O_CLOEXEC);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) { last_errno = errno; return -1; }
    struct termios t;
    if (tcgetattr(fd, &t) < 0) { last_errno = errno; close(fd); return -1; }
    cfmakeraw(&t);
    t.c_cflag |= CLOCAL | CREAD;
    t.c_cflag &= ~(CSTOPB | CRTSCTS);
    t.c_cc[VMIN] = 1;
    t.c_cc[VTIME] = 0;
    cfsetispeed(&t, sp);
    cfsetospeed(&t, sp);
    if (tcsetattr(fd, TCSANOW, &t) < 0) { last_errno = errno; close(fd); return -1; }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_dorsavo_app_NativeIoctl_nativeOpenSerial(JNIEnv *env, jclass c, jstring path, jint baud) {
    speed_t sp = speed_of(baud);
    if (!sp) { last_errno = EINVAL; return -1; }
    return open_raw(env, path, sp);
}

/* Custom baud: the port runs at B38400 with the driver's custom divisor (baud = base / divisor). */
JNIEXPORT jint JNICALL Java_com_dorsavo_app_NativeIoctl_nativeOpenSerialCustom(JNIEnv *env, jclass c, jstring path, jint base, jint divisor) {
    if (divisor <= 0) { last_errno = EINVAL; return -1; }
    int fd = open_raw(env, path, B38400);
    if (fd < 0) return -1;
    struct serial_struct ss;
    if (ioctl(fd, TIOCGSERIAL, &ss) < 0) { last_errno = errno; close(fd); return -1; }
    ss.flags = (ss.flags & ~ASYNC_SPD_MASK) | ASYNC_SPD_CUST;
    if (base > 0) ss.baud_base = base;
    ss.custom_divisor = divisor;
    if (ioctl(fd, TIOCSSERIAL, &ss) < 0) { last_errno = errno; close(fd); return -1; }
    return fd;
}
