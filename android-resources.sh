#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AndroidX and Material AARs copied to
# target/libs, puts their classes on the class path (androidx.test's monitor, which
# Robolectric needs, on the test class path) and makes R and the resource apk with aapt.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/generated-sources/r
packages=""
resources=""
for f in $T/libs/*; do
  n=$(basename "$f")
  case "$f" in
  *.jar) unzip -qo "$f" -d $T/classes -x 'META-INF/*' ;;
  *.aar)
    d=$T/aar/${n%.aar}
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then resources="$resources -S $d/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)" ;;
  esac
done
unzip -qo -p $T/test-libs/monitor-*.aar classes.jar > $T/test-libs/monitor.jar
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "${packages#:}"
