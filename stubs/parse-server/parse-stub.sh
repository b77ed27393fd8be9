#!/usr/bin/env bash
# Stand-in for the hosted Parse backend of the MisaLio app: runs parse-server 7.5.4 (server.js)
# on its own PostgreSQL 15 cluster. Usage: parse-stub.sh start | stop | status | reset
#   API:     http://127.0.0.1:1337/parse  (appId misalio, clientKey misalio-client-key,
#            masterKey misalio-master-key)
#   State:   $PARSE_STUB_STATE (default /tmp/misalio-parse-state): mails.jsonl, pushes.jsonl,
#            files/, logs/, server.log, pg/ (cluster on 127.0.0.1:5433, trust auth)
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export PARSE_STUB_STATE="${PARSE_STUB_STATE:-/tmp/misalio-parse-state}"
STATE="$PARSE_STUB_STATE"
export PARSE_STUB_PG_PORT="${PARSE_STUB_PG_PORT:-5433}"
PG_PORT="$PARSE_STUB_PG_PORT"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA="$STATE/pg"
PIDFILE="$STATE/server.pid"
HEALTH=http://127.0.0.1:1337/parse/health

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
answers() { curl -s -o /dev/null --max-time 2 "$HEALTH"; }
healthy() { curl -sf -o /dev/null --max-time 2 "$HEALTH"; }
node_pid() {
  [ -f "$PIDFILE" ] || return 1
  local pid; pid="$(cat "$PIDFILE")"
  kill -0 "$pid" 2>/dev/null && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q 'server.js' && echo "$pid"
}
pg_running() { [ -f "$PGDATA/PG_VERSION" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; }
where() { echo "mails:  $STATE/mails.jsonl"; echo "pushes: $STATE/pushes.jsonl"; }

install_missing() {
  if [ ! -d "$DIR/node_modules" ]; then
    (cd "$DIR" && npm ci --no-audit --no-fund)
  fi
  if [ ! -x "$PGBIN/initdb" ]; then
    apt-get install -y postgresql-15 || { apt-get update && apt-get install -y postgresql-15; }
  fi
}

start_pg() {
  mkdir -p "$STATE"
  chmod 755 "$STATE"
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    [ "$(id -u)" = 0 ] && chown postgres: "$PGDATA"
    chmod 700 "$PGDATA"
    as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >"$STATE/initdb.log" 2>&1 \
      || { cat "$STATE/initdb.log"; echo "initdb failed (can user postgres reach $STATE?)" >&2; exit 1; }
  fi
  if ! pg_running; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w -t 60 \
      -o "-p $PG_PORT -k $PGDATA -c listen_addresses=127.0.0.1" start >/dev/null
  fi
  if [ "$(as_pg "$PGBIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -Atc \
        "SELECT 1 FROM pg_database WHERE datname='misalio'")" != 1 ]; then
    as_pg "$PGBIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres misalio
  fi
}

start() {
  if answers; then
    echo "refusing to start: something already answers on http://127.0.0.1:1337" >&2
    exit 1
  fi
  install_missing
  start_pg
  cd "$DIR"
  nohup node server.js >>"$STATE/server.log" 2>&1 &
  echo $! >"$PIDFILE"
  local pid; pid="$(cat "$PIDFILE")"
  for _ in $(seq 1 120); do
    if healthy; then
      echo "parse-server stand-in running (pid $pid): http://127.0.0.1:1337/parse"
      echo "state:  $STATE"; where
      return 0
    fi
    if ! kill -0 "$pid" 2>/dev/null; then
      echo "parse-server exited; last lines of $STATE/server.log:" >&2
      tail -n 30 "$STATE/server.log" >&2
      exit 1
    fi
    sleep 0.5
  done
  echo "parse-server did not become healthy within 60 s; see $STATE/server.log" >&2
  exit 1
}

stop() {
  local pid
  if pid="$(node_pid)"; then
    kill "$pid"
    for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "parse-server stopped (pid $pid)"
  else
    echo "parse-server not running (no live pid in $PIDFILE)"
  fi
  rm -f "$PIDFILE"
  if pg_running; then
    as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
    echo "postgres stopped"
  fi
}

status() {
  local pid rc=0
  if pid="$(node_pid)"; then echo "parse-server: running (pid $pid)"; else echo "parse-server: not running"; rc=1; fi
  if healthy; then echo "health: $(curl -s --max-time 2 "$HEALTH")"; else echo "health: no answer"; rc=1; fi
  if pg_running; then echo "postgres: running on 127.0.0.1:$PG_PORT"; else echo "postgres: not running"; rc=1; fi
  echo "state:  $STATE"; where
  return $rc
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) status ;;
  reset) stop; rm -rf "$STATE"; echo "wiped $STATE"; start ;;
  *) echo "usage: $0 start | stop | status | reset" >&2; exit 2 ;;
esac
