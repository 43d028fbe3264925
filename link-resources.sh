#!/usr/bin/env bash
# Builds what the Android Gradle plugin would: unpacks the AndroidX AARs (classes into
# target/classes, androidx.test's into target/test-classes), compiles their res/ and the app's,
# and links R and target/resources.ap_ against Debian's framework-res.apk.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/flat $T/generated-sources/r $T/lstar/res/values
packages=()
flats=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  out=$T/classes; [[ $name == monitor-* ]] && out=$T/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    flats+=(-R $T/flat/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Debian's framework-res is Android 10 and lacks android:attr/lStar, which androidx.core names.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/lstar/res/values/lstar.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --java $T/generated-sources/r -o $T/resources.ap_ "${flats[@]}" -R $T/flat/app.zip
