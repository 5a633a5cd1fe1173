/*
 * Stand-in for the vendor's engine library "osnn-lib" (native code that can't be had here), for
 * com.welrarex.middleware.core.OSNN: every native member it declares.
 *
 * A frame's or picture's feature is the grey image inside the crop area, shrunk to a 32x32 grid by
 * area averaging, mean-centred and L2-normalised (1024 floats): pictures of one product give near
 * vectors under cosine distance, different products far ones, and a uniform image a zero vector.
 * The crop is given in 640x480 frame coordinates and scaled to the image's size. Optical flow
 * compares the grid of a frame with the previous one's. The model file is a text file that starts
 * with "OSNN-MODEL <version>"; features need a loaded model. The expiry store keeps the string it is given and decodes nothing.
 */
#include <jni.h>
#include "com_welrarex_middleware_core_OSNN.h"
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <pthread.h>

#define STB_IMAGE_IMPLEMENTATION
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include <stb/stb_image.h>
#include <stb/stb_image_write.h>

#define GRID 32
#define FEATURE_SIZE (GRID * GRID)
#define FRAME_W 640
#define FRAME_H 480
#define MODEL_VERSION 230423
#define STILL_LEVEL 4.0f

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *expire_time;
static int model_loaded;
static int crop_x, crop_y, crop_w = FRAME_W, crop_h = FRAME_H;
static float cache_feature[FEATURE_SIZE];
static int has_cache;
static float last_score;
static unsigned char *last_frame;
static int last_w, last_h;
static float flow_prev[FEATURE_SIZE];
static int has_flow_prev;

/* Area-averaged grid of the grey image inside the crop area, scaled to the image's size. */
static void grey_grid(const unsigned char *grey, int w, int h, float *grid) {
    int x0 = crop_x * w / FRAME_W, y0 = crop_y * h / FRAME_H;
    int cw = crop_w * w / FRAME_W, ch = crop_h * h / FRAME_H;
    if (cw < 1) cw = 1;
    if (ch < 1) ch = 1;
    for (int gy = 0; gy < GRID; gy++) {
        int ya = y0 + gy * ch / GRID, yb = y0 + (gy + 1) * ch / GRID;
        if (yb <= ya) yb = ya + 1;
        for (int gx = 0; gx < GRID; gx++) {
            int xa = x0 + gx * cw / GRID, xb = x0 + (gx + 1) * cw / GRID;
            if (xb <= xa) xb = xa + 1;
            double sum = 0;
            int n = 0;
            for (int y = ya; y < yb && y < h; y++)
                for (int x = xa; x < xb && x < w; x++) {
                    sum += grey[y * w + x];
                    n++;
                }
            grid[gy * GRID + gx] = n ? (float) (sum / n) : 0.0f;
        }
    }
}

/* Mean-centres and L2-normalises the grid in place; returns its standard deviation / 128. */
static float normalise(float *v) {
    double mean = 0, norm = 0;
    for (int i = 0; i < FEATURE_SIZE; i++) mean += v[i];
    mean /= FEATURE_SIZE;
    for (int i = 0; i < FEATURE_SIZE; i++) {
        v[i] -= (float) mean;
        norm += (double) v[i] * v[i];
    }
    norm = sqrt(norm);
    for (int i = 0; i < FEATURE_SIZE; i++) v[i] = norm > 1e-6 ? (float) (v[i] / norm) : 0.0f;
    return (float) (sqrt(norm * norm / FEATURE_SIZE) / 128.0);
}

static void image_feature(const unsigned char *grey, int w, int h, float *out, float *score) {
    grey_grid(grey, w, h, out);
    float s = normalise(out);
    if (score) *score = s;
}

static jbyte *frame_bytes(JNIEnv *env, jbyteArray data, jint min_len) {
    if (data == NULL || (*env)->GetArrayLength(env, data) < min_len) return NULL;
    return (*env)->GetByteArrayElements(env, data, NULL);
}

JNIEXPORT jint JNICALL Java_com_welrarex_middleware_core_OSNN_version(JNIEnv *env, jclass cls) {
    return MODEL_VERSION;
}

JNIEXPORT void JNICALL Java_com_welrarex_middleware_core_OSNN_setExpireTime(JNIEnv *env, jclass cls, jstring expire) {
    pthread_mutex_lock(&lock);
    free(expire_time);
    expire_time = NULL;
    if (expire != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, expire, NULL);
        expire_time = strdup(s);
        (*env)->ReleaseStringUTFChars(env, expire, s);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_welrarex_middleware_core_OSNN_clearExpireTime(JNIEnv *env, jclass cls) {
    Java_com_welrarex_middleware_core_OSNN_setExpireTime(env, cls, NULL);
}

JNIEXPORT jstring JNICALL Java_com_welrarex_middleware_core_OSNN_GetExpireTime(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring result = expire_time ? (*env)->NewStringUTF(env, expire_time) : NULL;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_welrarex_middleware_core_OSNN_init(JNIEnv *env, jobject self, jstring path) {
    if (path == NULL) return 1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 1;
    int version = 0;
    int ok = fscanf(f, "OSNN-MODEL %d", &version) == 1 && version > 0;
    fclose(f);
    pthread_mutex_lock(&lock);
    model_loaded = ok;
    pthread_mutex_unlock(&lock);
    return ok ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_welrarex_middleware_core_OSNN_uninit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    model_loaded = 0;
    has_cache = 0;
    has_flow_prev = 0;
    free(last_frame);
    last_frame = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_welrarex_middleware_core_OSNN_setCropArea(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {
    if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > FRAME_W || y + h > FRAME_H) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    crop_x = x;
    crop_y = y;
    crop_w = w;
    crop_h = h;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_welrarex_middleware_core_OSNN_feature(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height) {
    if (width <= 0 || height <= 0) return 2;
    if (!model_loaded) return 1;
    jbyte *yuv = frame_bytes(env, data, width * height * 3 / 2);
    if (yuv == NULL) return 2;
    pthread_mutex_lock(&lock);
    image_feature((const unsigned char *) yuv, width, height, cache_feature, &last_score);
    has_cache = 1;
    unsigned char *copy = realloc(last_frame, (size_t) width * height * 3 / 2);
    if (copy != NULL) {
        memcpy(copy, yuv, (size_t) width * height * 3 / 2);
        last_frame = copy;
        last_w = width;
        last_h = height;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welrarex_middleware_core_OSNN_test(JNIEnv *env, jobject self, jbyteArray data) {
    Java_com_welrarex_middleware_core_OSNN_feature(env, self, data, FRAME_W, FRAME_H);
}

JNIEXPORT jfloatArray JNICALL Java_com_welrarex_middleware_core_OSNN_cache(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jfloatArray result = NULL;
    if (has_cache) {
        result = (*env)->NewFloatArray(env, FEATURE_SIZE);
        (*env)->SetFloatArrayRegion(env, result, 0, FEATURE_SIZE, cache_feature);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jfloat JNICALL Java_com_welrarex_middleware_core_OSNN_getScores(JNIEnv *env, jobject self) {
    return last_score;
}

JNIEXPORT jint JNICALL Java_com_welrarex_middleware_core_OSNN_getPhotoFeature(JNIEnv *env, jobject self, jstring path, jfloatArray out) {
    if (!model_loaded || path == NULL || out == NULL || (*env)->GetArrayLength(env, out) < FEATURE_SIZE) return 1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int w, h, n;
    unsigned char *grey = stbi_load(p, &w, &h, &n, 1);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (grey == NULL) return 1;
    float feature[FEATURE_SIZE];
    pthread_mutex_lock(&lock);
    image_feature(grey, w, h, feature, NULL);
    pthread_mutex_unlock(&lock);
    stbi_image_free(grey);
    (*env)->SetFloatArrayRegion(env, out, 0, FEATURE_SIZE, feature);
    return 0;
}

/* True when the frame's mean-centred grid differs from the previous frame's by less than
 * STILL_LEVEL grey levels on average: a change of light alone is no movement. */
JNIEXPORT jboolean JNICALL Java_com_welrarex_middleware_core_OSNN_opticalFlow(JNIEnv *env, jobject self, jbyteArray data) {
    jbyte *yuv = frame_bytes(env, data, FRAME_W * FRAME_H);
    if (yuv == NULL) return JNI_FALSE;
    float grid[FEATURE_SIZE];
    pthread_mutex_lock(&lock);
    grey_grid((const unsigned char *) yuv, FRAME_W, FRAME_H, grid);
    double mean = 0;
    for (int i = 0; i < FEATURE_SIZE; i++) mean += grid[i];
    for (int i = 0; i < FEATURE_SIZE; i++) grid[i] -= (float) (mean / FEATURE_SIZE);
    double diff = 0;
    for (int i = 0; i < FEATURE_SIZE; i++) diff += fabsf(grid[i] - flow_prev[i]);
    int still = has_flow_prev && diff / FEATURE_SIZE < STILL_LEVEL;
    memcpy(flow_prev, grid, sizeof grid);
    has_flow_prev = 1;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, yuv, JNI_ABORT);
    return still ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welrarex_middleware_core_OSNN_resetOpticalFlow(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    has_flow_prev = 0;
    pthread_mutex_unlock(&lock);
}

static unsigned char clamp255(int v) {
    return (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
}

/* Writes the last frame as RGB: JPEG for a .jpg/.jpeg path, PNG otherwise. */
JNIEXPORT jboolean JNICALL Java_com_welrarex_middleware_core_OSNN_savePhoto(JNIEnv *env, jobject self, jstring path) {
    if (path == NULL) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (last_frame == NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    int w = last_w, h = last_h;
    unsigned char *rgb = malloc((size_t) w * h * 3);
    if (rgb == NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    for (int y = 0; y < h; y++) {
        const unsigned char *vu = last_frame + w * h + (y / 2) * w;
        for (int x = 0; x < w; x++) {
            int c = last_frame[y * w + x] - 16, v = vu[x & ~1] - 128, u = vu[(x & ~1) + 1] - 128;
            if (c < 0) c = 0;
            unsigned char *px = rgb + ((size_t) y * w + x) * 3;
            px[0] = clamp255((298 * c + 409 * v + 128) >> 8);
            px[1] = clamp255((298 * c - 100 * u - 208 * v + 128) >> 8);
            px[2] = clamp255((298 * c + 516 * u + 128) >> 8);
        }
    }
    pthread_mutex_unlock(&lock);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    size_t len = strlen(p);
    int jpeg = (len > 4 && strcasecmp(p + len - 4, ".jpg") == 0) || (len > 5 && strcasecmp(p + len - 5, ".jpeg") == 0);
    int ok = jpeg ? stbi_write_jpg(p, w, h, 3, rgb, 95) : stbi_write_png(p, w, h, 3, rgb, w * 3);
    (*env)->ReleaseStringUTFChars(env, path, p);
    free(rgb);
    return ok ? JNI_TRUE : JNI_FALSE;
}
