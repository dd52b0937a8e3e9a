#!/usr/bin/env bash
# The build steps Maven has no plugin for; pom.xml runs this in generate-sources as
#   bash build-android.sh <java.home>
# 1. Puts the classes of the support-library AARs (copied to target/aars) on the class path:
#    androidx.test ones into target/test-classes, the others into target/classes, as an APK holds them.
# 2. aapt: R.java for the app and every AAR package, and the resource apk that Robolectric reads.
# 3. gcc: the NDI SDK stand-in (stubs/ndi) as libndi.so and the JNI layer (src/main/cpp) as
#    libNDIsendAV.so, both in target/native.
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/native"

res=()
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    case "$(basename "$aar")" in
        androidx.test*) classes="$t/test-classes" ;;
        *) classes="$t/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

gcc -shared -fPIC -O2 -Wall -pthread -Istubs/ndi stubs/ndi/*.c -o "$t/native/libndi.so"
gcc -shared -fPIC -O2 -Wall -pthread -Istubs/ndi \
    -I"$java_home/include" -I"$java_home/include/linux" src/main/cpp/*.c \
    -L"$t/native" -lndi -Wl,-rpath,'$ORIGIN' -o "$t/native/libNDIsendAV.so"
