#!/usr/bin/env bash
# The build's resource step (run by Maven in generate-sources; $1 is the build directory):
# unpacks the AARs that the dependency plugin copied, puts their classes on the class path,
# makes their resources readable by Debian's aapt 1, and links them with the app's own into
# R classes, one resources file and the test config that Robolectric reads.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
mkdir -p "$T/aar" "$T/classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [[ ! -d $d || $a -nt $d ]]; then
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -f $j ]] && unzip -qo "$j" -d "$T/classes"
    done
    rm -rf "$T/classes/META-INF" "$T/classes/module-info.class"
    if [[ -d $d/res ]]; then
      # aapt 1 rejects three aapt2 forms: <id> in values, format on android: attrs, @id before @+id.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name="([^"]*)"[^/]*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/(<attr name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
    fi
    touch "$d"
  fi
  [[ -d $d/res ]] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $p ]] && pkgs+=("$p")
done
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${assets[@]}" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=me.evlerio.hijriwidget
PROPS
