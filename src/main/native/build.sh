#!/bin/sh
# Builds libRawConverter.so against Debian's libraw-dev and puts it, Debian's own libraw.so and the
# libiconv.so stand-in into the classpath root ($2). $1 is the JDK home (for jni.h).
set -e
jdk="$1"; out="$2"; here=$(dirname "$0")
mkdir -p "$out"
g++ -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$here/RawConverter.cpp" -o "$out/libRawConverter.so" -lraw
gcc -shared -fPIC -O2 "$here/iconv-standin.c" -o "$out/libiconv.so"
lib=$(gcc -print-file-name=libraw.so)
cp "$(readlink -f "$lib")" "$out/libraw.so"
