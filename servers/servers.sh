#!/usr/bin/env bash
# Starts and stops the project's local servers, on loopback only, from Debian's packages that
# setup.sh installs: Apache httpd with mod_dav (WebDAV, basic authentication) and python3-aiosmtpd
# (SMTP with AUTH, storing what it receives). Ports, users and the data folder are in
# servers/servers.properties, which the tests read too.
#   servers/servers.sh start [webdav|smtp]   starts it unless it runs, waits until it answers
#   servers/servers.sh stop [webdav|smtp]
#   servers/servers.sh status
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
prop() { sed -n "s/^$1=//p" "$here/servers.properties"; }
export SRV_HOST SRV_DATA WEBDAV_PORT SRV_USER SRV_GROUP
SRV_HOST=$(prop host)
SRV_DATA=$(prop data.dir)
WEBDAV_PORT=$(prop webdav.port)
SMTP_PORT=$(prop smtp.port)
if [ "$(id -u)" = 0 ]; then SRV_USER=www-data; SRV_GROUP=www-data; else SRV_USER=$(id -un); SRV_GROUP=$(id -gn); fi

# The pid file's process, if it is still this server (a pid left from an ended session may be reused).
pid_of() { local p; p=$(cat "$SRV_DATA/$1.pid" 2>/dev/null) || return 1
  grep -qaE 'apache2|smtp_server' "/proc/$p/cmdline" 2>/dev/null && echo "$p"; }
running() { pid_of "$1" >/dev/null; }
answers() { (exec 3<>"/dev/tcp/$SRV_HOST/$1") 2>/dev/null; }
wait_for() { # name port up|down
  for _ in $(seq 1 100); do
    if answers "$2"; then [ "$3" = up ] && return 0; else [ "$3" = down ] && return 0; fi
    sleep 0.1
  done
  echo "servers.sh: $1 on port $2 is not $3" >&2; return 1
}

start_webdav() {
  running webdav && answers "$WEBDAV_PORT" && return 0
  mkdir -p "$SRV_DATA/dav/webdav" "$SRV_DATA/davlock" "$SRV_DATA/run" "$SRV_DATA/empty"
  chown -R "$SRV_USER:$SRV_GROUP" "$SRV_DATA/dav" "$SRV_DATA/davlock"
  htpasswd -bcB "$SRV_DATA/webdav.htpasswd" "$(prop webdav.user)" "$(prop webdav.password)" 2>/dev/null
  chmod 644 "$SRV_DATA/webdav.htpasswd"
  /usr/sbin/apache2 -f "$here/webdav.conf" -c "DefaultRuntimeDir $SRV_DATA/run" -k start
  wait_for webdav "$WEBDAV_PORT" up
}

start_smtp() {
  running smtp && answers "$SMTP_PORT" && return 0
  setsid /usr/bin/python3 "$here/smtp_server.py" "$SRV_HOST" "$SMTP_PORT" "$(prop smtp.user)" \
    "$(prop smtp.password)" "$SRV_DATA/mail" </dev/null >"$SRV_DATA/smtp.log" 2>&1 &
  echo $! >"$SRV_DATA/smtp.pid"
  wait_for smtp "$SMTP_PORT" up
}

stop_one() { # name port
  if running "$1"; then kill -TERM "$(pid_of "$1")"; wait_for "$1" "$2" down; fi
  rm -f "$SRV_DATA/$1.pid"
}

mkdir -p "$SRV_DATA"
what=${2:-all}
case "${1:-}" in
  start)
    if [ "$what" != smtp ]; then start_webdav; fi
    if [ "$what" != webdav ]; then start_smtp; fi ;;
  stop)
    if [ "$what" != smtp ]; then stop_one webdav "$WEBDAV_PORT"; fi
    if [ "$what" != webdav ]; then stop_one smtp "$SMTP_PORT"; fi ;;
  status)
    for s in webdav smtp; do if running $s; then echo "$s running"; else echo "$s stopped"; fi; done ;;
  *) echo "usage: $0 start|stop|status [webdav|smtp]" >&2; exit 2 ;;
esac
