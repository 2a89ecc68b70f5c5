#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the unpacked .aar files on the
# classpath, makes R.java, BuildConfig.java and the resource table with Debian's aapt, and builds
# the native libraries. Argument: the build directory (target).
set -euo pipefail
target=$1
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen/solutions/tretter/githugandroid"
res_args=() packages=()
for kind in main test; do
  dest=$target/classes; [ "$kind" = test ] && dest=$target/test-classes
  for file in "$target/aars/$kind"/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" 'classes.jar' 'res/*' AndroidManifest.xml -d "$aar" || true
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
    if [ -d "$aar/res" ]; then
      find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$aar/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)")
    fi
  done
done
mkdir -p src/main/res
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
cat > "$gen/solutions/tretter/githugandroid/BuildConfig.java" <<'JAVA'
package solutions.tretter.githugandroid;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "solutions.tretter.githugandroid";
}
JAVA
bash src/main/cpp/build-native.sh "$target/native"
