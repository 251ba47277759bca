#!/bin/bash
# Copies the sources that join the build to target/main-src: src/main/java and stubs/,
# less the files named in excluded-sources.txt (one path a line, relative to src/main/java; # starts a comment).
set -euo pipefail
BASEDIR=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$BASEDIR/src/main/java/." "$OUT/"
[ -d "$BASEDIR/stubs" ] && cp -r "$BASEDIR/stubs/." "$OUT/"
# ALL_SOURCES=1 builds every file (to see the errors of the files still left out)
if [ -z "${ALL_SOURCES:-}" ] && [ -f "$BASEDIR/excluded-sources.txt" ]; then
  sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$BASEDIR/excluded-sources.txt" | while read -r f; do
    [ -n "$f" ] && rm -f "$OUT/$f"
  done
fi
exit 0
