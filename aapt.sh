#!/bin/sh
# Build step (generate-sources): unpacks each AAR in target/aar (its classes into target/classes),
# unpacks the classes of the test-only AARs of target/test-aar into target/test-aar/classes (surefire
# puts them on the test class path), then runs aapt for R of the app and of every library, and for
# target/resources.ap_.
set -e
mkdir -p target/classes target/generated-sources/r
res=''; pkgs=''
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
mkdir -p target/test-aar/classes
for a in target/test-aar/*.aar; do
  unzip -p "$a" classes.jar > target/test-aar/classes.jar
  unzip -qo target/test-aar/classes.jar -d target/test-aar/classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
