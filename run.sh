#!/usr/bin/env bash
# Starts the mod in the stand-in host (see stubs/): integrated client+server by default,
# --dedicated for a dedicated server, --run-dir <dir> (default ./run). Console verbs on stdin.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(echo /usr/lib/jvm/temurin-25-jdk-*)}"
if [ ! -f target/dravoro-host-agent.jar ] || [ ! -f target/classpath.txt ] \
   || [ -n "$(find src stubs pom.xml -newer target/dravoro-host-agent.jar -print -quit)" ]; then
  mvn -q -B -DskipTests package >&2
fi
dedicated=false
for arg in "$@"; do [ "$arg" = "--dedicated" ] && dedicated=true; done
exec "$JAVA_HOME/bin/java" -Ddravoro.host.dedicated="$dedicated" -javaagent:target/dravoro-host-agent.jar \
  -cp "target/classes:$(cat target/classpath.txt)" net.fabricmc.loader.impl.launch.Main "$@"
