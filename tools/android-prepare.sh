#!/bin/sh
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR that the dependency plugin copied to <build>/aar-files, adds its classes
# to the output directory, and runs Debian's aapt over the app's and the libraries'
# resources: R for the app and each library package, and the resource apk Robolectric reads.
# It also builds the native engine's stand-in (stubs/esclient) for this machine into <build>/native.
# Usage: android-prepare.sh <framework-res.apk> <extra R packages> <java home> <build dir> <classes dir>
set -e
fw=$1; extra=$2; jh=$3; t=$4; out=$5
mkdir -p "$t/aar" "$out" "$t/generated-sources/r"
libs=''; pkgs=''
for f in "$t"/aar-files/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # aapt 1 knows <item type="id"> but not the <id> shorthand
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF)
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF); done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && libs="$libs -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=''; [ -d src/main/assets ] && assets='-A src/main/assets'
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $libs $assets \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra$pkgs" \
  -F "$t/resources.ap_"
if ls stubs/esclient/*.c >/dev/null 2>&1; then
  mkdir -p "$t/native"
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libesclient.so" stubs/esclient/*.c
fi
