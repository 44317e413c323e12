/*
 * A stand-in for the xray executable, written for tests and local runs:
 *   xray run -config <file>   (also -c, --config, -config=<file>, "stdin:", -test)
 *   xray version | -version
 * It serves the config's socks/mixed/http inbounds as a direct proxy (shared with the
 * stand-in for the native core, ../incycore/proxy.c), checking first for each request that
 * the server of its first proxy outbound (vnext/servers/address/peers endpoint) accepts a TCP
 * connection and failing the request when not, creates the TUN device of a "tun"
 * inbound (settings.name, optional settings.mtu and IPv4 settings.address/gateway), reads and
 * discards its packets, and runs in the foreground until SIGTERM/SIGINT.
 */
#define _GNU_SOURCE
#include "proxy.h"

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <linux/if_tun.h>
#include <net/if.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

struct tun { int fd; pthread_t th; char name[IFNAMSIZ]; };

static volatile int tun_stop;

static void log_stdout(const char *level, const char *fmt, ...)
{
    struct timeval tv;
    struct tm tm;
    char ts[32];
    va_list ap;
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(ts, sizeof ts, "%Y/%m/%d %H:%M:%S", &tm);
    flockfile(stdout);
    printf("%s.%06ld [%s] ", ts, (long)tv.tv_usec, level);
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    putchar('\n');
    funlockfile(stdout);
}

static void print_version(void)
{
    printf("Xray %s (stand-in for tests and local runs) C linux\n", STANDIN_XRAY_VERSION);
}

static char *read_all(FILE *f)
{
    size_t cap = 65536, len = 0;
    char *buf = malloc(cap);
    for (size_t n; buf && (n = fread(buf + len, 1, cap - len - 1, f)) > 0;) {
        len += n;
        if (cap - len < 2) {
            char *nb = realloc(buf, cap *= 2);
            if (!nb) { free(buf); return NULL; }
            buf = nb;
        }
    }
    if (buf) buf[len] = 0;
    return buf;
}

static char *load_config(const char *path, char *err, size_t errlen)
{
    if (!strcmp(path, "stdin:")) return read_all(stdin);
    FILE *f = fopen(path, "r");
    if (!f) { snprintf(err, errlen, "failed to read config file %s: %s", path, strerror(errno)); return NULL; }
    char *s = read_all(f);
    fclose(f);
    if (!s) snprintf(err, errlen, "failed to read config file %s", path);
    return s;
}

static int set_ipv4(int s, struct ifreq *ifr, unsigned long req, in_addr_t a)
{
    struct sockaddr_in *sin = (struct sockaddr_in *)&ifr->ifr_addr;
    memset(sin, 0, sizeof *sin);
    sin->sin_family = AF_INET;
    sin->sin_addr.s_addr = a;
    return ioctl(s, req, ifr);
}

/* Creates and brings up the TUN device of a tun inbound. */
static int tun_open(const struct inbound *ib, struct tun *t, char *err, size_t errlen)
{
    struct ifreq ifr;
    const char *step = "open /dev/net/tun";
    int s = -1;
    snprintf(t->name, sizeof t->name, "%s", ib->tun_name[0] ? ib->tun_name : "xray0");
    t->fd = open("/dev/net/tun", O_RDWR | O_CLOEXEC);
    if (t->fd < 0) goto fail;
    memset(&ifr, 0, sizeof ifr);
    ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
    memcpy(ifr.ifr_name, t->name, sizeof ifr.ifr_name);
    step = "TUNSETIFF";
    if (ioctl(t->fd, TUNSETIFF, &ifr)) goto fail;
    step = "socket";
    if ((s = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0)) < 0) goto fail;
    if (ib->tun_mtu > 0) {
        ifr.ifr_mtu = ib->tun_mtu;
        step = "set MTU";
        if (ioctl(s, SIOCSIFMTU, &ifr)) goto fail;
    }
    if (ib->tun_addr[0]) {
        char a[64];
        int prefix = 32;
        struct in_addr ia;
        snprintf(a, sizeof a, "%s", ib->tun_addr);
        char *slash = strchr(a, '/');
        if (slash) { *slash = 0; prefix = atoi(slash + 1); }
        step = "parse address";
        errno = EINVAL;
        if (inet_pton(AF_INET, a, &ia) != 1 || prefix < 0 || prefix > 32) goto fail;
        step = "set address";
        if (set_ipv4(s, &ifr, SIOCSIFADDR, ia.s_addr)) goto fail;
        step = "set netmask";
        if (set_ipv4(s, &ifr, SIOCSIFNETMASK, htonl(prefix ? 0xFFFFFFFFu << (32 - prefix) : 0))) goto fail;
    }
    step = "bring up";
    if (ioctl(s, SIOCGIFFLAGS, &ifr)) goto fail;
    ifr.ifr_flags |= IFF_UP | IFF_RUNNING;
    if (ioctl(s, SIOCSIFFLAGS, &ifr)) goto fail;
    close(s);
    return 0;
fail:
    snprintf(err, errlen, "failed to create TUN device %s (%s): %s", t->name, step, strerror(errno));
    if (s >= 0) close(s);
    if (t->fd >= 0) close(t->fd);
    t->fd = -1;
    return -1;
}

/* Packets sent into the device are read and dropped: nothing is forwarded. */
static void *tun_reader(void *arg)
{
    struct tun *t = arg;
    char buf[65536];
    while (!tun_stop) {
        struct pollfd p = { t->fd, POLLIN, 0 };
        if (poll(&p, 1, 200) > 0 && read(t->fd, buf, sizeof buf) < 0 && errno != EAGAIN && errno != EINTR) break;
    }
    return NULL;
}

static int usage(void)
{
    fprintf(stderr, "usage: xray run [-config <file>] [-test] | xray version\n");
    return 1;
}

int main(int argc, char **argv)
{
    const char *config = NULL;
    int test_only = 0, i = 1;
    char err[512];

    setvbuf(stdout, NULL, _IOLBF, 0);
    if (argc > 1 && (!strcmp(argv[1], "version") || !strcmp(argv[1], "-version") || !strcmp(argv[1], "--version"))) {
        print_version();
        return 0;
    }
    if (argc > 1 && !strcmp(argv[1], "run")) i = 2;
    else if (argc > 1 && argv[1][0] != '-') return usage();
    for (; i < argc; i++) {
        char flag[32];
        const char *a = argv[i] + (argv[i][0] == '-' && argv[i][1] == '-');   /* --x == -x */
        const char *eq = strchr(a, '='), *v = eq ? eq + 1 : (i + 1 < argc ? argv[i + 1] : NULL);
        snprintf(flag, sizeof flag, "%.*s", eq ? (int)(eq - a) : (int)strlen(a), a);
        int takes_value = !strcmp(flag, "-config") || !strcmp(flag, "-c") || !strcmp(flag, "-format") || !strcmp(flag, "-confdir");
        if (takes_value && !v) return usage();
        if (takes_value && !eq) i++;
        if (!strcmp(flag, "-config") || !strcmp(flag, "-c")) {
            if (!config) config = v;
            else printf("only the first config is read, ignoring %s\n", v);
        } else if (!strcmp(flag, "-test")) {
            test_only = 1;
        } else if (!strcmp(flag, "-version")) {
            print_version();
            return 0;
        } else if (!takes_value) {   /* -format and -confdir are accepted and ignored */
            fprintf(stderr, "unknown flag %s\n", argv[i]);
            return usage();
        }
    }
    if (!config) config = "config.json";

    print_version();
    char *json = load_config(config, err, sizeof err);
    struct inbound ibs[MAX_INBOUNDS];
    int n = json ? config_inbounds(json, ibs, MAX_INBOUNDS, err, sizeof err) : -1;
    free(json);
    if (n < 0) {
        printf("Failed to start: main: failed to load config files: [%s] > %s\n", config, err);
        return 23;
    }
    if (test_only) {
        printf("Configuration OK.\n");
        return 0;
    }

    /* Signals are taken by sigwait below; every thread inherits the mask. */
    sigset_t set;
    sigemptyset(&set);
    sigaddset(&set, SIGINT);
    sigaddset(&set, SIGTERM);
    sigaddset(&set, SIGHUP);
    pthread_sigmask(SIG_BLOCK, &set, NULL);
    signal(SIGPIPE, SIG_IGN);

    proxy_log = log_stdout;
    proxy_check_server = 1;
    struct tun tuns[MAX_INBOUNDS];
    int ntun = 0, rc = 0;
    if (proxy_start(ibs, n, err, sizeof err)) {
        printf("Failed to start: main: failed to start: %s\n", err);
        return 23;
    }
    for (i = 0; i < n; i++) {
        if (inbound_is_proxy(&ibs[i])) continue;
        if (strcmp(ibs[i].protocol, "tun")) {
            log_stdout("Warning", "inbound %s (%s) is not served by this stand-in", ibs[i].tag, ibs[i].protocol);
            continue;
        }
        if (tun_open(&ibs[i], &tuns[ntun], err, sizeof err)) {
            printf("Failed to start: main: failed to start: %s\n", err);
            rc = 23;
            break;
        }
        log_stdout("Info", "tun inbound %s: device %s is up", ibs[i].tag, tuns[ntun].name);
        if (pthread_create(&tuns[ntun].th, NULL, tun_reader, &tuns[ntun])) {
            close(tuns[ntun].fd);
            printf("Failed to start: main: failed to start tun reader\n");
            rc = 23;
            break;
        }
        ntun++;
    }

    if (!rc) {
        log_stdout("Warning", "core: Xray %s started", STANDIN_XRAY_VERSION);
        int sig = 0;
        sigwait(&set, &sig);
        log_stdout("Info", "received signal %d, shutting down", sig);
    }
    tun_stop = 1;
    for (i = 0; i < ntun; i++) {
        pthread_join(tuns[i].th, NULL);
        close(tuns[i].fd);
    }
    proxy_stop();
    return rc;
}
