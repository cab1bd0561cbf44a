/*
 * Stand-in for the native tunnel SDK "speedup" (a VPN engine and device that can't be had here).
 * It brings up no tunnel: it answers each sup_* call that Speedup makes from its arguments and
 * reports the tunnel events a real engine would, on its own thread.
 *   dial-up   -> event 1, code 0 for a non-empty user and token, else code 1
 *   hang-up   -> event 2, code 0
 *   traffic   -> seconds and this machine's interface bytes (/proc/net/dev) since dial-up
 *   device id -> /etc/machine-id
 * To try pushed events by hand, write lines "event,code[,extra]" to the file named by the
 * SPEEDUP_CONTROL_FILE environment variable; each line is delivered once and the file emptied.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef void (*sup_te_listener)(void *context, int event, int code, const char *extra);
typedef void (*sup_init_callback)(void *context, int code);
typedef void (*sup_logger_hook)(int level, const char *message);

typedef struct {
    int64_t duration;
    int64_t up_bytes;
    int64_t down_bytes;
} sup_traffic_info;

static sup_te_listener te_listener;
static void *te_context;
static sup_logger_hook logger;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int dialed;
static time_t dialup_at;
static int64_t rx_at_dialup, tx_at_dialup;
static char token[512];
static int env;
static int control_started;

static void log_msg(const char *fmt, ...) {
    char buf[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buf, sizeof buf, fmt, args);
    va_end(args);
    if (logger) logger(0, buf);
}

typedef struct {
    int event;
    int code;
    char *extra;
} te_event;

static void *deliver(void *arg) {
    te_event *ev = arg;
    usleep(300 * 1000);
    if (te_listener) te_listener(te_context, ev->event, ev->code, ev->extra);
    free(ev->extra);
    free(ev);
    return NULL;
}

static void report(int event, int code, const char *extra) {
    te_event *ev = malloc(sizeof *ev);
    ev->event = event;
    ev->code = code;
    ev->extra = extra ? strdup(extra) : NULL;
    pthread_t thread;
    pthread_create(&thread, NULL, deliver, ev);
    pthread_detach(thread);
}

static void read_net_bytes(int64_t *rx, int64_t *tx) {
    *rx = *tx = 0;
    FILE *f = fopen("/proc/net/dev", "r");
    if (!f) return;
    char line[512];
    while (fgets(line, sizeof line, f)) {
        char *colon = strchr(line, ':');
        long long r, t, skip;
        if (colon && sscanf(colon + 1, "%lld %lld %lld %lld %lld %lld %lld %lld %lld",
                            &r, &skip, &skip, &skip, &skip, &skip, &skip, &skip, &t) == 9) {
            *rx += r;
            *tx += t;
        }
    }
    fclose(f);
}

static void *watch_control_file(void *arg) {
    const char *path = arg;
    for (;;) {
        usleep(200 * 1000);
        FILE *f = fopen(path, "r");
        if (!f) continue;
        char line[1024];
        int any = 0;
        while (fgets(line, sizeof line, f)) {
            line[strcspn(line, "\r\n")] = 0;
            int event, code, n = 0;
            if (sscanf(line, "%d,%d%n", &event, &code, &n) < 2) continue;
            const char *extra = line[n] == ',' ? line + n + 1 : NULL;
            log_msg("control file event %d code %d", event, code);
            if (te_listener) te_listener(te_context, event, code, extra);
            any = 1;
        }
        fclose(f);
        if (any) fclose(fopen(path, "w"));
    }
    return NULL;
}

int sup_set_logger_hook(sup_logger_hook hook) {
    logger = hook;
    log_msg("speedup stand-in logger hooked");
    return 0;
}

int sup_init(const char *app_id, const char *version, int mode, sup_init_callback callback, void *context) {
    if (!app_id || !*app_id) return 2;
    log_msg("speedup stand-in init app %s version %s mode %d", app_id, version ? version : "", mode);
    if (callback) {
        callback(context, 0);
        return 1;
    }
    return 0;
}

int sup_set_env(int e) {
    env = e;
    return 0;
}

int sup_set_te_listener(sup_te_listener listener, void *context) {
    te_listener = listener;
    te_context = context;
    const char *path = getenv("SPEEDUP_CONTROL_FILE");
    if (path && *path && !control_started) {
        control_started = 1;
        pthread_t thread;
        pthread_create(&thread, NULL, watch_control_file, strdup(path));
        pthread_detach(thread);
    }
    return 0;
}

int sup_dialup(const char *user_id, const char *access_token, const char *app_id, const char *template_id) {
    int ok = user_id && *user_id && access_token && *access_token;
    log_msg("speedup stand-in dialup user %s template %s", user_id ? user_id : "", template_id ? template_id : "");
    pthread_mutex_lock(&lock);
    if (ok) {
        snprintf(token, sizeof token, "%s", access_token);
        dialed = 1;
        dialup_at = time(NULL);
        read_net_bytes(&rx_at_dialup, &tx_at_dialup);
    }
    pthread_mutex_unlock(&lock);
    report(1, ok ? 0 : 1, NULL);
    return 0;
}

int sup_hangup(void) {
    pthread_mutex_lock(&lock);
    dialed = 0;
    pthread_mutex_unlock(&lock);
    report(2, 0, NULL);
    return 0;
}

int sup_update_token(const char *new_token) {
    if (!new_token || !*new_token) return 2;
    pthread_mutex_lock(&lock);
    snprintf(token, sizeof token, "%s", new_token);
    pthread_mutex_unlock(&lock);
    return 0;
}

int sup_get_device_id(char *buffer, int length) {
    if (!buffer || length <= 0) return 2;
    FILE *f = fopen("/etc/machine-id", "r");
    char id[128] = "";
    if (f) {
        if (!fgets(id, sizeof id, f)) id[0] = 0;
        fclose(f);
    }
    id[strcspn(id, "\r\n")] = 0;
    if (!*id) gethostname(id, sizeof id);
    snprintf(buffer, length, "%s", id);
    return 0;
}

int sup_get_server_label(char *buffer, int length) {
    if (!buffer || length <= 0 || !dialed) return 3;
    char host[64] = "";
    gethostname(host, sizeof host);
    snprintf(buffer, length, "%s", host);
    return 0;
}

int sup_get_traffic_info(sup_traffic_info *info) {
    if (!info) return 2;
    pthread_mutex_lock(&lock);
    if (!dialed) {
        pthread_mutex_unlock(&lock);
        memset(info, 0, sizeof *info);
        return 3;
    }
    int64_t rx, tx;
    read_net_bytes(&rx, &tx);
    info->duration = time(NULL) - dialup_at;
    info->up_bytes = tx - tx_at_dialup;
    info->down_bytes = rx - rx_at_dialup;
    pthread_mutex_unlock(&lock);
    return 0;
}

int sup_cleanup(void) {
    pthread_mutex_lock(&lock);
    dialed = 0;
    pthread_mutex_unlock(&lock);
    te_listener = NULL;
    return 0;
}
