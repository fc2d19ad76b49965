#!/usr/bin/env bash
# Joins the Android libraries to the Maven build (run by pom.xml in generate-sources):
# unpacks each AAR's classes onto the class path (main or test), builds the app's resources with
# aapt into target/resources.ap_, writes the library R classes, checks the committed R.java
# against aapt's ids, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
gen=$t/generated-sources/aapt
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -q -o "$aar" -d "$dir"
  dest=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && dest=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know aapt2's short form of an id.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

(cd "$t/framework" && rm -f ../framework.apk && zip -q ../framework.apk resources.arsc AndroidManifest.xml)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$t/framework.apk" -F "$t/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The committed R.java keeps its ids: each must be the one aapt gave.
app_r=$gen/cc/tellania/utility/R.java
python3 - "$app_r" src/main/java/cc/tellania/utility/R.java <<'PY'
import re, sys
def ids(path):
    found, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: found[kind + '.' + m.group(1)] = int(m.group(2), 0)
    return found
generated, committed = ids(sys.argv[1]), ids(sys.argv[2])
drift = [f'{k}: committed {v:#x}, aapt {generated.get(k, 0):#x}' for k, v in committed.items() if generated.get(k) != v]
if drift:
    sys.exit('R.java drifted from the resources:\n' + '\n'.join(drift))
PY
rm "$app_r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=cc.tellania.utility
PROPS
