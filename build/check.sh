#!/usr/bin/env bash
# Compile-checks ALL of src/main/java (build/left-out.txt is ignored) with kotlinc, then javac,
# outside Maven, and prints the errors, only those in paths matching the given patterns if any.
# Needs one `mvn test-compile` first (for app/target/classpath.txt, the generated R and Hilt classes).
# usage: build/check.sh [path-pattern...]      e.g. build/check.sh models/ calc/CABCalc.java
set -uo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
T="$ROOT/app/target"; SRC="${CHECK_SRC:-$ROOT/src/main/java}"; GEN="$T/generated-sources/android"; KAPT="$T/generated-sources/kapt/compile"
CP="$(cat "$T/classpath.txt"):$GEN"
W="${CHECK_DIR:-$T/check}"; rm -rf "$W"; mkdir -p "$W/k" "$W/j"
M2="$HOME/.m2/repository/org/jetbrains"; KV=2.2.21
KCP="$(ls $M2/kotlin/kotlin-compiler-embeddable/$KV/*.jar $M2/kotlin/kotlin-stdlib/$KV/kotlin-stdlib-$KV.jar \
  $M2/kotlin/kotlin-script-runtime/$KV/*.jar $M2/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar \
  $M2/kotlin/kotlin-daemon-embeddable/$KV/*.jar $M2/intellij/deps/trove4j/*/*.jar \
  $M2/kotlinx/kotlinx-coroutines-core-jvm/*/*.jar $M2/annotations/*/annotations-*.jar 2>/dev/null | tr '\n' ':')"
filter() { if [ $# -eq 0 ]; then cat; else grep -E "$(IFS='|'; echo "$*")"; fi; }
java -Xmx3g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -d "$W/k" -jvm-target 17 -no-reflect -no-stdlib \
  -Xnullability-annotations=@android.annotation:warn -cp "$CP" "$SRC" "$GEN" "$KAPT" > "$W/kotlin.log" 2>&1
grep -E '^(error|.*: error):' "$W/kotlin.log" | sed "s|$ROOT/||" | sort -u > "$W/kotlin-errors.txt"
find "$SRC" "$KAPT" -name '*.java' > "$W/java-files.txt"
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -d "$W/j" -cp "$CP:$W/k" -sourcepath "$GEN" \
  @"$W/java-files.txt" > "$W/java.log" 2>&1
grep -E '\.java:[0-9]+: error:' "$W/java.log" | sed "s|$ROOT/||" > "$W/java-errors.txt"
echo "kotlin: $(wc -l < "$W/kotlin-errors.txt") errors, java: $(wc -l < "$W/java-errors.txt") errors (all files; logs in $W)"
cat "$W/kotlin-errors.txt" "$W/java-errors.txt" | filter "$@"
