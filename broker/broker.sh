#!/usr/bin/env bash
# The test broker: a real Pulsar standalone (pulsar-broker from Maven Central) in its own JVM, on
# loopback (pulsar://127.0.0.1:6650, http://127.0.0.1:8080).
#   bash broker/broker.sh start   start it unless one answers, and wait until it is ready
#   bash broker/broker.sh stop    stop the one that start started, by its JVM's PID
#   bash broker/broker.sh test    build and run every test; starts a broker when none answers and
#                                 stops the one it started
set -u
here=$(cd "$(dirname "$0")" && pwd)
target=$here/target
pidfile=$target/broker.pid

ready() {
  curl -sf -o /dev/null http://127.0.0.1:8080/admin/v2/namespaces/public/default
}

start() {
  if ready; then
    echo "broker: one already answers"
    return 0
  fi
  mkdir -p "$target"
  mvn -B -q -f "$here/pom.xml" dependency:build-classpath \
    -Dmdep.outputFile="$target/classpath.txt" || return 1
  setsid java -Xmx512m -XX:MaxDirectMemorySize=512m \
    --add-opens=java.base/jdk.internal.platform=ALL-UNNAMED \
    --add-opens=java.management/sun.management=ALL-UNNAMED \
    --add-opens=java.base/java.util.zip=ALL-UNNAMED \
    -cp "$(cat "$target/classpath.txt")" org.apache.pulsar.PulsarStandaloneStarter \
    --config="$here/standalone.conf" --no-functions-worker --no-stream-storage --wipe-data \
    --bookkeeper-dir="$target/bookkeeper" --metadata-dir="$target/metadata" \
    > "$target/broker.log" 2>&1 < /dev/null &
  echo $! > "$pidfile"
  for _ in $(seq 120); do
    if ready; then
      echo "broker: ready (pid $(cat "$pidfile"), log $target/broker.log)"
      return 0
    fi
    if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      echo "broker: exited during start, see $target/broker.log"
      rm -f "$pidfile"
      return 1
    fi
    sleep 1
  done
  echo "broker: not ready after 120 s, see $target/broker.log"
  stop
  return 1
}

stop() {
  if [ ! -f "$pidfile" ]; then
    echo "broker: none started by this script"
    return 0
  fi
  pid=$(cat "$pidfile")
  kill -TERM "$pid" 2>/dev/null
  for _ in $(seq 30); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 1
  done
  kill -KILL "$pid" 2>/dev/null
  rm -f "$pidfile"
  echo "broker: stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  test)
    started=0
    if ! ready; then
      start || exit 1
      started=1
    fi
    (cd "$here/.." && mvn -B test)
    rc=$?
    [ "$started" -eq 1 ] && stop
    exit "$rc"
    ;;
  *)
    echo "usage: bash broker/broker.sh start|stop|test"
    exit 2
    ;;
esac
