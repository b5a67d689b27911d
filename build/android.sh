#!/usr/bin/env bash
# The Android build steps that pom.xml runs (there is no Gradle or Android SDK here):
#   resources     unpack the AARs that target/deps holds, link src/main/res with Debian's aapt,
#                 compile the R classes and write Robolectric's test_config.properties
#   compile       the app's Kotlin sources and stubs/ into target/classes
#   test-compile  src/test into target/test-classes
#   start         the app started by its host (Robolectric), see README.md
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
T=$root/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# The class path of the app (deps) or of its tests and start (test-deps).
classpath() {
    local cp="$T/classes:$T/aar-classes"
    for j in "$T/$1"/*.jar; do cp="$cp:$j"; done
    echo "$cp"
}

kotlinc() {
    java -Xmx2g -cp "$T/tools/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
        -jvm-target 1.8 -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:ignore \
        -nowarn "$@"
}

case "$1" in
resources)
    rm -rf "$T/aar" "$T/aar-classes" "$T/gen"
    mkdir -p "$T/aar" "$T/aar-classes" "$T/gen" "$T/classes/com/android/tools"
    res=() packages=()
    for aar in "$T"/test-deps/*.aar; do
        dir="$T/aar/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        jars=("$dir"/classes.jar)
        [ -d "$dir/libs" ] && jars+=("$dir"/libs/*.jar)
        if [ "$(basename "$aar")" = library-0.4.3.aar ]; then
            # The sticky headers library is built on the support RecyclerView: rewrite it to androidx.
            java -cp "$T/tools/*" build/Jetify.java "$dir/classes.jar" "$dir/classes-androidx.jar"
            jars=("$dir/classes-androidx.jar")
        fi
        for j in "${jars[@]}"; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/aar-classes" -x 'META-INF/*' 2>/dev/null; done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt (1) knows ids only as <item type="id">.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
        -S src/main/res "${res[@]}" -A src/main/assets -I "$FRAMEWORK" -J "$T/gen" \
        -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
    javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
    cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=me.leefeng.beida
PROPS
    ;;
compile)
    java -cp "$T/tools/*" build/HideApi.java "$T"/deps/android-all-*.jar "$T/sdk-overlay"
    kotlinc -Xplugin="$T/tools/kotlin-android-extensions-1.7.22.jar" \
        -P "plugin:org.jetbrains.kotlin.android:package=me.leefeng.beida,plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res" \
        -cp "$T/sdk-overlay:$(classpath deps)" -d "$T/classes" src/main/java stubs
    ;;
test-compile)
    mkdir -p "$T/test-classes"
    [ -d src/test/kotlin ] && kotlinc -Xfriend-paths="$T/classes" -cp "$T/test-classes:$(classpath test-deps)" -d "$T/test-classes" src/test/kotlin
    ;;
start)
    # The backend stand-in works on a copy of the rows shipped in stubs/data/backend.
    rm -rf "$T/start-backend" && cp -r stubs/data/backend "$T/start-backend"
    kotlinc -cp "$(classpath test-deps)" -d "$T/start-classes" build/Start.kt
    java -Drobolectric.usePreinstrumentedJars=false -Dbeida.backend.dir="$T/start-backend" \
        -cp "$T/start-classes:$(classpath test-deps)" org.junit.runner.JUnitCore me.leefeng.beida.Start
    ;;
esac
