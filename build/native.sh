#!/bin/bash
# Builds the JNI stand-in engine (stubs/engine/*.c) into target/native/libzengine.so.
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-${JDK_HOME:-$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -1)}}
shopt -s nullglob
src=(stubs/engine/*.c)
mkdir -p target/native
[ ${#src[@]} -eq 0 ] && { echo "native.sh: no stubs/engine/*.c yet, skipped"; exit 0; }
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o target/native/libzengine.so "${src[@]}"
