#!/usr/bin/env bash
# INCY privileged helper for Linux, run as root through pkexec or sudo.
# It starts and stops the xray TUN process and sets up and removes routes and DNS.
# Everything it changes is recorded under $STATE so that teardown can undo exactly that.
# stdout carries only what the app parses; every message goes to stderr.
# Exit codes: 0 ok, 1 failure, 2 bad usage or arguments.
# shellcheck disable=SC2015  # "a && b || c" is used only where c must run if a or b fails
set -euo pipefail
umask 022
export PATH=/usr/sbin:/usr/bin:/sbin:/bin

readonly VERSION="incy-helper 2.0"
readonly STATE=${INCY_HELPER_STATE_DIR:-/run/incy-helper}
readonly RESOLV=/etc/resolv.conf
readonly MARK="# incy-helper"
readonly DEFAULT_TUN=tun_incy DEFAULT_TABLE=8888 DEFAULT_PREF=100

log() { printf 'incy-helper: %s\n' "$*" >&2; }
die() { log "$*"; exit 1; }
usage() { log "usage: $*"; exit 2; }
bad() { log "$*"; exit 2; }

# Undo steps for a verb that fails halfway; they run from the EXIT trap on a non-zero exit.
on_fail=()
trap 'rc=$?; if ((rc)); then for f in "${on_fail[@]}"; do "$f" || true; done; fi' EXIT

is_ipv4() { [[ $1 =~ ^[0-9]{1,3}(\.[0-9]{1,3}){3}(/[0-9]{1,2})?$ ]]; }
is_ipv6() { [[ $1 == *:* && $1 =~ ^[0-9A-Fa-f:.]+(/[0-9]{1,3})?$ ]]; }
is_num() { [[ $1 =~ ^[0-9]{1,9}$ ]]; }
check_ifname() { [[ $1 =~ ^[A-Za-z0-9_.-]{1,15}$ ]] || bad "invalid device name: '$1'"; }
check_table_pref() { is_num "$1" && is_num "$2" || bad "table and priority must be numbers: '$1' '$2'"; }
link_exists() { ip link show dev "$1" >/dev/null 2>&1; }
is_tun() { ip -d link show dev "$1" 2>/dev/null | grep -q 'tun type tun'; }
alive() { [[ -r /proc/$1/status ]] && ! grep -q '^State:[[:space:]]*Z' "/proc/$1/status" 2>/dev/null; }
# Only a process started as "<bin> run -config <file>" is ever signalled.
is_xray() { local c; c=$(tr '\0' '\n' <"/proc/$1/cmdline" 2>/dev/null) && [[ $'\n'$c$'\n' == *$'\nrun\n-config\n'* ]]; }

# Prints the next hop of the main table's default route ("via GW dev DEV" or "dev DEV"),
# ignoring a default route on $2.  $1 is -4 or -6.
phys_nexthop() {
    ip "$1" route show table main default 2>/dev/null | awk -v skip="$2" '{
        gw = ""; dev = ""
        for (i = 1; i < NF; i++) { if ($i == "via") gw = $(i + 1); if ($i == "dev") dev = $(i + 1) }
        if (dev != "" && dev != skip) { print (gw != "" ? "via " gw " " : "") "dev " dev; exit }
    }' || true
}

record() { printf '%s\n' "$2" >>"$STATE/$1"; }

# Adds a route unless the same prefix is already there (someone else's route is left alone).
add_route() {
    local prefix=$1 nh=$2 fam=-4 args
    ! is_ipv6 "$prefix" || fam=-6
    if [[ -n $(ip "$fam" route show exact "$prefix" 2>/dev/null) ]]; then
        log "route $prefix already exists, left as is"; return 0
    fi
    read -ra args <<<"$prefix $nh"
    ip route add "${args[@]}"
    record routes "$prefix $nh"
}

add_rule() {
    local args; read -ra args <<<"$1"
    while ip rule del "${args[@]}" 2>/dev/null; do :; done
    ip rule add "${args[@]}"
    record rules "$1"
}

# Removes the recorded routes or rules ($1 = routes | rules), newest first.
undo() {
    local f=$STATE/$1 line args
    [[ -f $f ]] || return 0
    while read -r line; do
        [[ -n $line ]] || continue
        read -ra args <<<"$line"
        ip "${1%s}" del "${args[@]}" 2>/dev/null || true
    done < <(tac "$f")
    rm -f "$f"
}

# Pins the bypass prefixes to the physical next hop, then sends everything else to the tun
# device through table $table: rule $pref keeps every main-table route more specific than a
# default route (LAN, bypass routes), rule $pref+1 sends the rest to $table.
# Sockets bound to the physical device (xray's outbounds) do not match the tun route and so
# still leave through the main default route.
routes_up() {
    local dev=$1 via=$2 table=$3 pref=$4; shift 4
    local r nh4 nh6
    nh4=$(phys_nexthop -4 "$dev"); nh6=$(phys_nexthop -6 "$dev")
    for r in "$@"; do
        [[ -n $r ]] || continue
        if is_ipv4 "$r"; then
            [[ -n $nh4 ]] || { log "no IPv4 default route; bypass $r skipped"; continue; }
            [[ $r == */* ]] || r+=/32
            add_route "$r" "$nh4"
        elif is_ipv6 "$r"; then
            [[ -n $nh6 ]] || { log "no IPv6 default route; bypass $r skipped"; continue; }
            [[ $r == */* ]] || r+=/128
            add_route "$r" "$nh6"
        else
            log "not an IP route, skipped: $r"
        fi
    done
    ip link set dev "$dev" up
    ip route replace default ${via:+via "$via"} dev "$dev" table "$table"
    record routes "default${via:+ via $via} dev $dev table $table"
    add_rule "pref $pref lookup main suppress_prefixlength 0"
    add_rule "pref $((pref + 1)) lookup $table"
}

# Removes what routes_up recorded, then any of our rules and table routes left without a record.
routes_down() {
    local table=${1:-$DEFAULT_TABLE} pref=${2:-$DEFAULT_PREF}
    undo rules
    undo routes
    while ip rule del pref "$pref" lookup main suppress_prefixlength 0 2>/dev/null; do :; done
    while ip rule del pref "$((pref + 1))" lookup "$table" 2>/dev/null; do :; done
    ip route flush table "$table" 2>/dev/null || true
}

uses_resolved() {
    [[ $1 != lo ]] && command -v resolvectl >/dev/null || return 1
    [[ $(readlink -f "$RESOLV") == /run/systemd/resolve/* ]] ||
        grep -qs '^nameserver 127\.0\.0\.53' "$RESOLV" || return 1
    resolvectl status "$1" >/dev/null 2>&1
}

# Points DNS at the given servers: per link through systemd-resolved when it serves
# resolv.conf, otherwise by rewriting resolv.conf after saving the original once.
dns_set() {
    local link=$1; shift
    local s
    (($#)) || return 0
    [[ ! -f $STATE/dns || $(<"$STATE/dns") == file ]] || dns_restore
    if uses_resolved "$link"; then
        echo "resolved $link" >"$STATE/dns"
        resolvectl dns "$link" "$@"
        resolvectl domain "$link" '~.'
        resolvectl default-route "$link" yes 2>/dev/null || true
        return 0
    fi
    for s in "$@"; do
        is_ipv4 "$s" || is_ipv6 "$s" || die "resolv.conf takes plain addresses only: '$s'"
    done
    if [[ ! -e $STATE/resolv.conf.bak && ! -e $STATE/resolv.conf.absent ]]; then
        if [[ -e $RESOLV || -L $RESOLV ]]; then
            cat "$RESOLV" >"$STATE/resolv.conf.bak" 2>/dev/null || : >"$STATE/resolv.conf.bak"
        else
            : >"$STATE/resolv.conf.absent"
        fi
    fi
    # Recorded once written, so a failed write is not taken back as someone else's change.
    { echo "$MARK"; printf 'nameserver %s\n' "${@%%/*}"; } >"$RESOLV"
    echo file >"$STATE/dns"
}

dns_restore() {
    local link=${1:-} mode="" first=""
    [[ -f $STATE/dns ]] && mode=$(<"$STATE/dns")
    case $mode in
        file)
            read -r first 2>/dev/null <"$RESOLV" || true
            if [[ $first != "$MARK" ]]; then
                log "$RESOLV was changed by someone else after dns-set; left as is"
            elif [[ -e $STATE/resolv.conf.absent ]]; then
                rm -f "$RESOLV"
            else
                cat "$STATE/resolv.conf.bak" >"$RESOLV"
            fi ;;
        resolved\ *)
            link=${mode#resolved }
            ! link_exists "$link" || resolvectl revert "$link" 2>/dev/null || true ;;
        *)
            [[ -z $link ]] || ! link_exists "$link" || ! command -v resolvectl >/dev/null ||
                resolvectl revert "$link" 2>/dev/null || true ;;
    esac
    rm -f "$STATE/dns" "$STATE/resolv.conf.bak" "$STATE/resolv.conf.absent"
}

# The app's files live in a directory the user owns, so they are never written through a
# symlink and are handed to the directory's owner, who later rewrites or deletes them.
# own_file FILE [CONTENT]: creates FILE afresh (O_EXCL) holding CONTENT.
own_file() {
    local f=$1 d; d=$(dirname -- "$f")
    [[ -d $d ]] || die "directory missing for $f"
    rm -f -- "$f"
    (set -C; printf '%s' "${2:-}" >"$f") 2>/dev/null || die "cannot create $f"
    chown -h --reference="$d" -- "$f" 2>/dev/null || true
}

# Opens FILE for appending on fd 8, checking that the opened file is FILE itself.
open_log() {
    local f=$1 d
    d=$(realpath -e -- "$(dirname -- "$f")") || die "directory missing for $f"
    [[ -e $f || -L $f ]] || own_file "$f"
    [[ ! -L $f ]] && exec 8>>"$f" && [[ $(readlink "/proc/$$/fd/8") == "$d/${f##*/}" ]] ||
        die "refusing to write through symlink $f"
    chown -h --reference="$d" -- "$f" 2>/dev/null || true
}

# Stops the xray this helper started (root-owned record, then the app's pid file) and
# deletes the tun device if it is still there.
stop_xray() {
    local pidfile=${1:-} dev=${2:-} pid
    [[ -n $dev ]] || dev=$(cat "$STATE/tun" 2>/dev/null || echo "$DEFAULT_TUN")
    for pid in "$(cat "$STATE/xray.pid" 2>/dev/null || true)" \
               "$( [[ -n $pidfile ]] && head -c 20 -- "$pidfile" 2>/dev/null || true)"; do
        pid=${pid//[[:space:]]/}
        [[ $pid =~ ^[0-9]+$ ]] && alive "$pid" && is_xray "$pid" || continue
        kill -TERM "$pid" 2>/dev/null || true
        for _ in {1..30}; do alive "$pid" || break; sleep 0.1; done
        ! alive "$pid" || kill -KILL "$pid" 2>/dev/null || true
    done
    rm -f "$STATE/xray.pid" "$STATE/tun"
    [[ -z $pidfile ]] || rm -f -- "$pidfile"
    if is_tun "$dev"; then ip link del dev "$dev" 2>/dev/null || log "could not delete $dev"; fi
}

# Globals for the rollback steps.
g_dev="" g_table=$DEFAULT_TABLE g_pref=$DEFAULT_PREF g_pidfile=""
rollback_net() { dns_restore "$g_dev"; routes_down "$g_table" "$g_pref"; }
rollback_xray() { stop_xray "$g_pidfile" "$g_dev"; }

# start-xray-tun <xray> <config> <pidfile> <tun> <gateway> <server-ip> <default-dev> <dns> [<bypass-route>...]
# Starts xray (its log is xray.log and its geo files geo/ beside the config), waits for the tun
# device, then sets up routes and DNS.  Prints the tun device name.
cmd_start_xray_tun() {
    (($# >= 8)) || usage "start-xray-tun <xray> <config> <pidfile> <tun> <gateway> <server-ip> <default-dev> <dns> [<route>...]"
    local xray=$1 cfg=$2 pidfile=$3 logfile assets srv=$6 dns=$8 pid
    # <gateway> and <default-dev> come empty on Linux: the physical next hop is looked up.
    g_dev=$4 logfile=$(dirname -- "$cfg")/xray.log assets=$(dirname -- "$cfg")/geo
    shift 8
    check_ifname "$g_dev"
    [[ -f $xray && -x $xray ]] || die "xray binary not found or not executable: $xray"
    [[ -f $cfg && -r $cfg ]] || die "xray config not readable: $cfg"
    [[ $pidfile == /* ]] || bad "pid file must be an absolute path: $pidfile"

    g_pidfile=$pidfile
    stop_xray "$pidfile" "$g_dev"
    ! link_exists "$g_dev" || die "device $g_dev already exists and is not a tun device this helper can remove"
    open_log "$logfile"

    on_fail=(rollback_xray)
    (
        cd -- "$(dirname -- "$cfg")"
        [[ ! -d $assets ]] || export XRAY_LOCATION_ASSET=$assets
        # Only the log stays open: the lock (fd 9) must not outlive this call, and the app
        # reads this helper's stdout to its end.
        exec setsid "$xray" run -config "$cfg" </dev/null >&8 2>&8 8>&- 9>&-
    ) &
    pid=$!
    exec 8>&-
    echo "$pid" >"$STATE/xray.pid"
    echo "$g_dev" >"$STATE/tun"
    own_file "$pidfile" "$pid"$'\n'

    for _ in {1..50}; do
        link_exists "$g_dev" && break
        alive "$pid" || die "xray exited before $g_dev appeared; log: $(tail -n 5 -- "$logfile" 2>/dev/null | tr '\n' ' ')"
        sleep 0.2
    done
    link_exists "$g_dev" || die "tun device $g_dev did not appear within 10 s; xray stopped"

    on_fail=(rollback_net rollback_xray)
    routes_up "$g_dev" "" "$g_table" "$g_pref" "$srv" "$@"
    [[ -z $dns ]] || dns_set "$g_dev" "$dns"
    on_fail=()
    log "xray pid $pid attached to $g_dev"
    echo "$g_dev"
}

# setup-routes-dns <tun> <table> <priority> [<dns>...]
cmd_setup_routes_dns() {
    (($# >= 3)) || usage "setup-routes-dns <tun> <table> <priority> [<dns>...]"
    g_dev=$1 g_table=$2 g_pref=$3; shift 3
    check_ifname "$g_dev"; check_table_pref "$g_table" "$g_pref"
    link_exists "$g_dev" || die "device $g_dev does not exist"
    routes_down "$g_table" "$g_pref"
    on_fail=(rollback_net)
    routes_up "$g_dev" "" "$g_table" "$g_pref"
    dns_set "$g_dev" "$@"
    on_fail=()
}

# dns-set <dns>...   (the link is the recorded tun device, else tun_incy)
cmd_dns_set() {
    (($# >= 1)) || usage "dns-set <dns>..."
    local dev; dev=$(cat "$STATE/tun" 2>/dev/null || echo "$DEFAULT_TUN")
    g_dev=$dev
    on_fail=(dns_restore)
    dns_set "$dev" "$@"
    on_fail=()
}

# dns-restore [<tun>]
cmd_dns_restore() {
    [[ -z ${1:-} ]] || check_ifname "$1"
    dns_restore "${1:-}"
}

# teardown <tun> <table> <priority> <pidfile>: DNS, rules and routes, then xray and the device.
cmd_teardown() {
    (($# >= 3)) || usage "teardown <tun> <table> <priority> [<pidfile>]"
    check_ifname "$1"; check_table_pref "$2" "$3"
    dns_restore "$1"
    routes_down "$2" "$3"
    stop_xray "${4:-}" "$1"
}

# stop-xray-tun <pidfile> [<tun>]
cmd_stop_xray_tun() {
    (($# >= 1)) || usage "stop-xray-tun <pidfile> [<tun>]"
    [[ -z ${2:-} ]] || check_ifname "$2"
    stop_xray "$1" "${2:-}"
}

# standalone-up <proxy-ip> <proxy-port> <dns-port>
# For an xray the app runs itself: checks that its proxy accepts connections and points DNS
# at its DNS listener on the same address.
cmd_standalone_up() {
    (($# == 3)) || usage "standalone-up <proxy-ip> <proxy-port> <dns-port>"
    local ip=$1 port=$2 dport=$3 link
    is_ipv4 "$ip" && [[ $ip != */* ]] || bad "invalid proxy address: $ip"
    is_num "$port" && is_num "$dport" && ((port && port < 65536 && dport && dport < 65536)) ||
        bad "invalid port: '$port' '$dport'"
    # shellcheck disable=SC2016  # expanded by the inner bash
    timeout 3 bash -c 'exec 3<>"/dev/tcp/$0/$1"' "$ip" "$port" 2>/dev/null ||
        die "proxy $ip:$port does not accept connections"
    link=$(ip -o route get "$ip" 2>/dev/null | sed -nE 's/.* dev ([^ ]+).*/\1/p')
    g_dev=$link
    on_fail=(dns_restore)
    if ((dport == 53)); then
        dns_set "${link:-lo}" "$ip"
    elif uses_resolved "${link:-lo}"; then
        dns_set "$link" "$ip:$dport"
    else
        die "DNS port $dport needs systemd-resolved; resolv.conf only reaches port 53"
    fi
    on_fail=()
}

# standalone-apply <server-ip> <server6-ip> <net-ip> <gateway-ip>
# Pins the server addresses (IPv4, optional IPv6) to the physical next hops and sends the rest
# through the device holding <net-ip>, via <gateway-ip> unless it is that same address.
# Running it again replaces the previous apply.
cmd_standalone_apply() {
    (($# == 4)) || usage "standalone-apply <server-ip> <server6-ip> <net-ip> <gateway-ip>"
    local srv=$1 srv6=$2 net=${3%%/*} gw=$4
    [[ -z $srv ]] || is_ipv4 "$srv" || bad "invalid server address: $srv"
    [[ -z $srv6 ]] || is_ipv6 "$srv6" || bad "invalid IPv6 server address: $srv6"
    is_ipv4 "$net" && is_ipv4 "$gw" || bad "invalid net/gateway address: '$3' '$4'"
    g_dev=$(ip -o -4 addr show to "$net" 2>/dev/null | awk '{ print $2; exit }')
    [[ -n $g_dev ]] || die "no device holds address $net"
    [[ $gw != "$net" ]] || gw=""
    routes_down "$g_table" "$g_pref"
    on_fail=(routes_down)
    routes_up "$g_dev" "$gw" "$g_table" "$g_pref" "$srv" "$srv6"
    on_fail=()
}

# standalone-down <restore-ip>: undoes apply and up; if no IPv4 default route is left in the
# main table, one via <restore-ip> is put back.
cmd_standalone_down() {
    (($# <= 1)) || usage "standalone-down [<restore-ip>]"
    local restore=${1:-}
    [[ -z $restore ]] || is_ipv4 "$restore" || bad "invalid restore address: $restore"
    dns_restore
    routes_down
    if [[ -n $restore && -z $(ip -4 route show table main default 2>/dev/null) ]]; then
        ip route add default via "$restore" || die "could not restore default route via $restore"
    fi
}

main() {
    local verb=${1:-}; shift || true
    case $verb in
        version) echo "$VERSION"; return 0 ;;
        start-xray-tun | setup-routes-dns | dns-set | dns-restore | teardown | stop-xray-tun | \
            standalone-up | standalone-apply | standalone-down) ;;
        *) usage "incy-helper-linux.sh {start-xray-tun|setup-routes-dns|dns-set|dns-restore|teardown|stop-xray-tun|standalone-up|standalone-apply|standalone-down|version} ..." ;;
    esac
    ((EUID == 0)) || die "$verb must run as root (through pkexec or sudo)"
    command -v ip >/dev/null || die "ip (iproute2) is required"
    mkdir -p "$STATE" && chmod 0700 "$STATE"
    exec 9>"$STATE/lock"
    flock -w 30 9 || die "another helper call is still running"
    verb=${verb//-/_}
    "cmd_$verb" "$@"
}

main "$@"
