#!/usr/bin/env bash
# Helper build for parallel work: compiles (or runs the given goals) in its own build folder /tmp/build-NAME,
# with build-excludes.txt less the files listed in /work/agents/NAME.include.
# usage: tools/check.sh NAME [goal ...] [-Dprop=value ...]
set -uo pipefail
cd "$(dirname "$0")/.."
name=$1; shift
goals=("$@"); [ ${#goals[@]} -gt 0 ] || goals=(compile)
inc=/work/agents/$name.include; excl=/tmp/excl-$name.txt
if [ -f "$inc" ]; then grep -vxF -f <(grep -v '^\s*$' "$inc") build-excludes.txt > "$excl"; else cp build-excludes.txt "$excl"; fi
mvn -B -o -Dbuild.dir=/tmp/build-$name -Dbuild.excludes="$excl" -Denforcer.skip=true "${goals[@]}" > /tmp/build-$name.log 2>&1
rc=$?
grep -E '^\[ERROR\]|^e: |FAIL|Tests run:' /tmp/build-$name.log | grep -v 'To see the full stack\|Re-run Maven\|Help 1\|^\[ERROR\] *$\|For more information' | head -150
echo "rc=$rc (full log: /tmp/build-$name.log)"
exit $rc
