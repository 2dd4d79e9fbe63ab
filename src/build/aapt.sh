#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project folder, after
# maven-dependency-plugin has copied every AAR dependency to target/aar.
#  - unpacks each AAR into target/aar-unpacked/<name>/
#  - puts each AAR's classes.jar contents into target/classes (javac and surefire see them there)
#  - compiles the app's and all AARs' resources with aapt 1 into target/resources.ap_
#    and R.java for the app and every library package into target/generated-sources/aapt
#    (src/test/res: the other builds' flag values, in qualifier folders tests can pick)
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/generated-sources/aapt" "$T/classes"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 does not know aapt2's <id name="..."/> shorthand (lifecycle, savedstate)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  # a library with an empty R.txt uses no resources and needs no R class
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"  # the libraries' jar manifests and version files
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S src/test/res "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "com.drarivio.android.ui:${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
