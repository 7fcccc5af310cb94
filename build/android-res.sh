#!/usr/bin/env bash
# Unpacks the AARs Maven copied (classes into target/classes or target/test-classes), pins the ids
# of the hand-written R.java in a public.xml, and has aapt build the resource table Robolectric
# loads plus the R classes of the AAR packages.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar/unpacked
rm -rf "$out" "$target/generated-sources/r" "$target/aapt"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt" "$target/public/values"

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<declare-styleable/,/<\/declare-styleable>/ { /<attr[^>]*name="android:/ s# format="[^"]*"##g }' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
      fi
    fi
  done
done

# One <public> per resource of R.java that src/main/res holds (ids made by @+id get an <item> too).
python3 - "$base" "$target/public/values/public.xml" <<'EOF'
import glob, os, re, sys
base, dest = sys.argv[1], sys.argv[2]
res = os.path.join(base, "src/main/res")
java = open(os.path.join(base, "src/main/java/tv/zenvilio/litritv2/R.java")).read()
xml = "".join(open(p, encoding="utf-8").read() for p in glob.glob(res + "/**/*.xml", recursive=True))
have = set()
for p in glob.glob(res + "/*/*"):
    folder = os.path.basename(os.path.dirname(p)).split("-")[0]
    if folder != "values":
        have.add((folder, os.path.basename(p).split(".")[0]))
for kind, name in re.findall(r'<(color|string|style)\s+name="([^"]+)"', xml):
    have.add((kind, name.replace(".", "_")))
ids = set(re.findall(r'@\+id/(\w+)', xml))
have |= {("id", n) for n in ids}
lines = ["<resources>"]
for block in re.finditer(r'class (\w+) \{(.*?)\n    \}', java, re.S):
    kind = block.group(1)
    for name, value in re.findall(r'int (\w+) = (\w+);', block.group(2)):
        if (kind, name) not in have:
            continue
        real = name.replace("_", ".") if kind == "style" else name
        if kind == "id":
            lines.append(f'  <item type="id" name="{real}"/>')
        lines.append(f'  <public type="{kind}" name="{real}" id="{int(value, 0):#010x}"/>')
lines.append("</resources>")
open(dest, "w").write("\n".join(lines) + "\n")
EOF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$target/public" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/aapt/resources.ap_"
# R.java in src/main/java is the app's R, compiled as it is.
rm -f "$target/generated-sources/r/tv/zenvilio/litritv2/R.java"
