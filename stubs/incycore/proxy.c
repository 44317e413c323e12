/*
 * Shared part of two stand-ins written for tests and local runs: the one for the maker's
 * native core (libincycore.so, an xray-core engine) and the one for the xray executable.
 * Nothing here encrypts or tunnels: every socks/mixed/http inbound of the config is served
 * as a DIRECT proxy (SOCKS5 CONNECT, HTTP CONNECT, plain HTTP absolute-URI forwarding).
 */
#define _GNU_SOURCE
#include "proxy.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

void (*proxy_log)(const char *level, const char *fmt, ...) = NULL;
#define LOG(level, ...) do { if (proxy_log) proxy_log(level, __VA_ARGS__); } while (0)

/* ───────────────────────── minimal JSON reader ───────────────────────── */

struct jp { const char *p; const char *start; const char *err; int depth; };
typedef int (*key_fn)(struct jp *j, const char *key, void *ctx);  /* 1 = not mine, skip */
typedef int (*elem_fn)(struct jp *j, void *ctx);

static int jfail(struct jp *j, const char *msg) { if (!j->err) j->err = msg; return -1; }
static void jws(struct jp *j) { while (*j->p == ' ' || *j->p == '\t' || *j->p == '\n' || *j->p == '\r') j->p++; }

static int hexval(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Reads a string; copies it (truncated, non-ASCII escapes as '?') into out when given. */
static int jstring(struct jp *j, char *out, size_t outlen)
{
    size_t n = 0;
    if (*j->p != '"') return jfail(j, "expected a string");
    j->p++;
    for (;;) {
        unsigned char c = (unsigned char)*j->p++;
        if (c == '"') break;
        if (c < 0x20) return jfail(j, "unterminated string");
        if (c == '\\') {
            c = (unsigned char)*j->p++;
            switch (c) {
            case '"': case '\\': case '/': break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'n': c = '\n'; break;
            case 'r': c = '\r'; break;
            case 't': c = '\t'; break;
            case 'u': {
                int v = 0;
                for (int i = 0; i < 4; i++) {
                    int h = hexval(*j->p++);
                    if (h < 0) return jfail(j, "bad \\u escape");
                    v = v * 16 + h;
                }
                c = v < 0x80 ? (unsigned char)v : '?';
                break;
            }
            default: return jfail(j, "bad escape");
            }
        }
        if (out && n + 1 < outlen) out[n++] = (char)c;
    }
    if (out) out[n] = 0;
    return 0;
}

static int jnumber(struct jp *j, double *out)
{
    const char *s = j->p;
    if (*j->p == '-') j->p++;
    if (*j->p < '0' || *j->p > '9') return jfail(j, "bad number");
    while (*j->p >= '0' && *j->p <= '9') j->p++;
    if (*j->p == '.') { j->p++; if (*j->p < '0' || *j->p > '9') return jfail(j, "bad number"); while (*j->p >= '0' && *j->p <= '9') j->p++; }
    if (*j->p == 'e' || *j->p == 'E') {
        j->p++;
        if (*j->p == '+' || *j->p == '-') j->p++;
        if (*j->p < '0' || *j->p > '9') return jfail(j, "bad number");
        while (*j->p >= '0' && *j->p <= '9') j->p++;
    }
    if (out) *out = strtod(s, NULL);
    return 0;
}

static int jvalue(struct jp *j);

static int jobject(struct jp *j, key_fn fn, void *ctx)
{
    char key[64];
    if (*j->p != '{') return jfail(j, "expected an object");
    if (++j->depth > 64) return jfail(j, "nested too deep");
    j->p++; jws(j);
    if (*j->p == '}') { j->p++; j->depth--; return 0; }
    for (;;) {
        jws(j);
        if (jstring(j, key, sizeof key)) return -1;
        jws(j);
        if (*j->p++ != ':') return jfail(j, "expected ':'");
        jws(j);
        int r = fn ? fn(j, key, ctx) : 1;
        if (r < 0 || (r > 0 && jvalue(j))) return -1;
        jws(j);
        if (*j->p == ',') { j->p++; continue; }
        if (*j->p == '}') { j->p++; j->depth--; return 0; }
        return jfail(j, "expected ',' or '}'");
    }
}

static int jarray(struct jp *j, elem_fn fn, void *ctx)
{
    if (*j->p != '[') return jfail(j, "expected an array");
    if (++j->depth > 64) return jfail(j, "nested too deep");
    j->p++; jws(j);
    if (*j->p == ']') { j->p++; j->depth--; return 0; }
    for (;;) {
        jws(j);
        if (fn ? fn(j, ctx) : jvalue(j)) return -1;
        jws(j);
        if (*j->p == ',') { j->p++; continue; }
        if (*j->p == ']') { j->p++; j->depth--; return 0; }
        return jfail(j, "expected ',' or ']'");
    }
}

static int jliteral(struct jp *j, const char *lit)
{
    size_t n = strlen(lit);
    if (strncmp(j->p, lit, n)) return jfail(j, "unexpected character");
    j->p += n;
    return 0;
}

static int jvalue(struct jp *j)
{
    switch (*j->p) {
    case '{': return jobject(j, NULL, NULL);
    case '[': return jarray(j, NULL, NULL);
    case '"': return jstring(j, NULL, 0);
    case 't': return jliteral(j, "true");
    case 'f': return jliteral(j, "false");
    case 'n': return jliteral(j, "null");
    default:
        if (*j->p == '-' || (*j->p >= '0' && *j->p <= '9')) return jnumber(j, NULL);
        return jfail(j, *j->p ? "unexpected character" : "unexpected end of input");
    }
}

/* ──────────── config: inbounds[], server of the first proxy outbound ──────────── */

struct cfg_ctx { struct inbound *out; int max, n; struct inbound *cur; char gateway[64]; int server_seen; };
struct server { char protocol[32], host[256]; int port; };

int proxy_check_server;
static struct server first_server;   /* of the first proxy outbound; host "" = none */

static int split_hostport(char *s, int defport, char **host, int *port);

static int is_ipv4ish(const char *s) { return strchr(s, '.') && !strchr(s, ':'); }

/* A string or an array of strings; the first IPv4 one lands in out. */
static int addr_elem(struct jp *j, void *ctx)
{
    char *out = ctx, tmp[64];
    if (*j->p != '"') return jvalue(j);
    if (jstring(j, tmp, sizeof tmp)) return -1;
    if (!out[0] && is_ipv4ish(tmp)) snprintf(out, 64, "%s", tmp);
    return 0;
}

static int addr_value(struct jp *j, char *out)
{
    return *j->p == '[' ? jarray(j, addr_elem, out) : addr_elem(j, out);
}

static int settings_key(struct jp *j, const char *key, void *vctx)
{
    struct cfg_ctx *c = vctx;
    double d;
    if (!strcmp(key, "name") && *j->p == '"') return jstring(j, c->cur->tun_name, sizeof c->cur->tun_name);
    if (!strcmp(key, "mtu") && *j->p != '"' && *j->p != 'n') {
        if (jnumber(j, &d)) return -1;
        c->cur->tun_mtu = (int)d;
        return 0;
    }
    if (!strcmp(key, "address")) return addr_value(j, c->cur->tun_addr);
    if (!strcmp(key, "gateway")) return addr_value(j, c->gateway);
    return 1;
}

static int inbound_key(struct jp *j, const char *key, void *vctx)
{
    struct cfg_ctx *c = vctx;
    struct inbound *ib = c->cur;
    if (!strcmp(key, "protocol")) return jstring(j, ib->protocol, sizeof ib->protocol);
    if (!strcmp(key, "tag")) return jstring(j, ib->tag, sizeof ib->tag);
    if (!strcmp(key, "listen") && *j->p == '"') return jstring(j, ib->listen, sizeof ib->listen);
    if (!strcmp(key, "settings") && *j->p == '{') return jobject(j, settings_key, c);
    if (!strcmp(key, "port")) {
        double d = 0;
        char tmp[32];
        if (*j->p == '"') {   /* "10808" or a range "1000-1010": the first port is served */
            if (jstring(j, tmp, sizeof tmp)) return -1;
            d = atoi(tmp);
        } else if (*j->p == 'n') {
            return jliteral(j, "null");
        } else if (jnumber(j, &d)) {
            return -1;
        }
        if (d < 0 || d > 65535) return jfail(j, "inbound port out of range");
        ib->port = (int)d;
        return 0;
    }
    return 1;
}

static int inbound_elem(struct jp *j, void *vctx)
{
    struct cfg_ctx *c = vctx;
    if (*j->p != '{') return jfail(j, "an inbound must be an object");
    if (c->n >= c->max) return jfail(j, "too many inbounds");
    c->cur = &c->out[c->n];
    memset(c->cur, 0, sizeof *c->cur);
    c->gateway[0] = 0;
    if (jobject(j, inbound_key, c)) return -1;
    if (!c->cur->listen[0]) strcpy(c->cur->listen, "127.0.0.1");
    if (!c->cur->tun_addr[0]) snprintf(c->cur->tun_addr, sizeof c->cur->tun_addr, "%s", c->gateway);
    c->n++;
    return 0;
}

/* settings of an outbound: address/port, "host:port" endpoint, or the first of vnext/servers/peers */
static int server_key(struct jp *j, const char *key, void *vctx);
static int server_elem(struct jp *j, void *vctx)
{
    struct server *s = vctx;
    return s->host[0] || *j->p != '{' ? jvalue(j) : jobject(j, server_key, s);
}

static int server_key(struct jp *j, const char *key, void *vctx)
{
    struct server *s = vctx;
    double d;
    char ep[300], *h;
    if ((!strcmp(key, "vnext") || !strcmp(key, "servers") || !strcmp(key, "peers")) && *j->p == '[') return jarray(j, server_elem, s);
    if (!strcmp(key, "port") && !s->port && (*j->p == '-' || (*j->p >= '0' && *j->p <= '9'))) {
        if (jnumber(j, &d)) return -1;
        s->port = (int)d;
        return 0;
    }
    if (s->host[0] || *j->p != '"') return 1;
    if (!strcmp(key, "address")) return jstring(j, s->host, sizeof s->host);
    if (strcmp(key, "endpoint")) return 1;
    if (jstring(j, ep, sizeof ep)) return -1;
    if (!split_hostport(ep, 0, &h, &s->port)) snprintf(s->host, sizeof s->host, "%s", h);
    return 0;
}

static int outbound_key(struct jp *j, const char *key, void *vctx)
{
    struct server *s = vctx;
    if (!strcmp(key, "protocol")) return jstring(j, s->protocol, sizeof s->protocol);
    if (!strcmp(key, "settings") && *j->p == '{') return jobject(j, server_key, s);
    return 1;
}

static int outbound_elem(struct jp *j, void *vctx)
{
    struct cfg_ctx *c = vctx;
    struct server s = { "", "", 0 };
    if (c->server_seen || *j->p != '{') return jvalue(j);
    if (jobject(j, outbound_key, &s)) return -1;
    if (strcmp(s.protocol, "freedom") && strcmp(s.protocol, "blackhole") && strcmp(s.protocol, "dns") && strcmp(s.protocol, "loopback")) {
        c->server_seen = 1;
        if (s.host[0] && s.port > 0) first_server = s;
    }
    return 0;
}

static int root_key(struct jp *j, const char *key, void *ctx)
{
    if (*j->p == 'n') return 1;
    if (!strcmp(key, "outbounds")) return jarray(j, outbound_elem, ctx);
    if (strcmp(key, "inbounds")) return 1;
    return jarray(j, inbound_elem, ctx);
}

int config_inbounds(const char *json, struct inbound *out, int max, char *err, size_t errlen)
{
    struct jp j = { json ? json : "", json ? json : "", NULL, 0 };
    struct cfg_ctx c = { out, max, 0, NULL, "", 0 };
    memset(&first_server, 0, sizeof first_server);
    jws(&j);
    if (!*j.p) j.err = "empty config";
    else if (!jobject(&j, root_key, &c)) {
        jws(&j);
        if (*j.p) jfail(&j, "trailing data after the top-level object");
    }
    if (j.err) {
        snprintf(err, errlen, "invalid config: %s at offset %ld", j.err, (long)(j.p - j.start));
        return -1;
    }
    return c.n;
}

int inbound_is_proxy(const struct inbound *ib)
{
    return !strcmp(ib->protocol, "socks") || !strcmp(ib->protocol, "mixed") || !strcmp(ib->protocol, "http");
}

/* ─────────────────────────── proxy runtime ─────────────────────────── */

struct listener { int fd, gen, started; pthread_t th; struct inbound ib; };

static pthread_mutex_t ctl_mu = PTHREAD_MUTEX_INITIALIZER;   /* start/stop */
static pthread_mutex_t act_mu = PTHREAD_MUTEX_INITIALIZER;   /* active connection count */
static pthread_cond_t act_cv = PTHREAD_COND_INITIALIZER;
static int active_conns;
static atomic_int generation;      /* bumped by stop; every loop ends when it changes */
static atomic_int running;
static struct listener lsn[MAX_INBOUNDS];
static int nlsn;
static _Atomic int64_t up_bytes, up_chunks, down_bytes, down_chunks;

struct conn { int cfd, rfd, gen; char peer[80], target[300]; struct inbound ib; };

static int alive(int gen) { return atomic_load(&generation) == gen; }

/* Waits for events on fd in 200 ms slices. 1 ready, 0 timeout or stopping. */
static int wait_fd(int fd, short ev, int gen, int timeout_ms)
{
    for (int waited = 0; alive(gen) && waited < timeout_ms; waited += 200) {
        struct pollfd p = { fd, ev, 0 };
        int r = poll(&p, 1, 200);
        if (r > 0) return 1;
        if (r < 0 && errno != EINTR) return 0;
    }
    return 0;
}

static ssize_t read_some(struct conn *c, int fd, void *buf, size_t n)
{
    for (;;) {
        if (!wait_fd(fd, POLLIN, c->gen, 30000)) return -1;
        ssize_t r = recv(fd, buf, n, 0);
        if (r >= 0) return r;
        if (errno != EAGAIN && errno != EINTR) return -1;
    }
}

static int read_exact(struct conn *c, int fd, void *buf, size_t n)
{
    for (size_t got = 0; got < n;) {
        ssize_t r = read_some(c, fd, (char *)buf + got, n - got);
        if (r <= 0) return -1;
        got += (size_t)r;
    }
    return 0;
}

static int write_all(struct conn *c, int fd, const void *buf, size_t n)
{
    for (size_t done = 0; done < n;) {
        ssize_t r = send(fd, (const char *)buf + done, n - done, MSG_NOSIGNAL);
        if (r > 0) { done += (size_t)r; continue; }
        if (r < 0 && errno != EAGAIN && errno != EINTR) return -1;
        if (!wait_fd(fd, POLLOUT, c->gen, 300000)) return -1;
    }
    return 0;
}

static int send_up(struct conn *c, const void *buf, size_t n)
{
    if (!n) return 0;
    if (write_all(c, c->rfd, buf, n)) return -1;
    atomic_fetch_add(&up_bytes, (int64_t)n);
    atomic_fetch_add(&up_chunks, 1);
    return 0;
}

/* Connects to host:port (non-blocking) into *out. Returns 0 or a SOCKS5 reply code. */
static int connect_to(struct conn *c, const char *host, int port, int timeout_ms, int *out)
{
    struct addrinfo hints = { 0 }, *res, *ai;
    char ps[12];
    int code = 4;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ps, sizeof ps, "%d", port);
    if (getaddrinfo(host, ps, &hints, &res)) return 4;
    for (ai = res; ai && alive(c->gen); ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) continue;
        int e = connect(fd, ai->ai_addr, ai->ai_addrlen) ? errno : 0;
        if (e == EINPROGRESS) {
            socklen_t len = sizeof e;
            e = ETIMEDOUT;
            if (wait_fd(fd, POLLOUT, c->gen, timeout_ms)) getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &len);
        }
        if (!e) { *out = fd; freeaddrinfo(res); return 0; }
        close(fd);
        code = e == ECONNREFUSED ? 5 : e == ENETUNREACH ? 3 : e == EHOSTUNREACH || e == ETIMEDOUT ? 4 : 1;
    }
    freeaddrinfo(res);
    return code;
}

/* Connects to the target (10 s); with proxy_check_server, first to the outbound's server (3 s). */
static int dial(struct conn *c, const char *host, int port)
{
    int fd, code;
    snprintf(c->target, sizeof c->target, strchr(host, ':') ? "[%s]:%d" : "%s:%d", host, port);
    if (proxy_check_server && first_server.host[0]) {
        if ((code = connect_to(c, first_server.host, first_server.port, 3000, &fd))) {
            LOG("Warning", "%s server %s:%d is not reachable (socks code %d)", first_server.protocol, first_server.host, first_server.port, code);
            return code;
        }
        close(fd);
    }
    return connect_to(c, host, port, 10000, &c->rfd);
}

static void relay(struct conn *c)
{
    char buf[16384];
    int open_c = 1, open_r = 1, idle = 0;
    LOG("Info", "from %s accepted tcp:%s [%s -> direct]", c->peer, c->target, c->ib.tag[0] ? c->ib.tag : c->ib.protocol);
    while ((open_c || open_r) && alive(c->gen) && idle < 300000) {
        struct pollfd p[2] = { { open_c ? c->cfd : -1, POLLIN, 0 }, { open_r ? c->rfd : -1, POLLIN, 0 } };
        int r = poll(p, 2, 200);
        if (r < 0 && errno != EINTR) return;
        if (r <= 0) { idle += 200; continue; }
        idle = 0;
        for (int i = 0; i < 2; i++) {
            if (!p[i].revents) continue;
            int from = i ? c->rfd : c->cfd, to = i ? c->cfd : c->rfd;
            ssize_t n = recv(from, buf, sizeof buf, 0);
            if (n < 0 && (errno == EAGAIN || errno == EINTR)) continue;
            if (n < 0) return;
            if (n == 0) {                     /* half-close: pass the FIN on */
                shutdown(to, SHUT_WR);
                if (i) open_r = 0; else open_c = 0;
                continue;
            }
            if (write_all(c, to, buf, (size_t)n)) return;
            atomic_fetch_add(i ? &down_bytes : &up_bytes, (int64_t)n);
            atomic_fetch_add(i ? &down_chunks : &up_chunks, 1);
        }
    }
}

static void serve_socks(struct conn *c)
{
    unsigned char b[512], reply[22] = { 5, 0, 0, 1 };
    char host[256];
    if (read_exact(c, c->cfd, b, 2) || b[0] != 5 || read_exact(c, c->cfd, b + 2, b[1])) return;
    unsigned char method = 0xFF;
    for (int i = 0; i < b[1]; i++)
        if (b[2 + i] == 0 || (b[2 + i] == 2 && method == 0xFF)) method = b[2 + i];
    unsigned char sel[2] = { 5, method };
    if (write_all(c, c->cfd, sel, 2) || method == 0xFF) return;
    if (method == 2) {   /* username/password: any account is accepted */
        if (read_exact(c, c->cfd, b, 2) || read_exact(c, c->cfd, b, b[1]) ||
            read_exact(c, c->cfd, b, 1) || read_exact(c, c->cfd, b + 1, b[0])) return;
        unsigned char ok[2] = { 1, 0 };
        if (write_all(c, c->cfd, ok, 2)) return;
    }
    if (read_exact(c, c->cfd, b, 4)) return;
    int cmd = b[1], atyp = b[3];
    if (atyp == 1) {
        if (read_exact(c, c->cfd, b, 4)) return;
        inet_ntop(AF_INET, b, host, sizeof host);
    } else if (atyp == 4) {
        if (read_exact(c, c->cfd, b, 16)) return;
        inet_ntop(AF_INET6, b, host, sizeof host);
    } else if (atyp == 3) {
        if (read_exact(c, c->cfd, b, 1) || read_exact(c, c->cfd, host, b[0])) return;
        host[b[0]] = 0;
    } else {
        reply[1] = 8;
        write_all(c, c->cfd, reply, 10);
        return;
    }
    if (read_exact(c, c->cfd, b, 2)) return;
    int port = b[0] << 8 | b[1];
    if (cmd != 1) {      /* only CONNECT; UDP ASSOCIATE and BIND are refused */
        reply[1] = 7;
        write_all(c, c->cfd, reply, 10);
        return;
    }
    int code = dial(c, host, port);
    struct sockaddr_storage ss;
    socklen_t sl = sizeof ss;
    size_t rlen = 10;
    if (code) {
        LOG("Info", "from %s rejected tcp:%s: dial failed (socks code %d)", c->peer, c->target, code);
        reply[1] = (unsigned char)code;
    } else if (!getsockname(c->rfd, (struct sockaddr *)&ss, &sl)) {
        if (ss.ss_family == AF_INET6) {
            struct sockaddr_in6 *a = (struct sockaddr_in6 *)&ss;
            reply[3] = 4; memcpy(reply + 4, &a->sin6_addr, 16); memcpy(reply + 20, &a->sin6_port, 2); rlen = 22;
        } else {
            struct sockaddr_in *a = (struct sockaddr_in *)&ss;
            memcpy(reply + 4, &a->sin_addr, 4); memcpy(reply + 8, &a->sin_port, 2);
        }
    }
    if (write_all(c, c->cfd, reply, rlen) || code) return;
    relay(c);
}

/* Splits "host:port" / "[v6]:port" in place. */
static int split_hostport(char *s, int defport, char **host, int *port)
{
    char *colon;
    *port = defport;
    if (*s == '[') {
        char *e = strchr(s, ']');
        if (!e) return -1;
        *e = 0; *host = s + 1; colon = e[1] == ':' ? e + 1 : NULL;
    } else {
        *host = s; colon = strrchr(s, ':');
        if (colon) *colon = 0;
    }
    if (colon) *port = atoi(colon + 1);
    return **host && *port > 0 && *port < 65536 ? 0 : -1;
}

static void http_error(struct conn *c, const char *status)
{
    char msg[128];
    int n = snprintf(msg, sizeof msg, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
    write_all(c, c->cfd, msg, (size_t)n);
}

static void serve_http(struct conn *c)
{
    char buf[16384 + 1], *end = NULL;
    size_t len = 0;
    while (!end) {
        if (len >= sizeof buf - 1) { http_error(c, "431 Request Header Fields Too Large"); return; }
        ssize_t r = read_some(c, c->cfd, buf + len, sizeof buf - 1 - len);
        if (r <= 0) return;
        len += (size_t)r;
        buf[len] = 0;
        end = strstr(buf, "\r\n\r\n");
    }
    char *body = end + 4, *line_end = strstr(buf, "\r\n");
    size_t body_len = len - (size_t)(body - buf);
    *line_end = 0;
    char *method = buf, *uri = strchr(method, ' '), *version;
    if (!uri) { http_error(c, "400 Bad Request"); return; }
    *uri++ = 0;
    version = strchr(uri, ' ');
    if (!version) { http_error(c, "400 Bad Request"); return; }
    *version++ = 0;

    char *host, *path = "/";
    int port;
    if (!strcasecmp(method, "CONNECT")) {
        if (split_hostport(uri, 443, &host, &port)) { http_error(c, "400 Bad Request"); return; }
        if (dial(c, host, port)) { http_error(c, "502 Bad Gateway"); return; }
        static const char ok[] = "HTTP/1.1 200 Connection established\r\n\r\n";
        if (write_all(c, c->cfd, ok, sizeof ok - 1) || send_up(c, body, body_len)) return;
        relay(c);
        return;
    }
    if (strncasecmp(uri, "http://", 7)) { http_error(c, "400 Bad Request"); return; }
    char authority[300];
    size_t alen = strcspn(uri + 7, "/?#");
    snprintf(authority, sizeof authority, "%.*s", (int)alen, uri + 7);
    if (uri[7 + alen] == '/') path = uri + 7 + alen;
    else if (uri[7 + alen] == '?') { path = uri + 6 + alen; *path = '/'; }   /* "/?query" */
    char hostbuf[300];
    snprintf(hostbuf, sizeof hostbuf, "%s", authority);
    if (split_hostport(hostbuf, 80, &host, &port)) { http_error(c, "400 Bad Request"); return; }
    if (dial(c, host, port)) { http_error(c, "502 Bad Gateway"); return; }

    /* Origin-form request line, hop-by-hop proxy headers dropped, one request per connection. */
    char out[sizeof buf + 512];
    size_t o = (size_t)snprintf(out, sizeof out, "%s %s %s\r\n", method, path, version);
    int has_host = 0;
    for (char *h = line_end + 2; h < end + 2;) {
        char *e = strstr(h, "\r\n");
        size_t hl = (size_t)(e - h);
        if (!strncasecmp(h, "Host:", 5)) has_host = 1;
        if (strncasecmp(h, "Proxy-Connection:", 17) && strncasecmp(h, "Proxy-Authorization:", 20) &&
            strncasecmp(h, "Connection:", 11) && strncasecmp(h, "Keep-Alive:", 11)) {
            memcpy(out + o, h, hl + 2);
            o += hl + 2;
        }
        h = e + 2;
    }
    if (!has_host) o += (size_t)snprintf(out + o, sizeof out - o, "Host: %s\r\n", authority);
    o += (size_t)snprintf(out + o, sizeof out - o, "Connection: close\r\n\r\n");
    if (send_up(c, out, o) || send_up(c, body, body_len)) return;
    relay(c);
}

static void *conn_main(void *arg)
{
    struct conn *c = arg;
    if (!strcmp(c->ib.protocol, "http")) {
        serve_http(c);
    } else if (!strcmp(c->ib.protocol, "socks")) {
        serve_socks(c);
    } else if (wait_fd(c->cfd, POLLIN, c->gen, 30000)) {   /* mixed: SOCKS5 starts with 5 */
        unsigned char first;
        if (recv(c->cfd, &first, 1, MSG_PEEK) == 1) {
            if (first == 5) serve_socks(c); else serve_http(c);
        }
    }
    close(c->cfd);
    if (c->rfd >= 0) close(c->rfd);
    free(c);
    pthread_mutex_lock(&act_mu);
    if (--active_conns == 0) pthread_cond_broadcast(&act_cv);
    pthread_mutex_unlock(&act_mu);
    return NULL;
}

static void *accept_main(void *arg)
{
    struct listener *l = arg;
    int gen = l->gen;
    while (alive(gen)) {
        struct pollfd p = { l->fd, POLLIN, 0 };
        if (poll(&p, 1, 200) <= 0) continue;
        struct sockaddr_storage ss;
        socklen_t sl = sizeof ss;
        int fd = accept4(l->fd, (struct sockaddr *)&ss, &sl, SOCK_NONBLOCK | SOCK_CLOEXEC);
        if (fd < 0) continue;
        struct conn *c = calloc(1, sizeof *c);
        if (!c) { close(fd); continue; }
        c->cfd = fd; c->rfd = -1; c->gen = gen; c->ib = l->ib;
        char a[INET6_ADDRSTRLEN] = "?";
        int pport = 0;
        if (ss.ss_family == AF_INET6) {
            inet_ntop(AF_INET6, &((struct sockaddr_in6 *)&ss)->sin6_addr, a, sizeof a);
            pport = ntohs(((struct sockaddr_in6 *)&ss)->sin6_port);
        } else if (ss.ss_family == AF_INET) {
            inet_ntop(AF_INET, &((struct sockaddr_in *)&ss)->sin_addr, a, sizeof a);
            pport = ntohs(((struct sockaddr_in *)&ss)->sin_port);
        }
        snprintf(c->peer, sizeof c->peer, "%s:%d", a, pport);
        pthread_attr_t at;
        pthread_t th;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        pthread_mutex_lock(&act_mu);
        active_conns++;
        pthread_mutex_unlock(&act_mu);
        if (pthread_create(&th, &at, conn_main, c)) {
            pthread_mutex_lock(&act_mu);
            active_conns--;
            pthread_mutex_unlock(&act_mu);
            close(fd);
            free(c);
        }
        pthread_attr_destroy(&at);
    }
    return NULL;
}

static int open_listener(const struct inbound *ib, char *err, size_t errlen)
{
    struct addrinfo hints = { 0 }, *res = NULL;
    char ps[12];
    const char *fmt = strchr(ib->listen, ':') ? "failed to listen on [%s]:%d: %s" : "failed to listen on %s:%d: %s";
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE | AI_NUMERICSERV;
    snprintf(ps, sizeof ps, "%d", ib->port);
    int gai = getaddrinfo(ib->listen, ps, &hints, &res);
    if (gai) { snprintf(err, errlen, fmt, ib->listen, ib->port, gai_strerror(gai)); return -1; }
    int one = 1, fd = socket(res->ai_family, res->ai_socktype | SOCK_CLOEXEC, res->ai_protocol);
    if (fd >= 0) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, res->ai_addr, res->ai_addrlen) || listen(fd, 128)) {
        snprintf(err, errlen, fmt, ib->listen, ib->port, strerror(errno));
        if (fd >= 0) close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

int proxy_start(const struct inbound *ibs, int n, char *err, size_t errlen)
{
    pthread_mutex_lock(&ctl_mu);
    if (atomic_load(&running)) {
        snprintf(err, errlen, "xray is already running");
        pthread_mutex_unlock(&ctl_mu);
        return -1;
    }
    nlsn = 0;
    for (int i = 0; i < n; i++) {
        if (!inbound_is_proxy(&ibs[i])) continue;
        if (ibs[i].port <= 0) { LOG("Warning", "inbound %s (%s) has no port, not served", ibs[i].tag, ibs[i].protocol); continue; }
        int fd = open_listener(&ibs[i], err, errlen);
        if (fd < 0) {
            while (nlsn > 0) close(lsn[--nlsn].fd);
            pthread_mutex_unlock(&ctl_mu);
            return -1;
        }
        lsn[nlsn].fd = fd;
        lsn[nlsn].ib = ibs[i];
        nlsn++;
    }
    atomic_store(&up_bytes, 0); atomic_store(&up_chunks, 0);
    atomic_store(&down_bytes, 0); atomic_store(&down_chunks, 0);
    for (int i = 0; i < nlsn; i++) {
        lsn[i].gen = atomic_load(&generation);
        lsn[i].started = !pthread_create(&lsn[i].th, NULL, accept_main, &lsn[i]);
        LOG("Info", strchr(lsn[i].ib.listen, ':') ? "%s inbound %s listening TCP on [%s]:%d" : "%s inbound %s listening TCP on %s:%d",
            lsn[i].ib.protocol, lsn[i].ib.tag, lsn[i].ib.listen, lsn[i].ib.port);
    }
    atomic_store(&running, 1);
    pthread_mutex_unlock(&ctl_mu);
    return 0;
}

void proxy_stop(void)
{
    pthread_mutex_lock(&ctl_mu);
    if (atomic_load(&running)) {
        atomic_fetch_add(&generation, 1);
        for (int i = 0; i < nlsn; i++) {
            if (lsn[i].started) pthread_join(lsn[i].th, NULL);
            close(lsn[i].fd);
        }
        nlsn = 0;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += 3;   /* a dial stuck in DNS may outlive this; it then exits on its own */
        pthread_mutex_lock(&act_mu);
        while (active_conns > 0 && pthread_cond_timedwait(&act_cv, &act_mu, &until) == 0) {}
        pthread_mutex_unlock(&act_mu);
        atomic_store(&running, 0);
    }
    pthread_mutex_unlock(&ctl_mu);
}

int proxy_running(void) { return atomic_load(&running); }

void proxy_traffic(struct traffic *t)
{
    t->up_bytes = atomic_load(&up_bytes);
    t->up_chunks = atomic_load(&up_chunks);
    t->down_bytes = atomic_load(&down_bytes);
    t->down_chunks = atomic_load(&down_chunks);
}
