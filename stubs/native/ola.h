/* Stand-in for the app's native audio library, which is not available; written for this
 * project. Shared core of libaudistretch and libpitchshift: byte FIFOs of
 * 16-bit little-endian interleaved PCM and a time stretcher by Hann-windowed overlap-add at
 * 50% output overlap. Each input frame is taken within +-R of its nominal position where it
 * best continues the previous one (WSOLA-style search), so overlapping frames stay in phase.
 * Also the JNI hand-over of bytes both libraries share. Needs no libm. */
#ifndef OLA_H
#define OLA_H
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct { unsigned char *d; long n, cap; } Buf;     /* growable byte FIFO */

static int buf_reserve(Buf *b, long more) {
    if (b->n + more > b->cap) {
        long cap = (b->n + more) * 2 + 256;
        unsigned char *d = realloc(b->d, (size_t)cap);
        if (!d) return 0;
        b->d = d; b->cap = cap;
    }
    return 1;
}
static void buf_drop(Buf *b, long k) {
    if (k > b->n) k = b->n;
    if (k > 0) { memmove(b->d, b->d + k, (size_t)(b->n - k)); b->n -= k; }
}
/* JNI: appends the first n bytes of `in` to b; returns whether any were added */
static int jni_put(JNIEnv *env, jbyteArray in, jint n, Buf *b) {
    jint len = in ? (*env)->GetArrayLength(env, in) : 0;
    if (n > len) n = len;
    if (n <= 0 || !buf_reserve(b, n)) return 0;
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)(b->d + b->n));
    b->n += n;
    return 1;
}
/* JNI: moves up to out.length bytes from the front of b into out; returns the count */
static jint jni_take(JNIEnv *env, jbyteArray out, Buf *b) {
    jint n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n > b->n) n = (jint)b->n;
    if (n > 0) { (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)b->d); buf_drop(b, n); }
    return n;
}
static float rd(const Buf *b, long i) {                     /* i-th 16-bit sample */
    int v = b->d[2 * i] | b->d[2 * i + 1] << 8;
    return (float)(v >= 32768 ? v - 65536 : v);
}
static void wr(Buf *b, float v) {                           /* room must be reserved */
    long s = (long)(v < 0 ? v - 0.5f : v + 0.5f);
    if (s > 32767) s = 32767;
    if (s < -32768) s = -32768;
    b->d[b->n++] = (unsigned char)(s & 0xff);
    b->d[b->n++] = (unsigned char)((s >> 8) & 0xff);
}

typedef struct {
    int ch, F, H, R, S;         /* channels; frame, output hop, search radius, search stride */
    double hin, pos;            /* input hop; nominal position of the next frame in `in` */
    long nat; int started;      /* where the previous frame would naturally continue */
    float *win, *acc;           /* Hann window (F); overlap-add accumulator (F*ch) */
    Buf in, out;
} Ola;

static double ola_sin(double x) {                           /* Taylor series, 0 <= x <= pi */
    double t = x, s = x;
    for (int k = 1; k < 20; k++) { t *= -x * x / ((2 * k) * (2 * k + 1)); s += t; }
    return s;
}
static void ola_set(Ola *o, double percent) {               /* output = input * percent/100 */
    o->hin = o->H * 100.0 / (percent > 0 ? percent : 100);
}
static void ola_free(Ola *o) {
    free(o->win); free(o->acc); free(o->in.d); free(o->out.d);
    memset(o, 0, sizeof *o);
}
static int ola_init(Ola *o, int rate, int ch, int ms, double percent) {
    ola_free(o);
    if (rate <= 0) rate = 44100;
    if (ch <= 0) ch = 1;
    if (ms <= 0) ms = 30;
    o->ch = ch;
    o->F = (int)((long)rate * ms / 1000) & ~1;
    if (o->F < 4) o->F = 4;
    o->H = o->F / 2; o->R = o->H / 2;
    o->S = rate > 11025 ? rate / 11025 : 1;        /* correlate at about 11 kHz */
    o->win = malloc(sizeof(float) * (size_t)o->F);
    o->acc = calloc((size_t)o->F * (size_t)ch, sizeof(float));
    if (!o->win || !o->acc) { ola_free(o); return -1; }
    for (int i = 0; i < o->F; i++) {          /* sin^2 = periodic Hann; sums to 1 at hop F/2 */
        double s = ola_sin(3.14159265358979323846 * i / o->F);
        o->win[i] = (float)(s * s);
    }
    ola_set(o, percent);
    return 0;
}
static double ola_score(const Ola *o, long p) {   /* signed normalised correlation, squared */
    double c = 0, e = 1e-9;
    for (long i = 0; i < o->H; i += o->S)
        for (int k = 0; k < o->ch; k++) {
            double a = rd(&o->in, (o->nat + i) * o->ch + k), b = rd(&o->in, (p + i) * o->ch + k);
            c += a * b; e += b * b;
        }
    return (c < 0 ? -c : c) * c / e;
}
static void ola_run(Ola *o) {                     /* consume whole frames of `in`, append to `out` */
    int ch = o->ch, F = o->F, H = o->H, R = o->R;
    long k;
    if (!o->acc) return;
    for (;;) {
        long avail = o->in.n / (2L * ch), p0 = (long)o->pos, best = p0;
        if (p0 + R + F > avail || !buf_reserve(&o->out, 2L * H * ch)) break;
        if (o->started) {
            double bs = ola_score(o, p0);
            for (long p = p0 > R ? p0 - R : 0; p <= p0 + R; p++) {
                double s = ola_score(o, p);
                if (s > bs) { bs = s; best = p; }
            }
        }
        for (long i = 0; i < F; i++)
            for (int c = 0; c < ch; c++) o->acc[i * ch + c] += o->win[i] * rd(&o->in, (best + i) * ch + c);
        for (long i = 0; i < (long)H * ch; i++) wr(&o->out, o->acc[i]);
        memmove(o->acc, o->acc + (long)H * ch, sizeof(float) * (size_t)(F - H) * (size_t)ch);
        memset(o->acc + (long)(F - H) * ch, 0, sizeof(float) * (size_t)H * (size_t)ch);
        o->nat = best + H; o->started = 1; o->pos += o->hin;
    }
    k = (long)o->pos - R;                         /* drop input no longer reachable, once */
    if (k > o->nat) k = o->nat;
    if (k > 0) { buf_drop(&o->in, k * 2 * ch); o->pos -= k; o->nat -= k; }
}
#endif
