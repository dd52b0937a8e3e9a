/*
 * NDIsendAV: the JNI layer under NDIstreaming and NDI_Home. It keeps the one NDI sender of the
 * process and hands it the camera's NV21 preview frames (as NV12) and the microphone's interleaved
 * 16-bit PCM, through the NDI SDK's send API.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "Processing.NDI.Lib.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static NDIlib_send_instance_t sender;
static volatile jboolean video_enabled;
static int video_width, video_height, video_fps_x1000;
static int audio_sample_rate;
static uint8_t *nv12;
static size_t nv12_size;

static void stop_locked(void)
{
    if (sender) {
        NDIlib_send_destroy(sender);
        sender = NULL;
        NDIlib_destroy();
    }
}

JNIEXPORT jboolean JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_ndiInit(JNIEnv *env, jobject self, jstring name)
{
    const char *c_name = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    pthread_mutex_lock(&lock);
    stop_locked();
    if (NDIlib_initialize()) {
        NDIlib_send_create_t create = { .p_ndi_name = c_name };
        sender = NDIlib_send_create(&create);
        if (!sender)
            NDIlib_destroy();
    }
    jboolean ok = sender != NULL;
    pthread_mutex_unlock(&lock);
    if (c_name)
        (*env)->ReleaseStringUTFChars(env, name, c_name);
    return ok;
}

JNIEXPORT void JNICALL
Java_com_norteza_ndicamera_NDI_1Home_NDI_1stopService(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    stop_locked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_initAudioParam(JNIEnv *env, jobject self,
                                                                    jint min_buffer_size, jint sample_rate)
{
    audio_sample_rate = sample_rate;
}

/* The camera reports its frame rates times 1000. */
JNIEXPORT void JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_initVideoParam(JNIEnv *env, jobject self, jint height,
                                                                    jint width, jint preview_fps, jint low_fps)
{
    pthread_mutex_lock(&lock);
    video_width = width;
    video_height = height;
    video_fps_x1000 = preview_fps;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_isVideoEnabled(JNIEnv *env, jclass cls, jboolean enabled)
{
    video_enabled = enabled;
}

/* One NV21 preview frame: NDI takes NV12, so each V,U chroma pair is swapped to U,V. */
JNIEXPORT void JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_streamerVideo(JNIEnv *env, jobject self, jbyteArray yuv)
{
    if (!video_enabled || !yuv)
        return;
    pthread_mutex_lock(&lock);
    size_t luma = (size_t)video_width * (size_t)video_height;
    size_t size = luma * 3 / 2;
    if (sender && size > 0 && (size_t)(*env)->GetArrayLength(env, yuv) >= size) {
        if (nv12_size != size) {
            free(nv12);
            nv12 = malloc(size);
            nv12_size = nv12 ? size : 0;
        }
        if (nv12) {
            (*env)->GetByteArrayRegion(env, yuv, 0, (jsize)size, (jbyte *)nv12);
            for (size_t i = luma; i + 1 < size; i += 2) {
                uint8_t v = nv12[i];
                nv12[i] = nv12[i + 1];
                nv12[i + 1] = v;
            }
            NDIlib_video_frame_v2_t frame = {
                .xres = video_width, .yres = video_height, .FourCC = NDIlib_FourCC_video_type_NV12,
                .frame_rate_N = video_fps_x1000, .frame_rate_D = 1000,
                .p_data = nv12, .line_stride_in_bytes = video_width,
            };
            NDIlib_send_send_video_v2(sender, &frame);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* One buffer of interleaved 16-bit stereo PCM: 4 bytes a sample. */
JNIEXPORT void JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_streamerAudio(JNIEnv *env, jobject self, jbyteArray data)
{
    if (!data)
        return;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    if (!pcm)
        return;
    pthread_mutex_lock(&lock);
    if (sender) {
        NDIlib_audio_frame_interleaved_16s_t frame = {
            .sample_rate = audio_sample_rate, .no_channels = 2, .no_samples = len / 4,
            .p_data = (int16_t *)pcm,
        };
        NDIlib_util_send_send_audio_interleaved_16s(sender, &frame);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
}

JNIEXPORT jint JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_getConnection(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int connections = sender ? NDIlib_send_get_no_connections(sender, 0) : 0;
    pthread_mutex_unlock(&lock);
    return connections;
}

/* 3: on program, 2: on preview, 1: neither, 0: no sender. */
JNIEXPORT jint JNICALL
Java_com_norteza_ndicamera_StreamingNDI_NDIstreaming_tallyState(JNIEnv *env, jclass cls)
{
    NDIlib_tally_t tally = { false, false };
    pthread_mutex_lock(&lock);
    int state = 0;
    if (sender) {
        NDIlib_send_get_tally(sender, &tally, 0);
        state = tally.on_program ? 3 : tally.on_preview ? 2 : 1;
    }
    pthread_mutex_unlock(&lock);
    return state;
}
