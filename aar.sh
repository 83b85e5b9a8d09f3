#!/usr/bin/env bash
# Build step called by pom.xml: puts the classes of the AARs that Maven copied into target/aars/<set>
# on the class path and, for the main set, makes R and target/resources.ap_ with Debian's aapt.
set -euo pipefail
set_name=$1
target=target
aars=$target/aars/$set_name
out=$target/classes
[ "$set_name" = test ] && out=$target/test-aar-classes
mkdir -p "$out"

res_first=() res_last=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]
  done
  [ "$set_name" = main ] || continue
  if [ -d "$dir/res" ]; then
    case "$name" in
      com.android.support.appcompat-v7-*|com.android.support.support-compat-*) res_last+=(-S "$dir/res") ;;
      com.android.support.*) res_first+=(-S "$dir/res") ;;
      *) res_first=(-S "$dir/res" "${res_first[@]}") ;;
    esac
  fi
  if [ -f "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

[ "$set_name" = main ] || exit 0
gen=$target/generated-sources/r
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_first[@]}" "${res_last[@]}" \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
