#!/bin/bash
# Builds each JNI library for the machine it runs on: src/main/c/NAME.c and stubs/**/NAME.c become
# target/native/libNAME.so, which the tests find through java.library.path.
set -e
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
for c in $(find src/main/c stubs -name '*.c' 2>/dev/null); do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "target/native/lib$(basename "${c%.c}").so" "$c"
done
