#!/usr/bin/env bash
# Starts the app under Robolectric: each line of standard input is typed into the terminal and run,
# the new output is printed, and a screenshot is written at the end. Example:
#   printf 'git status\nls\n' | scripts/start.sh
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${JAVA_HOME:-}" ] && [ -d /usr/lib/jvm/temurin-25-jdk-amd64 ]; then
  export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64
fi
mvn -B -q test-compile </dev/null >&2
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" solutions.tretter.githugandroid.StartLauncher
