#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that dependency:copy-dependencies put into
# target/aars: their classes onto target/classes (Robolectric's own onto target/test-aar-classes),
# then has Debian's aapt merge src/main/res with their res and write R for the app, the project's
# other R packages and each AAR's package, and the resources APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-aar-classes $t/aar $t/generated-sources/r
res=(-S src/main/res)
packages=de.mellavo.theme_store:com.dalravo.milanjovic.pushnotifications
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  out=$t/classes
  case $name in androidx.test*) out=$t/test-aar-classes ;; esac
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out -x 'META-INF/MANIFEST.MF'; fi
    done
  fi
  if [ $out = $t/classes ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" "${assets[@]}" -J $t/generated-sources/r --extra-packages "$packages" \
  -F $t/resources.ap_
