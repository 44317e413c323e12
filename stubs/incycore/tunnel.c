/*
 * Part of the stand-in for the maker's native core (libincycore.so), written for tests and local
 * runs: the tunnels the core runs itself, without xray (SSTP, OpenConnect, AmneziaWG), as far as
 * ConnectionHelper.kt reaches them. Nothing here speaks those protocols or makes a TUN device:
 * start reads the server from the settings it is given (SSTP/OpenConnect: the JSON's "server",
 * host:port; AmneziaWG: the .conf's Endpoint) and opens a connection to it, TCP, or UDP for
 * AmneziaWG as WireGuard runs over UDP; stop closes it. No bytes move through it: the counters
 * stay at zero. Strings handed back are malloc'ed: the caller releases them with free().
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))

enum { SSTP, OPENCONNECT, AMNEZIAWG };
static const char *const names[] = { "SSTP", "OpenConnect", "AmneziaWG" };
static int fds[] = { -1, -1, -1 };
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* The string value of "key" in a flat JSON object into out (an escape \x gives x); 0 if found. */
static int json_string(const char *json, const char *key, char *out, size_t outlen)
{
    char pat[64];
    size_t n = 0;
    snprintf(pat, sizeof pat, "\"%s\"", key);
    for (const char *p = json; (p = strstr(p, pat)); ) {
        p += strlen(pat);
        while (isspace((unsigned char)*p)) p++;
        if (*p != ':') continue;
        do p++; while (isspace((unsigned char)*p));
        if (*p++ != '"') return -1;
        for (; *p && *p != '"'; p++) {
            if (*p == '\\' && !*++p) break;
            if (n + 1 < outlen) out[n++] = *p;
        }
        out[n] = 0;
        return *p == '"' ? 0 : -1;
    }
    return -1;
}

/* The value of the first .conf line "key = value" into out; 0 if found. */
static int conf_value(const char *conf, const char *key, char *out, size_t outlen)
{
    size_t klen = strlen(key);
    for (const char *line = conf; line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        while (*line == ' ' || *line == '\t') line++;
        if (strncasecmp(line, key, klen)) continue;
        const char *p = line + klen;
        while (*p == ' ' || *p == '\t') p++;
        if (*p != '=') continue;
        do p++; while (*p == ' ' || *p == '\t');
        int len = (int)strcspn(p, "\r\n");
        while (len > 0 && isspace((unsigned char)p[len - 1])) len--;
        snprintf(out, outlen, "%.*s", len, p);
        return 0;
    }
    return -1;
}

/* Connects tunnel t to server (host:port, [v6]:port); NULL on success, else an error text. */
static char *tunnel_open(int t, const char *server, int socktype)
{
    char buf[300], ps[12], err[512], *host = buf, *colon, *end;
    struct addrinfo hints = { 0 }, *res, *ai;
    int fd = -1, e = 0;
    snprintf(buf, sizeof buf, "%s", server);
    colon = strrchr(buf, ':');
    long port = colon ? strtol(colon + 1, &end, 10) : 0;
    if (!colon || colon == buf || *end || port < 1 || port > 65535) {
        snprintf(err, sizeof err, "%s: invalid server \"%s\" (host:port)", names[t], server);
        return strdup(err);
    }
    *colon = 0;
    if (buf[0] == '[' && colon[-1] == ']') { host = buf + 1; colon[-1] = 0; }
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = socktype;
    snprintf(ps, sizeof ps, "%ld", port);
    int gai = getaddrinfo(host, ps, &hints, &res);
    if (gai) {
        snprintf(err, sizeof err, "%s: failed to resolve %s: %s", names[t], host, gai_strerror(gai));
        return strdup(err);
    }
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        struct timeval tv = { 10, 0 };   /* bounds a TCP connect that gets no answer */
        if ((fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol)) < 0) { e = errno; continue; }
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen)) { e = errno == EINPROGRESS ? ETIMEDOUT : errno; close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    if (fd < 0) {
        snprintf(err, sizeof err, "%s: failed to connect to %s: %s", names[t], server, strerror(e));
        return strdup(err);
    }
    pthread_mutex_lock(&mu);
    int running = fds[t] >= 0;
    if (running) close(fd);
    else fds[t] = fd;
    pthread_mutex_unlock(&mu);
    if (!running) return NULL;
    snprintf(err, sizeof err, "%s is already running", names[t]);
    return strdup(err);
}

/* NULL also when nothing was running. */
static char *tunnel_close(int t)
{
    pthread_mutex_lock(&mu);
    if (fds[t] >= 0) close(fds[t]);
    fds[t] = -1;
    pthread_mutex_unlock(&mu);
    return NULL;
}

static int tunnel_running(int t)
{
    pthread_mutex_lock(&mu);
    int up = fds[t] >= 0;
    pthread_mutex_unlock(&mu);
    return up;
}

/* The bytes moved: none, as nothing is relayed. */
static void tunnel_stats(int64_t *tx, int64_t *rx)
{
    if (tx) *tx = 0;
    if (rx) *rx = 0;
}

static char *settings_start(int t, const char *config)
{
    char server[256], err[512];
    if (!json_string(config, "server", server, sizeof server)) return tunnel_open(t, server, SOCK_STREAM);
    snprintf(err, sizeof err, "%s: the settings name no server", names[t]);
    return strdup(err);
}

/* tunFd -1: the core would make the TUN device itself; the stand-in makes none. */
EXPORT char *IncycoreSSTPStart(int tunFd, const char *config) { (void)tunFd; return settings_start(SSTP, config); }
EXPORT char *IncycoreSSTPStop(void) { return tunnel_close(SSTP); }
EXPORT int IncycoreSSTPIsRunning(void) { return tunnel_running(SSTP); }
EXPORT void IncycoreSSTPGetStats(int64_t *tx, int64_t *rx) { tunnel_stats(tx, rx); }

EXPORT char *IncycoreOpenConnectStart(int tunFd, const char *config) { (void)tunFd; return settings_start(OPENCONNECT, config); }
EXPORT char *IncycoreOpenConnectStop(void) { return tunnel_close(OPENCONNECT); }
EXPORT int IncycoreOpenConnectIsRunning(void) { return tunnel_running(OPENCONNECT); }
EXPORT void IncycoreOpenConnectGetStats(int64_t *tx, int64_t *rx) { tunnel_stats(tx, rx); }

/* config is the .conf text. */
EXPORT char *IncycoreAmneziaWGStart(int tunFd, const char *config)
{
    char endpoint[256];
    (void)tunFd;
    if (!conf_value(config, "Endpoint", endpoint, sizeof endpoint)) return tunnel_open(AMNEZIAWG, endpoint, SOCK_DGRAM);
    return strdup("AmneziaWG: the config has no Endpoint");
}

EXPORT char *IncycoreAmneziaWGStop(void) { return tunnel_close(AMNEZIAWG); }
EXPORT int IncycoreAmneziaWGIsRunning(void) { return tunnel_running(AMNEZIAWG); }

/* port: the local UDP port the tunnel sends from, 0 when none runs. */
EXPORT void IncycoreAmneziaWGGetStats(int64_t *tx, int64_t *rx, int64_t *port)
{
    struct sockaddr_storage sa;
    socklen_t len = sizeof sa;
    tunnel_stats(tx, rx);
    if (!port) return;
    *port = 0;
    pthread_mutex_lock(&mu);
    if (fds[AMNEZIAWG] >= 0 && !getsockname(fds[AMNEZIAWG], (struct sockaddr *)&sa, &len))
        *port = ntohs(sa.ss_family == AF_INET6 ? ((struct sockaddr_in6 *)&sa)->sin6_port : ((struct sockaddr_in *)&sa)->sin_port);
    pthread_mutex_unlock(&mu);
}
