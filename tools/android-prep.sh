#!/usr/bin/env bash
# Android build steps Maven can't do by itself. Called by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:build-classpath wrote the resolved AAR lists to target/aar/{main,test}.txt.
#  1. installs aapt + framework-res.apk (+unzip) via apt-get if missing
#  2. unpacks every resolved AAR; puts its classes.jar (and libs/*.jar) into target/classes
#     (test-only AARs into target/test-classes) - target/classes is on every class path Maven builds
#  3. aapt v1: app res + every AAR's res -> target/resources.ap_ (binary resources for Robolectric)
#     and target/generated-sources/r/**/R.java for the app package and each library package.
# usage: android-prep.sh <basedir> <builddir>
set -euo pipefail
BASE=$1; OUT=$2
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml

need=()
command -v aapt  >/dev/null || need+=(aapt)
[ -f "$FW" ]               || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  echo "android-prep: apt-get install ${need[*]}"
  SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq "${need[@]}" >/dev/null
fi

AAR=$OUT/aar
# the resolved AAR set changed (version bump, new dep): drop classes extracted from the old set
for k in main:classes test:test-classes; do
  if [ -f "$AAR/${k%%:*}.used" ] && ! cmp -s "$AAR/${k%%:*}.txt" "$AAR/${k%%:*}.used"; then
    echo "android-prep: AAR set changed, clearing target/${k#*:}"; rm -rf "$OUT/${k#*:}"
  fi
done
mkdir -p "$AAR" "$OUT/classes" "$OUT/test-classes"

# What aapt v1 refuses in newer AARs, mended in the unpacked copy: a format on a reference to an android: attribute
# (constraintlayout 2), shimmer_auto_start declared by two shimmer libraries with other formats, and the attributes of
# flexbox (not served; its view can't inflate anyway) in one of Intercom's layouts.
aapt1_fixups() {
  local v
  for v in "$1"/res/values/values.xml; do
    [ -f "$v" ] || continue
    sed -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
           -e 's/<attr format="boolean" name="shimmer_auto_start"/<attr format="boolean|reference" name="shimmer_auto_start"/' "$v"
  done
  if [ -d "$1/res/layout" ]; then
    grep -l 'app:flexWrap' "$1"/res/layout/*.xml | xargs -r sed -i -E 's/ app:(flexWrap|justifyContent|dividerDrawable|showDivider)="[^"]*"//g' || true
  fi
}

# unpack_list <list-file> <classes-dir> [skip-list-file]; prints the unpacked dirs in list order
unpack_list() {
  local list=$1 dest=$2 skip=${3:-}
  { tr ":" "\n" < "$list"; echo; } | while read -r f; do
    [ -n "$f" ] || continue
    if [ -n "$skip" ] && tr ':' '\n' < "$skip" | grep -qxF "$f"; then continue; fi
    local d=$AAR/$(basename "$f" .aar)
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; aapt1_fixups "$d"; touch "$d/.unpacked"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qou "$j" -d "$dest"
    done
    echo "$d"
  done
}
mapfile -t MAIN_AARS < <(unpack_list "$AAR/main.txt" "$OUT/classes")
unpack_list "$AAR/test.txt" "$OUT/test-classes" "$AAR/main.txt" >/dev/null
cp "$AAR/main.txt" "$AAR/main.used"; cp "$AAR/test.txt" "$AAR/test.used"

# aapt: app res first (wins), then libraries in Maven's resolution order.
args=(package -f -m --auto-add-overlay --no-crunch
      -M "$MANIFEST" -I "$FW"
      -F "$OUT/resources.ap_" -J "$OUT/generated-sources/r")
[ -d "$BASE/src/main/res" ]    && args+=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
libs=()
for d in "${MAIN_AARS[@]}"; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  # a library needs its own R class when its R.txt lists symbols
  [ -s "$d/R.txt" ] && libs+=("$d")
done

# skip aapt when nothing changed (keeps R.java timestamps, so javac/kotlinc have nothing new to do)
stamp=$OUT/aapt.args
if [ -f "$OUT/resources.ap_" ] && [ -f "$stamp" ] && [ "$(cat "$stamp")" = "${args[*]}" ] \
   && [ -z "$(find "$MANIFEST" "$BASE/src/main/res" "$BASE/src/main/assets" -newer "$OUT/resources.ap_" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
aapt "${args[@]}"
# Each library gets an R with only the symbols of its own R.txt, valued from the app's merged R (as Android's
# own build does); --extra-packages would give every library all merged ids (far too much source to compile).
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
APP_R=$OUT/generated-sources/r/${APP_PKG//.//}/R.java
for d in "${libs[@]}"; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = "$APP_PKG" ] && continue
  dir=$OUT/generated-sources/r/${pkg//.//}; mkdir -p "$dir"
  [ -f "$dir/R.java" ] && continue
  awk -v pkg="$pkg" -v app="$APP_PKG" '
    FNR==NR { if ($0 ~ /public static final class/) { t=$5 } else if (match($0, /public static final int(\[\])? [A-Za-z0-9_]+/)) { split(substr($0,RSTART,RLENGTH), w, " "); have[t" "w[5]]=1 } next }
    { kind=$1; type=$2; name=$3; if (!(type in seen)) { seen[type]=1; order[++n]=type }
      if ((type" "name) in have) val=app".R."type"."name
      else { $1=$2=$3=""; val=$0; sub(/^ +/, "", val); if (kind=="int[]") val="new int[]" val }
      body[type]=body[type] "    public static final " kind " " name " = " val ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (i=1;i<=n;i++) print "  public static final class " order[i] " {\n" body[order[i]] "  }"; print "}" }
  ' "$APP_R" "$d/R.txt" > "$dir/R.java"
done
echo "${args[*]}" > "$stamp"
echo "android-prep: aapt -> $OUT/resources.ap_ ; R for app + ${#libs[@]} library packages"
