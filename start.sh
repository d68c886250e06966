#!/usr/bin/env bash
# The start command: launches MainActivity under Robolectric and plays the Dart side (see README).
# Usage: ./start.sh [--maker NAME] [--out DIR] METHOD [JSON-ARGUMENTS] [METHOD [JSON-ARGUMENTS]] ...
set -eu
cd "$(dirname "$0")"
maker=Google out=gallery-out
while [ $# -gt 0 ]; do
  case "$1" in
    --maker) maker=$2; shift 2 ;;
    --out) out=$2; shift 2 ;;
    *) break ;;
  esac
done
calls=$(mktemp)
trap 'rm -f "$calls"' EXIT
printf '%s\0' "$@" > "$calls"
mvn -q -B test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.calls="$calls" -Dstart.maker="$maker" -Dstart.out="$(realpath -m "$out")"
