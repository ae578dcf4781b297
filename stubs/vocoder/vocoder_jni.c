/*
 * Stand-in for vocoder_jni, the outside AMBE vocoder library that NativeVocoder binds to; the real
 * codec can't be had. It is NOT that codec and its frames mean nothing to any radio. It only has
 * NativeVocoder's natives, with the frame sizes the app uses: 160 PCM samples (20 ms at 8 kHz) per
 * frame, 7-byte frames for 2450 and 9-byte frames for 2450x1150 and 2400x1200. Its "codec" keeps
 * the loudness and the zero-crossing rate of each frame and decodes them to a tone of that level
 * and pitch; concealment repeats the last decoded frame at half its level.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define N 160

typedef struct { double level, freq, phase; } voc;

static jbyteArray encode(JNIEnv *env, jlong h, jshortArray pcm, int size) {
    if (!h || (*env)->GetArrayLength(env, pcm) != N) return NULL;
    jshort s[N];
    (*env)->GetShortArrayRegion(env, pcm, 0, N, s);
    double sum = 0; int zc = 0;
    for (int i = 0; i < N; i++) {
        sum += (double)s[i] * s[i];
        if (i && ((s[i] >= 0) != (s[i - 1] >= 0))) zc++;
    }
    double rms = sqrt(sum / N);
    jbyte f[9] = {0};
    f[0] = (jbyte)(rms < 1 ? 0 : (int)fmin(255, 8 * 20 * log10(rms) / 6)); /* 0.75 dB steps */
    f[1] = (jbyte)(zc > 255 ? 255 : zc);
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, f);
    return out;
}

static jshortArray synth(JNIEnv *env, voc *v) {
    jshort s[N];
    for (int i = 0; i < N; i++) {
        s[i] = (jshort)(v->level * M_SQRT2 * sin(v->phase));
        v->phase = fmod(v->phase + 2 * M_PI * v->freq / 8000.0, 2 * M_PI);
    }
    jshortArray out = (*env)->NewShortArray(env, N);
    (*env)->SetShortArrayRegion(env, out, 0, N, s);
    return out;
}

static jshortArray decode(JNIEnv *env, jlong h, jbyteArray frame, int size) {
    if (!h || (*env)->GetArrayLength(env, frame) != size) return NULL;
    voc *v = (voc *)(intptr_t)h;
    jbyte f[9];
    (*env)->GetByteArrayRegion(env, frame, 0, size, f);
    int db = (unsigned char)f[0];
    v->level = db ? fmin(32767 / M_SQRT2, pow(10, db * 6.0 / 8 / 20)) : 0;
    v->freq = (unsigned char)f[1] * 8000.0 / (2.0 * N);
    return synth(env, v);
}

static jshortArray conceal(JNIEnv *env, jlong h) {
    if (!h) return NULL;
    voc *v = (voc *)(intptr_t)h;
    v->level /= 2;
    return synth(env, v);
}

#define FN(name) JNICALL Java_com_dorsavo_app_NativeVocoder_##name
JNIEXPORT jboolean FN(nativeIsLoaded)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jlong FN(nativeCreate)(JNIEnv *e, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(voc)); }
JNIEXPORT void FN(nativeDestroy)(JNIEnv *e, jclass c, jlong h) { free((void *)(intptr_t)h); }
JNIEXPORT jbyteArray FN(nativeEncode2450)(JNIEnv *e, jclass c, jlong h, jshortArray p) { return encode(e, h, p, 7); }
JNIEXPORT jbyteArray FN(nativeEncode2450x1150)(JNIEnv *e, jclass c, jlong h, jshortArray p) { return encode(e, h, p, 9); }
JNIEXPORT jbyteArray FN(nativeEncode2400x1200)(JNIEnv *e, jclass c, jlong h, jshortArray p) { return encode(e, h, p, 9); }
JNIEXPORT jshortArray FN(nativeDecode2450)(JNIEnv *e, jclass c, jlong h, jbyteArray f) { return decode(e, h, f, 7); }
JNIEXPORT jshortArray FN(nativeDecode2450x1150)(JNIEnv *e, jclass c, jlong h, jbyteArray f) { return decode(e, h, f, 9); }
JNIEXPORT jshortArray FN(nativeDecode2400x1200)(JNIEnv *e, jclass c, jlong h, jbyteArray f) { return decode(e, h, f, 9); }
JNIEXPORT jshortArray FN(nativeConceal2450)(JNIEnv *e, jclass c, jlong h) { return conceal(e, h); }
JNIEXPORT jshortArray FN(nativeConceal2450x1150)(JNIEnv *e, jclass c, jlong h) { return conceal(e, h); }
JNIEXPORT jshortArray FN(nativeConceal2400x1200)(JNIEnv *e, jclass c, jlong h) { return conceal(e, h); }
