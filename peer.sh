#!/bin/sh
# Starts the peer in the working directory (conf.xml and media/ are made there), with the
# arguments given. After a software update the peer exits with 124 and leaves peer_new.jar in
# the working directory: it then takes the jar's place and the peer starts again.
jar="${PEER_JAR:-$(cd "$(dirname "$0")" && pwd)/target/peer.jar}"
while :; do
  java -jar "$jar" "$@"
  rc=$?
  if [ "$rc" -eq 124 ] && [ -f peer_new.jar ]; then
    mv peer_new.jar "$jar"
  else
    exit "$rc"
  fi
done
