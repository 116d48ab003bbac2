/*
 * native-lib: the picture work behind NativeLib. Threshold choice (Otsu), binarization,
 * Zhang-Suen thinning, skeleton tracing into polylines, Ramer-Douglas-Peucker simplification,
 * squiggle lines and outline tracing of dark areas into antrace path objects.
 *
 * Pixels are ARGB ints; transparent parts count as white paper. A pixel is dark when its gray
 * value (0..255) is below the threshold. Polylines go back to Java as floats x, y, x, y, ...
 * with -1 after each path (GcodeToolsUtils.pathsFromFloats).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

/* 4-neighbours first (N, E, S, W), then the diagonals, so traced lines take no shortcuts */
static const int DX8[8] = {0, 1, 0, -1, 1, 1, -1, -1};
static const int DY8[8] = {-1, 0, 1, 0, -1, 1, 1, -1};

/* growable arrays */
typedef struct { float *v; int n, cap, failed; } fbuf;
typedef struct { int *v; int n, cap, failed; } ibuf;

static void fb_add(fbuf *b, float x) {
    if (b->n == b->cap) {
        int cap = b->cap ? b->cap * 2 : 1024;
        float *v = (float *) realloc(b->v, (size_t) cap * sizeof(float));
        if (!v) { b->failed = 1; return; }
        b->v = v;
        b->cap = cap;
    }
    b->v[b->n++] = x;
}

/* a coordinate may not read as the -1 that ends a path */
static void fb_coord(fbuf *b, float x) {
    fb_add(b, x == -1.0f ? -0.9999f : x);
}

static void ib_add(ibuf *b, int x) {
    if (b->n == b->cap) {
        int cap = b->cap ? b->cap * 2 : 1024;
        int *v = (int *) realloc(b->v, (size_t) cap * sizeof(int));
        if (!v) { b->failed = 1; return; }
        b->v = v;
        b->cap = cap;
    }
    b->v[b->n++] = x;
}

static void throw_oom(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    if (cls) (*env)->ThrowNew(env, cls, "native-lib");
}

static jfloatArray to_float_array(JNIEnv *env, fbuf *b) {
    if (b->failed) {
        throw_oom(env);
        return NULL;
    }
    jfloatArray out = (*env)->NewFloatArray(env, b->n);
    if (out && b->n > 0) (*env)->SetFloatArrayRegion(env, out, 0, b->n, b->v);
    return out;
}

/* gray 0..255 of an ARGB pixel laid over white */
static int gray_of(jint p) {
    int a = (p >> 24) & 0xff, r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
    int y = (r * 299 + g * 587 + b * 114 + 500) / 1000;
    return 255 - a * (255 - y) / 255;
}

/* ---- Ramer-Douglas-Peucker ---- */

/* distance of p to the segment a-b; a point distance when a and b coincide */
static double seg_dist(const float *p, const float *a, const float *b) {
    double dx = b[0] - a[0], dy = b[1] - a[1];
    double len2 = dx * dx + dy * dy;
    double t = 0;
    if (len2 > 0) {
        t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2;
        if (t < 0) t = 0;
        if (t > 1) t = 1;
    }
    double ex = a[0] + t * dx - p[0], ey = a[1] + t * dy - p[1];
    return sqrt(ex * ex + ey * ey);
}

/* marks in keep[] the points (x,y pairs) left by RDP with tolerance eps; returns their count */
static int rdp_keep(const float *pts, int n, double eps, unsigned char *keep) {
    if (n <= 2) {
        memset(keep, 1, (size_t) n);
        return n;
    }
    memset(keep, 0, (size_t) n);
    keep[0] = keep[n - 1] = 1;
    int kept = 2;
    int *stack = (int *) malloc((size_t) n * 2 * sizeof(int));
    if (!stack) {
        memset(keep, 1, (size_t) n);
        return n;
    }
    int sp = 0;
    stack[sp++] = 0;
    stack[sp++] = n - 1;
    while (sp > 0) {
        int b = stack[--sp];
        int a = stack[--sp];
        if (b <= a + 1) continue;
        double dmax = -1;
        int imax = a;
        for (int i = a + 1; i < b; i++) {
            double d = seg_dist(pts + 2 * i, pts + 2 * a, pts + 2 * b);
            if (d > dmax) {
                dmax = d;
                imax = i;
            }
        }
        if (dmax > eps) {
            keep[imax] = 1;
            kept++;
            stack[sp++] = a;
            stack[sp++] = imax;
            stack[sp++] = imax;
            stack[sp++] = b;
        }
    }
    free(stack);
    return kept;
}

/* simplifies n points in place, returns the new count */
static int rdp_inplace(float *pts, int n, double eps) {
    if (n <= 2) return n;
    unsigned char *keep = (unsigned char *) malloc((size_t) n);
    if (!keep) return n;
    rdp_keep(pts, n, eps, keep);
    int m = 0;
    for (int i = 0; i < n; i++) {
        if (keep[i]) {
            pts[2 * m] = pts[2 * i];
            pts[2 * m + 1] = pts[2 * i + 1];
            m++;
        }
    }
    free(keep);
    return m;
}

JNIEXPORT jfloatArray JNICALL
Java_com_renneria_kenjoycnc_NativeLib_rdp(JNIEnv *env, jclass cls, jfloatArray path, jfloat e) {
    jsize len = (*env)->GetArrayLength(env, path);
    int n = len / 2;
    float *pts = (float *) malloc(((size_t) n * 2 + 1) * sizeof(float));
    if (!pts) {
        throw_oom(env);
        return NULL;
    }
    (*env)->GetFloatArrayRegion(env, path, 0, n * 2, pts);
    int m = rdp_inplace(pts, n, e);
    jfloatArray out = (*env)->NewFloatArray(env, m * 2);
    if (out) (*env)->SetFloatArrayRegion(env, out, 0, m * 2, pts);
    free(pts);
    return out;
}

/* ---- threshold and binarization ---- */

JNIEXPORT jint JNICALL
Java_com_renneria_kenjoycnc_NativeLib_getThreshold(JNIEnv *env, jclass cls, jintArray pixels) {
    jsize n = (*env)->GetArrayLength(env, pixels);
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (!px) return 128;
    double hist[256];
    memset(hist, 0, sizeof(hist));
    for (jsize i = 0; i < n; i++) hist[gray_of(px[i])] += 1;
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);

    /* Otsu: the split that maximizes the variance between the dark and the light class */
    double sum = 0;
    for (int t = 0; t < 256; t++) sum += t * hist[t];
    double sumDark = 0, wDark = 0, best = 0;
    int k1 = -1, k2 = -1;
    for (int t = 0; t < 256; t++) {
        wDark += hist[t];
        if (wDark == 0) continue;
        double wLight = n - wDark;
        if (wLight <= 0) break;
        sumDark += t * hist[t];
        double diff = sumDark / wDark - (sum - sumDark) / wLight;
        double between = wDark * wLight * diff * diff;
        if (between > best) {
            best = between;
            k1 = k2 = t;
        } else if (between == best && k1 >= 0) {
            k2 = t;
        }
    }
    /* one gray level only: no split, take the middle */
    if (k1 < 0) return 128;
    /* the middle of a run of equal splits; the dark class is 0..k, dark is below the threshold */
    int k = (k1 + k2) / 2;
    return k + 1 > 255 ? 255 : k + 1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renneria_kenjoycnc_NativeLib_binaryzation(JNIEnv *env, jclass cls, jintArray pixels,
                                                   jint threshold) {
    jsize n = (*env)->GetArrayLength(env, pixels);
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (!px) return NULL;
    jbyte *bin = (jbyte *) malloc(n > 0 ? (size_t) n : 1);
    if (!bin) {
        (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
        throw_oom(env);
        return NULL;
    }
    for (jsize i = 0; i < n; i++) bin[i] = gray_of(px[i]) < threshold ? 1 : 0;
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, n, bin);
    free(bin);
    return out;
}

/* reads a Bitmap's pixels through its Java methods; returns a malloc'ed array or NULL */
static jint *read_bitmap(JNIEnv *env, jobject bitmap, int *w, int *h) {
    if (!bitmap) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    if (!getWidth || !getHeight || !getPixels) return NULL;
    *w = (*env)->CallIntMethod(env, bitmap, getWidth);
    *h = (*env)->CallIntMethod(env, bitmap, getHeight);
    int n = *w * *h;
    if (n <= 0) return NULL;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (!arr) return NULL;
    (*env)->CallVoidMethod(env, bitmap, getPixels, arr, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *px = (jint *) malloc((size_t) n * sizeof(jint));
    if (!px) {
        throw_oom(env);
        return NULL;
    }
    (*env)->GetIntArrayRegion(env, arr, 0, n, px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

JNIEXPORT void JNICALL
Java_com_renneria_kenjoycnc_NativeLib_threshold(JNIEnv *env, jclass cls, jobject bitmap,
                                                jint threshold, jobject result) {
    int w = 0, h = 0;
    jint *px = read_bitmap(env, bitmap, &w, &h);
    if (!px || !result) {
        free(px);
        return;
    }
    int n = w * h;
    for (int i = 0; i < n; i++) px[i] = gray_of(px[i]) < threshold ? (jint) 0xff000000 : (jint) 0xffffffff;
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr) {
        (*env)->SetIntArrayRegion(env, arr, 0, n, px);
        jclass rcls = (*env)->GetObjectClass(env, result);
        jmethodID setPixels = (*env)->GetMethodID(env, rcls, "setPixels", "([IIIIIII)V");
        if (setPixels) (*env)->CallVoidMethod(env, result, setPixels, arr, 0, w, 0, 0, w, h);
    }
    free(px);
}

/* ---- thinning ---- */

JNIEXPORT jbyteArray JNICALL
Java_com_renneria_kenjoycnc_NativeLib_thinning(JNIEnv *env, jclass cls, jbyteArray src,
                                               jint width, jint height) {
    jsize len = (*env)->GetArrayLength(env, src);
    int w = width;
    int h = w > 0 ? len / w : 0;
    if (height < h) h = height;
    int n = w * h;
    unsigned char *img = (unsigned char *) calloc(len > 0 ? (size_t) len : 1, 1);
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    if (!img || !in) {
        free(img);
        if (in) (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
        throw_oom(env);
        return NULL;
    }
    for (int i = 0; i < n; i++) img[i] = in[i] != 0;
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);

    /* Zhang-Suen: peel border pixels in two alternating sub-steps until nothing changes.
     * Only the pixels still set are visited. */
    int *list = (int *) malloc((n > 0 ? (size_t) n : 1) * sizeof(int));
    int *del = (int *) malloc((n > 0 ? (size_t) n : 1) * sizeof(int));
    if (!list || !del) {
        free(list);
        free(del);
        free(img);
        throw_oom(env);
        return NULL;
    }
    int count = 0;
    for (int i = 0; i < n; i++) if (img[i]) list[count++] = i;

    int changed = 1;
    while (changed) {
        changed = 0;
        for (int step = 0; step < 2; step++) {
            int nd = 0;
            for (int k = 0; k < count; k++) {
                int i = list[k];
                int x = i % w, y = i / w;
                /* P2..P9: N, NE, E, SE, S, SW, W, NW */
                int p[8];
                p[0] = y > 0 ? img[i - w] : 0;
                p[1] = (y > 0 && x < w - 1) ? img[i - w + 1] : 0;
                p[2] = x < w - 1 ? img[i + 1] : 0;
                p[3] = (y < h - 1 && x < w - 1) ? img[i + w + 1] : 0;
                p[4] = y < h - 1 ? img[i + w] : 0;
                p[5] = (y < h - 1 && x > 0) ? img[i + w - 1] : 0;
                p[6] = x > 0 ? img[i - 1] : 0;
                p[7] = (y > 0 && x > 0) ? img[i - w - 1] : 0;
                int b = 0, a = 0;
                for (int j = 0; j < 8; j++) {
                    b += p[j];
                    if (!p[j] && p[(j + 1) & 7]) a++;
                }
                if (b < 2 || b > 6 || a != 1) continue;
                if (step == 0) {
                    if (p[0] && p[2] && p[4]) continue;
                    if (p[2] && p[4] && p[6]) continue;
                } else {
                    if (p[0] && p[2] && p[6]) continue;
                    if (p[0] && p[4] && p[6]) continue;
                }
                del[nd++] = i;
            }
            for (int k = 0; k < nd; k++) img[del[k]] = 0;
            if (nd > 0) {
                changed = 1;
                int c = 0;
                for (int k = 0; k < count; k++) if (img[list[k]]) list[c++] = list[k];
                count = c;
            }
        }
    }
    free(list);
    free(del);

    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) img);
    free(img);
    return out;
}

/* ---- skeleton tracing ---- */

/* img: 0 empty, 1 not yet traced, 2 traced */
static int px_at(const unsigned char *img, int w, int h, int x, int y) {
    return (x >= 0 && y >= 0 && x < w && y < h) ? img[y * w + x] : 0;
}

static int neighbour_count(const unsigned char *img, int w, int h, int x, int y) {
    int c = 0;
    for (int k = 0; k < 8; k++) if (px_at(img, w, h, x + DX8[k], y + DY8[k])) c++;
    return c;
}

/* true when (x,y) is one of the last three points of pts */
static int among_last(const ibuf *pts, int x, int y) {
    for (int i = pts->n - 2, c = 0; i >= 0 && c < 3; i -= 2, c++)
        if (pts->v[i] == x && pts->v[i + 1] == y) return 1;
    return 0;
}

/* Walks from the last point of pts over untraced pixels. At the end it reaches over to a
 * traced neighbour (a junction, or the start of a loop) so the strokes stay joined. */
static void walk(unsigned char *img, int w, int h, ibuf *pts, int attach) {
    int x = pts->v[pts->n - 2], y = pts->v[pts->n - 1];
    int moved = 0;
    for (;;) {
        int k;
        for (k = 0; k < 8; k++)
            if (px_at(img, w, h, x + DX8[k], y + DY8[k]) == 1) break;
        if (k == 8) break;
        x += DX8[k];
        y += DY8[k];
        img[y * w + x] = 2;
        ib_add(pts, x);
        ib_add(pts, y);
        moved = 1;
    }
    if (!attach && !moved) return;
    for (int k = 0; k < 8; k++) {
        int nx = x + DX8[k], ny = y + DY8[k];
        if (px_at(img, w, h, nx, ny) == 2 && !among_last(pts, nx, ny)) {
            ib_add(pts, nx);
            ib_add(pts, ny);
            return;
        }
    }
}

/* smooths (moving average, endpoints kept), simplifies and appends one polyline */
static void emit_polyline(fbuf *out, const int *p, int n, int smooth, float minLength, float eps) {
    float *f = (float *) malloc((size_t) n * 2 * sizeof(float));
    if (!f) {
        out->failed = 1;
        return;
    }
    for (int i = 0; i < n; i++) {
        int r = smooth;
        if (r > i) r = i;
        if (r > n - 1 - i) r = n - 1 - i;
        double sx = 0, sy = 0;
        for (int j = i - r; j <= i + r; j++) {
            sx += p[2 * j];
            sy += p[2 * j + 1];
        }
        f[2 * i] = (float) (sx / (2 * r + 1));
        f[2 * i + 1] = (float) (sy / (2 * r + 1));
    }
    int m = eps > 0 ? rdp_inplace(f, n, eps) : n;
    double length = 0;
    for (int i = 1; i < m; i++)
        length += hypot(f[2 * i] - f[2 * i - 2], f[2 * i + 1] - f[2 * i - 1]);
    if (length >= minLength) {
        for (int i = 0; i < m * 2; i++) fb_coord(out, f[i]);
        fb_add(out, -1.0f);
    }
    free(f);
}

/*
 * data: skeleton, one byte a pixel, rows of width bytes (the rows follow from the length).
 * smooth: moving-average radius in points; minLength: shorter paths are left out;
 * eps: RDP tolerance in pixels, 0 keeps every point. Coordinates are pixel columns and rows.
 */
JNIEXPORT jfloatArray JNICALL
Java_com_renneria_kenjoycnc_NativeLib_createNativePath(JNIEnv *env, jclass cls, jbyteArray data,
                                                       jint width, jint height, jint smooth,
                                                       jfloat minLength, jfloat eps) {
    jsize len = (*env)->GetArrayLength(env, data);
    int w = width;
    int h = w > 0 ? len / w : 0;
    int n = w * h;
    fbuf out = {0};
    unsigned char *img = (unsigned char *) malloc(n > 0 ? (size_t) n : 1);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    if (!img || !in) {
        free(img);
        if (in) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
        throw_oom(env);
        return NULL;
    }
    for (int i = 0; i < n; i++) img[i] = in[i] != 0;
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);

    ibuf pts = {0}, back = {0};
    /* first the strokes that have a loose end, then whatever is left (closed loops) */
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < n; i++) {
            if (img[i] != 1) continue;
            int x = i % w, y = i / w;
            if (pass == 0 && neighbour_count(img, w, h, x, y) != 1) continue;
            img[i] = 2;
            pts.n = 0;
            ib_add(&pts, x);
            ib_add(&pts, y);
            walk(img, w, h, &pts, 1);
            if (pass == 1) {
                /* started in the middle: walk the other way too and put it in front */
                back.n = 0;
                ib_add(&back, x);
                ib_add(&back, y);
                walk(img, w, h, &back, 0);
                if (back.n > 2) {
                    ibuf joined = {0};
                    for (int j = back.n - 2; j >= 2; j -= 2) {
                        ib_add(&joined, back.v[j]);
                        ib_add(&joined, back.v[j + 1]);
                    }
                    for (int j = 0; j < pts.n; j++) ib_add(&joined, pts.v[j]);
                    free(pts.v);
                    pts = joined;
                }
            }
            if (pts.failed || back.failed) out.failed = 1;
            emit_polyline(&out, pts.v, pts.n / 2, smooth > 0 ? smooth : 0, minLength, eps);
        }
    }
    free(pts.v);
    free(back.v);
    free(img);
    return to_float_array(env, &out);
}

/* ---- squiggle ---- */

/*
 * Horizontal lines spacing pixels apart, one sample every xstep pixels. Darkness is measured
 * between black and white (gray levels); the wave's swing is darkness * ymult * spacing / 20
 * (half the spacing at ymult 10) and its phase grows by darkness * 255 / smooth a sample.
 */
JNIEXPORT jfloatArray JNICALL
Java_com_renneria_kenjoycnc_NativeLib_squiggle(JNIEnv *env, jclass cls, jintArray pixels,
                                               jint width, jint height, jfloat xstep,
                                               jint spacing, jint black, jint white,
                                               jint ymult, jfloat smooth) {
    jsize len = (*env)->GetArrayLength(env, pixels);
    int w = width, h = height;
    if (w <= 0 || h <= 0 || (jlong) w * h > len) return (*env)->NewFloatArray(env, 0);
    if (xstep <= 0) xstep = 1;
    if (spacing <= 0) spacing = 1;
    if (smooth <= 0) smooth = 1;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (!px) return NULL;

    fbuf out = {0};
    fbuf line = {0};
    int half = spacing / 2;
    for (int y0 = half; y0 < h; y0 += spacing) {
        double phase = 0;
        line.n = 0;
        int y1 = y0 - half, y2 = y0 - half + spacing;
        if (y2 > h) y2 = h;
        for (float xf = 0;; xf += xstep) {
            if (xf > w - 1) xf = (float) (w - 1);
            /* mean gray of the cell this sample stands for */
            int x1 = (int) xf, x2 = (int) (xf + xstep);
            if (x2 <= x1) x2 = x1 + 1;
            if (x2 > w) x2 = w;
            long sum = 0, cnt = 0;
            for (int y = y1; y < y2; y++)
                for (int x = x1; x < x2; x++) {
                    sum += gray_of(px[y * w + x]);
                    cnt++;
                }
            double g = cnt ? (double) sum / cnt : 255;
            double dark;
            if (white > black) {
                if (g < black) g = black;
                if (g > white) g = white;
                dark = (white - g) / (double) (white - black);
            } else {
                dark = g < white ? 1 : 0;
            }
            double r = dark * ymult * spacing / 20.0;
            phase += dark * 255.0 / smooth;
            fb_add(&line, xf);
            fb_add(&line, (float) (y0 + sin(phase) * r));
            if (xf >= w - 1) break;
        }
        /* flat stretches (white paper) need only their ends */
        int m = rdp_inplace(line.v, line.n / 2, 0.05);
        for (int i = 0; i < m * 2; i++) fb_coord(&out, line.v[i]);
        fb_add(&out, -1.0f);
        if (line.failed) out.failed = 1;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    free(line.v);
    jfloatArray result = to_float_array(env, &out);
    free(out.v);
    return result;
}

/* ---- outline tracing ---- */

/*
 * Follows the cracks between dark and light pixels with the dark side on the right, so every
 * dark area gives its outer outline and one outline per hole. Where two dark pixels touch only
 * at a corner the walk turns left, which keeps them in one area.
 * Directions: 0 E, 1 S, 2 W, 3 N (image rows grow downwards).
 */
static const int EDX[4] = {1, 0, -1, 0};
static const int EDY[4] = {0, 1, 0, -1};

static int dark_at(const unsigned char *bin, int w, int h, int x, int y) {
    return (x >= 0 && y >= 0 && x < w && y < h) ? bin[y * w + x] : 0;
}

/* visited flag of the crack leaving vertex (x,y) in direction d */
static unsigned char *crack(unsigned char *hv, unsigned char *vv, int w, int x, int y, int d) {
    switch (d) {
        case 0: return &hv[y * w + x];
        case 2: return &hv[y * w + x - 1];
        case 1: return &vv[y * (w + 1) + x];
        default: return &vv[(y - 1) * (w + 1) + x];
    }
}

typedef struct {
    jclass pathCls, curveCls, dpointCls;
    jmethodID pathInit, curveInit, dpointInit;
    jfieldID fCurve, fChild, fCount, fPoints, fTags, fX, fY;
    jint lineTag;
} jtypes;

static int load_types(JNIEnv *env, jtypes *t) {
    t->pathCls = (*env)->FindClass(env, "com/renneria/kenjoycnc/antrace/Objects/path");
    t->curveCls = (*env)->FindClass(env, "com/renneria/kenjoycnc/antrace/Objects/curve");
    t->dpointCls = (*env)->FindClass(env, "com/renneria/kenjoycnc/antrace/Objects/dpoint");
    if (!t->pathCls || !t->curveCls || !t->dpointCls) return 0;
    t->pathInit = (*env)->GetMethodID(env, t->pathCls, "<init>", "()V");
    t->curveInit = (*env)->GetMethodID(env, t->curveCls, "<init>", "()V");
    t->dpointInit = (*env)->GetMethodID(env, t->dpointCls, "<init>", "()V");
    t->fCurve = (*env)->GetFieldID(env, t->pathCls, "curve", "Lcom/renneria/kenjoycnc/antrace/Objects/curve;");
    t->fChild = (*env)->GetFieldID(env, t->pathCls, "childPath", "Lcom/renneria/kenjoycnc/antrace/Objects/path;");
    t->fCount = (*env)->GetFieldID(env, t->curveCls, "segmentCount", "I");
    t->fPoints = (*env)->GetFieldID(env, t->curveCls, "controlPoints", "[[Lcom/renneria/kenjoycnc/antrace/Objects/dpoint;");
    t->fTags = (*env)->GetFieldID(env, t->curveCls, "tags", "[I");
    t->fX = (*env)->GetFieldID(env, t->dpointCls, "x", "D");
    t->fY = (*env)->GetFieldID(env, t->dpointCls, "y", "D");
    jfieldID tag = (*env)->GetStaticFieldID(env, t->curveCls, "cornerTag", "I");
    if (!t->pathInit || !t->curveInit || !t->dpointInit || !t->fCurve || !t->fChild || !t->fCount
        || !t->fPoints || !t->fTags || !t->fX || !t->fY || !tag) return 0;
    /* EdgeProcesser draws segments with this tag as two straight lines: corner, end */
    t->lineTag = (*env)->GetStaticIntField(env, t->curveCls, tag);
    return 1;
}

static jobject new_dpoint(JNIEnv *env, jtypes *t, double x, double y) {
    jobject p = (*env)->NewObject(env, t->dpointCls, t->dpointInit);
    if (p) {
        (*env)->SetDoubleField(env, p, t->fX, x);
        (*env)->SetDoubleField(env, p, t->fY, y);
    }
    return p;
}

/* a path node whose curve is the polygon v (m points): segment j runs corner v[j], then on to
 * the middle of v[j]..v[j+1] */
static jobject new_node(JNIEnv *env, jtypes *t, const float *v, int m) {
    if ((*env)->PushLocalFrame(env, 16) != 0) return NULL;
    jobject curve = (*env)->NewObject(env, t->curveCls, t->curveInit);
    jclass rowCls = (*env)->FindClass(env, "[Lcom/renneria/kenjoycnc/antrace/Objects/dpoint;");
    jobjectArray pts = rowCls ? (*env)->NewObjectArray(env, m, rowCls, NULL) : NULL;
    jintArray tags = (*env)->NewIntArray(env, m);
    jobject node = (*env)->NewObject(env, t->pathCls, t->pathInit);
    if (!curve || !pts || !tags || !node) return (*env)->PopLocalFrame(env, NULL);
    for (int j = 0; j < m; j++) {
        int k = (j + 1) % m;
        jobjectArray row = (*env)->NewObjectArray(env, 3, t->dpointCls, NULL);
        if (!row) return (*env)->PopLocalFrame(env, NULL);
        for (int c = 0; c < 3; c++) {
            jobject p = c < 2 ? new_dpoint(env, t, v[2 * j], v[2 * j + 1])
                              : new_dpoint(env, t, (v[2 * j] + v[2 * k]) / 2.0, (v[2 * j + 1] + v[2 * k + 1]) / 2.0);
            if (!p) return (*env)->PopLocalFrame(env, NULL);
            (*env)->SetObjectArrayElement(env, row, c, p);
            (*env)->DeleteLocalRef(env, p);
        }
        (*env)->SetObjectArrayElement(env, pts, j, row);
        (*env)->DeleteLocalRef(env, row);
        (*env)->SetIntArrayRegion(env, tags, j, 1, &t->lineTag);
    }
    (*env)->SetIntField(env, curve, t->fCount, m);
    (*env)->SetObjectField(env, curve, t->fPoints, pts);
    (*env)->SetObjectField(env, curve, t->fTags, tags);
    (*env)->SetObjectField(env, node, t->fCurve, curve);
    return (*env)->PopLocalFrame(env, node);
}

/*
 * Outlines of the dark areas of bitmap as a chain of antrace paths linked by childPath; the last
 * node has no curve and no child. turdSize: areas of at most this many pixels are left out.
 * tolerance: pixels an outline may be straightened by. Coordinates are pixels with y growing
 * upwards (row 0 is at y = height). Returns null when nothing is dark.
 */
JNIEXPORT jobject JNICALL
Java_com_renneria_kenjoycnc_NativeLib_traceImage(JNIEnv *env, jclass cls, jobject bitmap,
                                                 jint turdSize, jfloat tolerance) {
    int w = 0, h = 0;
    jint *px = read_bitmap(env, bitmap, &w, &h);
    if (!px) return NULL;
    jtypes t;
    if (!load_types(env, &t)) {
        free(px);
        return NULL;
    }
    unsigned char *bin = (unsigned char *) malloc((size_t) w * h);
    unsigned char *hv = (unsigned char *) calloc((size_t) w * (h + 1), 1);
    unsigned char *vv = (unsigned char *) calloc((size_t) (w + 1) * h, 1);
    fbuf mid = {0};
    if (!bin || !hv || !vv) {
        free(px);
        free(bin);
        free(hv);
        free(vv);
        throw_oom(env);
        return NULL;
    }
    for (int i = 0; i < w * h; i++) bin[i] = gray_of(px[i]) < 128;
    free(px);

    jobject head = NULL, tail = NULL;
    for (int sy = 0; sy <= h && !mid.failed; sy++) {
        for (int sx = 0; sx < w; sx++) {
            if (hv[sy * w + sx]) continue;
            int up = dark_at(bin, w, h, sx, sy - 1), down = dark_at(bin, w, h, sx, sy);
            if (up == down) continue;
            /* a horizontal crack starts the walk: east with the dark pixel below, else west */
            int x = down ? sx : sx + 1, y = sy, d = down ? 0 : 2;
            long area2 = 0;
            mid.n = 0;
            while (!*crack(hv, vv, w, x, y, d)) {
                *crack(hv, vv, w, x, y, d) = 1;
                /* the middle of each crack, so stair steps become slopes */
                fb_add(&mid, x + EDX[d] * 0.5f);
                fb_add(&mid, y + EDY[d] * 0.5f);
                area2 += (long) x * EDY[d] - (long) EDX[d] * y;
                x += EDX[d];
                y += EDY[d];
                /* the two pixels ahead, on the left and on the right of the heading */
                int lx, ly, rx, ry;
                switch (d) {
                    case 0: lx = x; ly = y - 1; rx = x; ry = y; break;
                    case 1: lx = x; ly = y; rx = x - 1; ry = y; break;
                    case 2: lx = x - 1; ly = y; rx = x - 1; ry = y - 1; break;
                    default: lx = x - 1; ly = y - 1; rx = x; ry = y - 1; break;
                }
                int al = dark_at(bin, w, h, lx, ly), ar = dark_at(bin, w, h, rx, ry);
                if (al) d = (d + 3) & 3;       /* dark ahead on the left: turn left */
                else if (!ar) d = (d + 1) & 3; /* light ahead on both sides: turn right */
            }
            if (labs(area2) / 2 <= turdSize) continue;
            int n = mid.n / 2;
            /* close the ring, straighten it, drop the repeated start */
            fb_add(&mid, mid.v[0]);
            fb_add(&mid, mid.v[1]);
            if (mid.failed) break;
            int m = rdp_inplace(mid.v, n + 1, tolerance > 0 ? tolerance : 0) - 1;
            if (m < 2) continue;
            for (int i = 0; i < m; i++) mid.v[2 * i + 1] = h - mid.v[2 * i + 1];
            jobject node = new_node(env, &t, mid.v, m);
            if (!node) break;
            if (!head) {
                head = node;
            } else {
                (*env)->SetObjectField(env, tail, t.fChild, node);
                if (tail != head) (*env)->DeleteLocalRef(env, tail);
            }
            tail = node;
        }
        if ((*env)->ExceptionCheck(env)) break;
    }
    if (mid.failed) throw_oom(env);
    if (head && !(*env)->ExceptionCheck(env)) {
        jobject end = (*env)->NewObject(env, t.pathCls, t.pathInit);
        (*env)->SetObjectField(env, tail, t.fChild, end);
    }
    free(mid.v);
    free(bin);
    free(hv);
    free(vv);
    return head;
}
