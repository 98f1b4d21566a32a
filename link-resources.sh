#!/usr/bin/env bash
# Run by pom.xml before compiling. Unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path, links the app's and every library's res/ with Debian's aapt into the
# apk that Robolectric reads, writes aapt's R classes for the library packages, and tells
# Robolectric where the app is (com/android/tools/test_config.properties).
set -euo pipefail
target=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar/unpacked" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"

sources=(-S src/main/res -S "$capacitor/res")
packages=(com.getcapacitor.android)
for scope in app test; do
  for aar in "$target/aar/$scope"/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = app ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
      # Debian's aapt is Android 10's: it takes no <id name="x"/> in values files and no android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/android:lStar/d' {} +
      sources+=(-S "$dir/res")
    fi
    # A library whose R.txt lists resources reads them through an R of its own package.
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${sources[@]}" -A "$target/assets" \
  -F "$target/app.apk" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is given in src/main/java.
rm -r "$target/generated-sources/r/nl"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_merged_assets=$target/assets
android_custom_package=nl.alratra.bezorgapp
END
