#!/usr/bin/env bash
# Unpacks the support-library AARs (classes onto the class path, resources beside them) and links
# the app's resources with Debian's aapt into R.java and a resource APK for Robolectric.
# Argument: the Maven build directory.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
mkdir -p "$target/aars" "$target/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aar-files/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$target/aars/$name
	rm -rf "$dir" && mkdir -p "$dir"
	unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
	if [ -d "$dir/res" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
# Assets (stored uncompressed by aapt for audio types, so openFd works) go into the same APK.
[ -d src/main/assets ] && res_args+=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	--auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
