/*
 * A stand-in for the maker's native core (libincycore.so, an xray-core engine), written for
 * tests and local runs. Only the entry points IncyCore.kt reaches when it loads the core,
 * connects and disconnects in PROXY_ONLY / SYSTEM_PROXY mode and reads traffic stats are here.
 * "xray" serves the config's socks/mixed/http inbounds as a direct proxy (see proxy.c), failing a
 * request when the server of the config's first proxy outbound does not accept a TCP connection;
 * the SSTP, OpenConnect and AmneziaWG tunnels are in tunnel.c.
 * Strings handed back are malloc'ed: the caller releases them with free() (JNA Native.free).
 */
#define _GNU_SOURCE
#include "proxy.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define EXPORT __attribute__((visibility("default")))

static char *assets_path;

/* Called once right after loading; nothing to set up here. */
EXPORT void IncycoreInitMemory(void) {}

EXPORT char *IncycoreVersion(void) { return strdup("0.0.0-standin"); }

EXPORT char *IncycoreXrayVersion(void) { return strdup(STANDIN_XRAY_VERSION); }

/* Geo files are not used by a direct proxy; the path is only kept. */
EXPORT void IncycoreSetAssetsPath(const char *path)
{
    free(assets_path);
    assets_path = path ? strdup(path) : NULL;
}

/* NULL on success, else an error text. */
EXPORT char *IncycoreXrayStart(const char *config)
{
    struct inbound ibs[MAX_INBOUNDS];
    char err[512];
    int n;
    proxy_check_server = 1;
    n = config_inbounds(config, ibs, MAX_INBOUNDS, err, sizeof err);
    if (n < 0 || proxy_start(ibs, n, err, sizeof err)) return strdup(err);
    return NULL;
}

/* NULL on success (also when nothing was running). */
EXPORT char *IncycoreXrayStop(void)
{
    proxy_stop();
    return NULL;
}

EXPORT int IncycoreXrayIsRunning(void) { return proxy_running(); }

/* Cumulative counters since the last start: tx = client to destination, rx = back.
 * "Packets" are the chunks relayed. */
EXPORT void IncycoreGetStats(int64_t *txPackets, int64_t *txBytes, int64_t *rxPackets, int64_t *rxBytes)
{
    struct traffic t;
    proxy_traffic(&t);
    if (txPackets) *txPackets = t.up_chunks;
    if (txBytes) *txBytes = t.up_bytes;
    if (rxPackets) *rxPackets = t.down_chunks;
    if (rxBytes) *rxBytes = t.down_bytes;
}
