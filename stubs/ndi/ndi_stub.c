/*
 * Stand-in for the NDI SDK, which can't be had here: its send calls, written for this project, serve
 * NDI receivers on this machine over TCP. The sender listens on 127.0.0.1 at the port in NDI_PORT
 * (5960 when unset); every connected receiver counts as a connection. Wire format, a text line then
 * raw bytes:
 *   to a receiver when it connects:  source <name>
 *   each video frame:                video <xres> <yres> NV12 <frame_rate_N>/<frame_rate_D> <nbytes>
 *   each audio frame:                audio <sample_rate> <channels> <samples> <nbytes>
 *   from a receiver:                 tally <on_program 0|1> <on_preview 0|1>
 * A receiver that closes, or that takes longer than the send timeout, is dropped.
 */
#include "Processing.NDI.Lib.h"

#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_RECEIVERS 16
#define SEND_TIMEOUT_MS 1000

struct receiver {
    int fd;              /* -1: free slot */
    bool dropped;        /* shut down by a failed send; the service thread closes it */
    bool on_program, on_preview;
    char line[128];
    size_t line_len;
};

struct NDIlib_send_instance_type {
    char name[256];
    int listen_fd;
    volatile bool stopping;
    pthread_t thread;
    pthread_mutex_t lock; /* the receivers, and one frame at a time on the wire */
    struct receiver receivers[MAX_RECEIVERS];
};

bool NDIlib_initialize(void) { return true; }

void NDIlib_destroy(void) {}

static bool send_all(int fd, const void *data, size_t len)
{
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) {
            if (n < 0 && errno == EINTR)
                continue;
            return false;
        }
        p += n;
        len -= (size_t)n;
    }
    return true;
}

static void close_receiver(struct receiver *r)
{
    close(r->fd);
    r->fd = -1;
}

static void accept_receiver(NDIlib_send_instance_t s)
{
    int fd = accept(s->listen_fd, NULL, NULL);
    if (fd < 0)
        return;
    struct timeval timeout = { SEND_TIMEOUT_MS / 1000, (SEND_TIMEOUT_MS % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    char hello[300];
    int n = snprintf(hello, sizeof hello, "source %s\n", s->name);
    pthread_mutex_lock(&s->lock);
    bool ok = send_all(fd, hello, (size_t)n);
    for (int i = 0; ok && i < MAX_RECEIVERS; i++) {
        if (s->receivers[i].fd < 0) {
            s->receivers[i] = (struct receiver){ .fd = fd };
            fd = -1;
            break;
        }
    }
    pthread_mutex_unlock(&s->lock);
    if (fd >= 0)
        close(fd);
}

/* Reads what a receiver sent; false when it has closed. */
static bool read_receiver(struct receiver *r)
{
    char buf[256];
    ssize_t n = recv(r->fd, buf, sizeof buf, MSG_DONTWAIT);
    if (n == 0 || (n < 0 && errno != EAGAIN && errno != EINTR))
        return false;
    for (ssize_t i = 0; i < n; i++) {
        if (buf[i] != '\n') {
            if (r->line_len < sizeof r->line - 1)
                r->line[r->line_len++] = buf[i];
            continue;
        }
        r->line[r->line_len] = '\0';
        r->line_len = 0;
        int program, preview;
        if (sscanf(r->line, "tally %d %d", &program, &preview) == 2) {
            r->on_program = program != 0;
            r->on_preview = preview != 0;
        }
    }
    return true;
}

static void *serve(void *arg)
{
    NDIlib_send_instance_t s = arg;
    while (!s->stopping) {
        struct pollfd fds[MAX_RECEIVERS + 1] = { { .fd = s->listen_fd, .events = POLLIN } };
        int slot[MAX_RECEIVERS + 1];
        int count = 1;
        pthread_mutex_lock(&s->lock);
        for (int i = 0; i < MAX_RECEIVERS; i++) {
            if (s->receivers[i].fd >= 0) {
                fds[count] = (struct pollfd){ .fd = s->receivers[i].fd, .events = POLLIN };
                slot[count++] = i;
            }
        }
        pthread_mutex_unlock(&s->lock);
        if (poll(fds, (nfds_t)count, 100) <= 0)
            continue;
        if (fds[0].revents & POLLIN)
            accept_receiver(s);
        pthread_mutex_lock(&s->lock);
        for (int i = 1; i < count; i++) {
            struct receiver *r = &s->receivers[slot[i]];
            if (fds[i].revents && (r->dropped || !read_receiver(r)))
                close_receiver(r);
        }
        pthread_mutex_unlock(&s->lock);
    }
    return NULL;
}

NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings)
{
    const char *env = getenv("NDI_PORT");
    int port = env && *env ? atoi(env) : 5960;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return NULL;
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons((uint16_t)port) };
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(fd, MAX_RECEIVERS) < 0) {
        close(fd);
        return NULL;
    }

    NDIlib_send_instance_t s = calloc(1, sizeof *s);
    s->listen_fd = fd;
    if (p_create_settings && p_create_settings->p_ndi_name)
        snprintf(s->name, sizeof s->name, "%s", p_create_settings->p_ndi_name);
    else if (gethostname(s->name, sizeof s->name - 1) != 0)
        snprintf(s->name, sizeof s->name, "NDI sender");
    for (int i = 0; i < MAX_RECEIVERS; i++)
        s->receivers[i].fd = -1;
    pthread_mutex_init(&s->lock, NULL);
    pthread_create(&s->thread, NULL, serve, s);
    return s;
}

void NDIlib_send_destroy(NDIlib_send_instance_t s)
{
    if (!s)
        return;
    s->stopping = true;
    pthread_join(s->thread, NULL);
    close(s->listen_fd);
    for (int i = 0; i < MAX_RECEIVERS; i++)
        if (s->receivers[i].fd >= 0)
            close_receiver(&s->receivers[i]);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

/* Sends a header line and its bytes to every receiver; one that fails is dropped. */
static void send_frame(NDIlib_send_instance_t s, const char *header, const void *data, size_t len)
{
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < MAX_RECEIVERS; i++) {
        struct receiver *r = &s->receivers[i];
        if (r->fd < 0 || r->dropped)
            continue;
        if (!send_all(r->fd, header, strlen(header)) || !send_all(r->fd, data, len)) {
            r->dropped = true;
            shutdown(r->fd, SHUT_RDWR);
        }
    }
    pthread_mutex_unlock(&s->lock);
}

void NDIlib_send_send_video_v2(NDIlib_send_instance_t s, const NDIlib_video_frame_v2_t *f)
{
    if (!s || !f || !f->p_data)
        return;
    int stride = f->line_stride_in_bytes ? f->line_stride_in_bytes : f->xres;
    size_t len = (size_t)stride * (size_t)f->yres * 3 / 2;
    char header[128];
    snprintf(header, sizeof header, "video %d %d NV12 %d/%d %zu\n",
             f->xres, f->yres, f->frame_rate_N, f->frame_rate_D, len);
    send_frame(s, header, f->p_data, len);
}

void NDIlib_util_send_send_audio_interleaved_16s(NDIlib_send_instance_t s, const NDIlib_audio_frame_interleaved_16s_t *f)
{
    if (!s || !f || !f->p_data)
        return;
    size_t len = (size_t)f->no_samples * (size_t)f->no_channels * sizeof(int16_t);
    char header[128];
    snprintf(header, sizeof header, "audio %d %d %d %zu\n", f->sample_rate, f->no_channels, f->no_samples, len);
    send_frame(s, header, f->p_data, len);
}

int NDIlib_send_get_no_connections(NDIlib_send_instance_t s, uint32_t timeout_in_ms)
{
    (void)timeout_in_ms;
    if (!s)
        return 0;
    int count = 0;
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < MAX_RECEIVERS; i++)
        count += s->receivers[i].fd >= 0 && !s->receivers[i].dropped;
    pthread_mutex_unlock(&s->lock);
    return count;
}

bool NDIlib_send_get_tally(NDIlib_send_instance_t s, NDIlib_tally_t *p_tally, uint32_t timeout_in_ms)
{
    (void)timeout_in_ms;
    if (!s || !p_tally)
        return false;
    NDIlib_tally_t tally = { false, false };
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < MAX_RECEIVERS; i++) {
        if (s->receivers[i].fd >= 0 && !s->receivers[i].dropped) {
            tally.on_program |= s->receivers[i].on_program;
            tally.on_preview |= s->receivers[i].on_preview;
        }
    }
    pthread_mutex_unlock(&s->lock);
    *p_tally = tally;
    return true;
}
