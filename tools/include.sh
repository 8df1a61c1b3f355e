#!/usr/bin/env bash
# Brings the files listed in /work/agents/NAME.include into the shared build (drops them from build-excludes.txt).
set -euo pipefail
cd "$(dirname "$0")/.."
inc=/work/agents/$1.include
(
  flock 9
  grep -vxF -f <(grep -v '^\s*$' "$inc") build-excludes.txt > build-excludes.tmp || true
  mv build-excludes.tmp build-excludes.txt
  cat "$inc" >> /work/agents/included.txt
) 9>/tmp/excludes.lock
echo "included $(grep -vc '^\s*$' "$inc") patterns"
