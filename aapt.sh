#!/usr/bin/env bash
# Build step run by pom.xml in target/: unzips each AAR that Maven copied into aars/, puts its
# classes into the class output folder ($1) and compiles the app's and the AARs' resources with
# aapt, which writes the library R classes into $2 and target/resources.ap_ for Robolectric.
set -e; shopt -s nullglob
classes=$1 gen=$2 app=$(dirname "$(readlink -f "$0")")/src/main
rm -rf aar "$gen"; mkdir -p aar "$gen" "$classes"
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt v1 rejects three aapt2-era forms in the AAR resources; rewrite them in the unzipped copies.
sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/*/res/values*/*.xml
for x in aar/*/res/layout* aar/*/res/xml* aar/*/res/menu*; do sed -i 's|"@id/|"@+id/|g' "$x"/*.xml; done
aapt package -f --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$app/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$gen" -F resources.ap_
# The app keeps its own R.java with fixed ids (res/values/public.xml gives aapt the same ones).
mv "$gen/com/example/musicplayerapp/R.java" aapt-app-R.java
