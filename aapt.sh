#!/bin/sh
# aapt.sh TARGET_DIR (exec-maven-plugin runs it in generate-sources, from the project's base directory).
# Unpacks the AARs/apklibs that maven-dependency-plugin copied to TARGET_DIR/aar-files/<scope>/,
# puts AAR classes on the class path (test and provided -> test-classes/, compile -> classes/), copies
# apklib sources beside the generated R.java files, runs aapt over src/main/res and every library's
# res/ to make the resource APK that Robolectric loads and the R classes, and writes Robolectric's
# test_config.properties.
set -eu
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/android"
rm -rf "$T/aars" "$GEN"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN"
nonempty() { [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; }
set --
pkgs=""
for lib in "$T"/aar-files/*/*.aar "$T"/aar-files/*/*.apklib; do
  if [ ! -e "$lib" ]; then continue; fi
  scope=$(basename "$(dirname "$lib")")
  d="$T/aars/$scope/$(basename "$lib")"
  mkdir -p "$d" && unzip -qo "$lib" -d "$d"
  out="$T/classes"
  case "$scope" in test|provided) out="$T/test-classes" ;; esac
  case "$lib" in
    *.aar)    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
              done ;;
    *.apklib) cp -R "$d/src/." "$GEN/" ;;   # sources only: its libs/ hold an old support-v4 jar
  esac
  case "$scope" in test|provided) continue ;; esac
  if nonempty "$d/res"; then set -- "$@" -S "$d/res"; fi
  if [ -s "$d/R.txt" ] || nonempty "$d/res"; then
    pkgs="$pkgs:$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# android-all shows LinearLayout's hidden hasDividerBeforeChildAt(int), which javac won't let
# viewpagerindicator's private method of that name hide: rename the private one.
ics="$GEN/com/viewpagerindicator/IcsLinearLayout.java"
if [ -e "$ics" ]; then sed -i 's/hasDividerBeforeChildAt/vpiHasDividerBeforeChildAt/g' "$ics"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I "$FW" -J "$GEN" --extra-packages "${pkgs#:}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
