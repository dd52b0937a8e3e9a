/*
 * Stand-in for the NDI SDK, which can't be had here: the header of just the send calls that the
 * JNI layer (src/main/cpp/NDIsendAV.c) makes, with the SDK's names for them and for the types and
 * fields it fills. ndi_stub.c implements them by serving receivers on this machine over TCP.
 */
#ifndef PROCESSING_NDI_LIB_H
#define PROCESSING_NDI_LIB_H

#include <stdbool.h>
#include <stdint.h>

typedef struct NDIlib_send_instance_type *NDIlib_send_instance_t;

typedef struct NDIlib_send_create_t {
    const char *p_ndi_name; /* NULL: the sender's default name */
} NDIlib_send_create_t;

typedef enum NDIlib_FourCC_video_type_e {
    NDIlib_FourCC_video_type_NV12 = 0x3231564E /* 'N' 'V' '1' '2' */
} NDIlib_FourCC_video_type_e;

typedef struct NDIlib_video_frame_v2_t {
    int xres, yres;
    NDIlib_FourCC_video_type_e FourCC;
    int frame_rate_N, frame_rate_D;
    uint8_t *p_data;
    int line_stride_in_bytes; /* 0: xres */
} NDIlib_video_frame_v2_t;

typedef struct NDIlib_audio_frame_interleaved_16s_t {
    int sample_rate;
    int no_channels;
    int no_samples;
    int16_t *p_data;
} NDIlib_audio_frame_interleaved_16s_t;

typedef struct NDIlib_tally_t {
    bool on_program;
    bool on_preview;
} NDIlib_tally_t;

bool NDIlib_initialize(void);
void NDIlib_destroy(void);

NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings);
void NDIlib_send_destroy(NDIlib_send_instance_t p_instance);
void NDIlib_send_send_video_v2(NDIlib_send_instance_t p_instance, const NDIlib_video_frame_v2_t *p_video_data);
void NDIlib_util_send_send_audio_interleaved_16s(NDIlib_send_instance_t p_instance,
                                                 const NDIlib_audio_frame_interleaved_16s_t *p_audio_data);
int NDIlib_send_get_no_connections(NDIlib_send_instance_t p_instance, uint32_t timeout_in_ms);
bool NDIlib_send_get_tally(NDIlib_send_instance_t p_instance, NDIlib_tally_t *p_tally, uint32_t timeout_in_ms);

#endif
