#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes) and makes R and the resource package (target/app.ap_) with Debian's aapt.
set -e
t=target
mkdir -p $t/generated-sources/r $t/classes src/main/assets
S=""; P=""
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  mkdir -p "$d"; (cd "$d" && jar xf "../$n.aar")
  (cd $t/classes && jar xf "../aar/$n/classes.jar")
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages "${P#:}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.ap_
