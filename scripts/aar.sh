#!/bin/sh
# Run by exec-maven-plugin (generate-sources) from the project dir, after
# dependency:copy-dependencies copied every AAR to target/aar/{compile,test}/.
set -eu
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res= pkgs= seen=
for a in "$T"/aar/*/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  case $a in "$T/aar/test/"*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  [ "$out" = "$T/classes" ] || continue   # test-only AARs: classes only
  if [ -d "$d/res" ]; then  # skip a res/ identical to one already added (androidx.core = support-compat)
    h=$(cd "$d/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
    case "$seen" in *$h*) ;; *) seen="$seen $h"; res="$res -S $d/res" ;; esac
  fi
  pkgs="$pkgs $(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.sybelia.songfinder
P
