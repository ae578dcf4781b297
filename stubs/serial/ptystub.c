/*
 * Stand-in plumbing (tests only): a pseudo-terminal whose slave side plays a radio module's serial
 * port. The slave is set raw and held open so the master never reads EIO between port opens.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_dorsavo_stubs_Pty_open(JNIEnv *env, jclass c) {
    int m = posix_openpt(O_RDWR | O_NOCTTY);
    if (m < 0 || grantpt(m) < 0 || unlockpt(m) < 0) return -1;
    int s = open(ptsname(m), O_RDWR | O_NOCTTY);
    if (s < 0) return -1;
    struct termios t;
    tcgetattr(s, &t);
    cfmakeraw(&t);
    tcsetattr(s, TCSANOW, &t);
    return m;
}

JNIEXPORT jstring JNICALL Java_com_dorsavo_stubs_Pty_slave(JNIEnv *env, jclass c, jint m) {
    return (*env)->NewStringUTF(env, ptsname(m));
}

/* Up to buf.length bytes; 0 when nothing came within timeoutMs, -1 on error. */
JNIEXPORT jint JNICALL Java_com_dorsavo_stubs_Pty_read(JNIEnv *env, jclass c, jint m, jbyteArray buf, jint timeoutMs) {
    struct pollfd p = { m, POLLIN, 0 };
    int r = poll(&p, 1, timeoutMs);
    if (r <= 0) return r;
    jsize n = (*env)->GetArrayLength(env, buf);
    char tmp[4096];
    if (n > (jsize)sizeof tmp) n = sizeof tmp;
    ssize_t got = read(m, tmp, n);
    if (got > 0) (*env)->SetByteArrayRegion(env, buf, 0, (jsize)got, (jbyte *)tmp);
    return (jint)got;
}

JNIEXPORT jint JNICALL Java_com_dorsavo_stubs_Pty_write(JNIEnv *env, jclass c, jint m, jbyteArray b) {
    jsize n = (*env)->GetArrayLength(env, b);
    jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
    ssize_t done = 0;
    while (done < n) {
        ssize_t w = write(m, p + done, n - done);
        if (w <= 0) break;
        done += w;
    }
    (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
    return (jint)done;
}
