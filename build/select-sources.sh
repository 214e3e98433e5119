#!/usr/bin/env bash
# Run by Maven in module app (phase generate-sources): copies src/main/java to $OUT, less the
# files that build/left-out.txt names (paths below src/main/java; '#' starts a comment). Those
# are the files that don't compile yet; the README says why each is out.
set -euo pipefail
: "${SRC_JAVA:?}" "${LEFT_OUT:?}" "${OUT:?}"
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$SRC_JAVA/." "$OUT/"
n=0
while read -r line; do
  f="${line%%#*}"; f="$(echo "$f" | xargs)"
  [ -n "$f" ] || continue
  if [ -e "$OUT/$f" ]; then rm -rf "$OUT/$f"; n=$((n + 1)); else echo "select-sources.sh: no such file: $f" >&2; fi
done < "$LEFT_OUT"
echo "select-sources.sh: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files, $n entries left out"
