#!/bin/sh
# Builds the JNI bridge and the stand-in libgit.so into $1 (default target/native).
set -e
cd "$(dirname "$0")/../../.."
OUT=${1:-target/native}
JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$OUT/libgithugruntime.so" src/main/cpp/*.c -ldl
gcc -shared -fPIC -O2 -Wl,-e,githug_entry -DHOST_GIT_EXEC_PATH="\"$(git --exec-path)\"" -o "$OUT/libgit.so" stubs/libgit/libgit.c
chmod +x "$OUT/libgit.so"
