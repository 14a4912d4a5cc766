/* Stand-in for the app's native library libaudistretch.so, which is not available; written
 * for this project. JNI for com.weldalia.ts.AudioStretching: changes the duration of 16-bit
 * PCM to percent/100 at the same pitch (see ola.h). State is per calling thread. */
#include "ola.h"

static __thread Ola st;
#define FN(name) JNICALL Java_com_weldalia_ts_AudioStretching_##name

JNIEXPORT jfloat FN(AudioStretchVersion)(JNIEnv *env, jobject self) { return 1.0f; }

JNIEXPORT jint FN(AudioStretchInit)(JNIEnv *env, jobject self, jint rate, jint ch, jint ms, jint pct) {
    return ola_init(&st, rate, ch, ms, pct);
}
JNIEXPORT jint FN(AudioStretchReset)(JNIEnv *env, jobject self, jint pct) {
    ola_set(&st, pct);
    return 0;
}
JNIEXPORT jint FN(SetBuffer)(JNIEnv *env, jobject self, jint n, jbyteArray in) {
    if (st.acc && jni_put(env, in, n, &st.in)) ola_run(&st);
    return (jint)st.out.n;
}
JNIEXPORT jint FN(GetBuffer)(JNIEnv *env, jobject self, jbyteArray out) { return jni_take(env, out, &st.out); }
JNIEXPORT jint FN(GetLenInputFrameInByte)(JNIEnv *env, jobject self) { return (jint)st.hin * st.ch * 2; }
JNIEXPORT jint FN(GetLenOutputFrameInByte)(JNIEnv *env, jobject self) { return st.H * st.ch * 2; }
