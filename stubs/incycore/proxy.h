/*
 * Shared part of two stand-ins written for tests and local runs: the one for the maker's
 * native core (libincycore.so, an xray-core engine) and the one for the xray executable.
 * It reads the inbounds of an xray JSON config and serves each socks/mixed/http inbound as a
 * direct proxy (SOCKS5 CONNECT, HTTP CONNECT, plain HTTP forwarding), counting bytes.
 */
#ifndef INCY_STANDIN_PROXY_H
#define INCY_STANDIN_PROXY_H

#include <stddef.h>
#include <stdint.h>

#define STANDIN_XRAY_VERSION "25.1.30"
#define MAX_INBOUNDS 32

struct inbound {
    char protocol[32];
    char tag[64];
    char listen[64];      /* default 127.0.0.1 */
    int port;             /* 0 = not given */
    /* tun settings (only read for protocol "tun") */
    char tun_name[16];    /* IFNAMSIZ */
    int tun_mtu;
    char tun_addr[64];    /* first IPv4 address of settings.address or settings.gateway */
};

struct traffic {
    int64_t up_bytes, up_chunks, down_bytes, down_chunks;
};

/* When set, each request first needs a TCP connection to the server of the config's first
 * proxy outbound (read by config_inbounds); else it fails as that server's core would. */
extern int proxy_check_server;

/* Log sink; NULL (the default) keeps the proxy silent. */
extern void (*proxy_log)(const char *level, const char *fmt, ...);

/* Parses the config's inbounds. Returns the count, or -1 with a message in err. */
int config_inbounds(const char *json, struct inbound *out, int max, char *err, size_t errlen);

/* Returns 1 for socks/mixed/http. */
int inbound_is_proxy(const struct inbound *ib);

/* Listens on every proxy inbound and starts serving. 0 on success; -1 with err set
 * (then nothing is left listening). Counters are reset. */
int proxy_start(const struct inbound *ibs, int n, char *err, size_t errlen);

/* Closes listeners and connections; waits a few seconds at most for connection threads. */
void proxy_stop(void);

int proxy_running(void);
void proxy_traffic(struct traffic *t);

#endif
