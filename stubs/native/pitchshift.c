/* Stand-in for the app's native library libpitchshift.so, which is not available; written
 * for this project. JNI for com.weldalia.ts.PitchShifting: stretches 16-bit PCM by
 * 100/pitchPercent (see ola.h), then resamples it by linear interpolation with read step
 * 100/pitchPercent, so the duration stays and every frequency is multiplied by
 * 100/pitchPercent. State is per calling thread. */
#include "ola.h"

typedef struct { Ola o; Buf out; double rpos, step; } Ps;
static __thread Ps ps;
#define FN(name) JNICALL Java_com_weldalia_ts_PitchShifting_##name

static void ps_set(int pct) {
    if (pct <= 0) pct = 100;
    ola_set(&ps.o, 10000.0 / pct);
    ps.step = 100.0 / pct;
}
static void ps_run(void) {                        /* stretched samples -> resampled output */
    Buf *m = &ps.o.out;
    int ch = ps.o.ch;
    long n, k;
    ola_run(&ps.o);
    n = m->n / (2L * ch);
    while ((long)ps.rpos + 1 < n && buf_reserve(&ps.out, 2L * ch)) {
        long i = (long)ps.rpos;
        float f = (float)(ps.rpos - i);
        for (int c = 0; c < ch; c++) wr(&ps.out, rd(m, i * ch + c) * (1 - f) + rd(m, (i + 1) * ch + c) * f);
        ps.rpos += ps.step;
    }
    k = (long)ps.rpos < n ? (long)ps.rpos : n;
    buf_drop(m, k * 2 * ch);
    ps.rpos -= k;
}

JNIEXPORT jfloat FN(PitchShiftVersion)(JNIEnv *env, jobject self) { return 1.0f; }

JNIEXPORT jint FN(PitchShiftInit)(JNIEnv *env, jobject self, jint rate, jint ch, jint ms, jint pct) {
    free(ps.out.d);
    memset(&ps.out, 0, sizeof ps.out);
    ps.rpos = 0;
    if (ola_init(&ps.o, rate, ch, ms, 100)) return -1;
    ps_set(pct);
    return 0;
}
JNIEXPORT jint FN(PitchShiftReset)(JNIEnv *env, jobject self, jint pct) {
    ps_set(pct);
    return 0;
}
JNIEXPORT jint FN(SetBuffer)(JNIEnv *env, jobject self, jint n, jbyteArray in) {
    if (ps.o.acc && jni_put(env, in, n, &ps.o.in)) ps_run();
    return (jint)ps.out.n;
}
JNIEXPORT jint FN(GetBuffer)(JNIEnv *env, jobject self, jbyteArray out) { return jni_take(env, out, &ps.out); }
JNIEXPORT jint FN(GetLenInputFrameInByte)(JNIEnv *env, jobject self) { return (jint)ps.o.hin * ps.o.ch * 2; }
JNIEXPORT jint FN(GetLenOutputFrameInByte)(JNIEnv *env, jobject self) {
    return ps.step > 0 ? (jint)(ps.o.H / ps.step) * ps.o.ch * 2 : 0;
}
