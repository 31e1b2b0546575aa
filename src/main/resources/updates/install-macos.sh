#!/bin/bash
# Installs a downloaded update on macOS. UpdateService copies this script into the update
# directory next to package.dmg, args.bin and args.json, and starts it with the DRAMETRO_UPDATE_*
# variables. It prepares the new app while the old one still runs, writes status.json READY (or
# FAILED with a message, which the program shows and keeps running), waits for the program to
# exit, swaps the app at DRAMETRO_UPDATE_TARGET, writes result.json DONE in the updates directory
# and starts the app again with the saved arguments. Its output goes to installer.log.

dir="$DRAMETRO_UPDATE_DIR"
target="${DRAMETRO_UPDATE_TARGET%/}"
version="$DRAMETRO_UPDATE_VERSION"
old_pid="$DRAMETRO_UPDATE_PID"
port="$DRAMETRO_UPDATE_PORT"
updates="$(dirname "$dir")"
package="$dir/package.dmg"
mount="$dir/mount"
staged="$target.new"
backup="$target.old"

# Writes a JSON file whole, so the program never reads half of it.
write_json() {
    printf '%s\n' "$2" > "$1.tmp" && mv -f "$1.tmp" "$1"
}

# Messages are fixed texts without quotes or backslashes, so they go into the JSON as they are.
fail() {
    echo "失败: $1"
    hdiutil detach "$mount" -force >/dev/null 2>&1
    [ -n "$target" ] && rm -rf "$staged"
    write_json "$dir/status.json" "{\"state\":\"FAILED\",\"message\":\"$1\"}"
    exit 1
}

relaunch() {
    local args=()
    local arg
    if [ -f "$dir/args.bin" ]; then
        while IFS= read -r -d '' arg; do
            args+=("$arg")
        done < "$dir/args.bin"
    fi
    if [ ${#args[@]} -gt 0 ]; then
        open -n "$target" --args "${args[@]}"
    else
        open -n "$target"
    fi
}

echo "更新到 $version: $target"
[ -n "$dir" ] && [ -n "$target" ] && [ -n "$version" ] && [ -n "$old_pid" ] || fail "更新参数不完整"
[ -d "$target" ] || fail "找不到当前安装的程序"
[ -s "$package" ] || fail "安装包不存在"

mkdir -p "$mount" || fail "无法创建安装目录"
hdiutil attach "$package" -nobrowse -readonly -noautoopen -mountpoint "$mount" >/dev/null \
    || fail "无法打开安装包"
app="$(find "$mount" -maxdepth 1 -name '*.app' -type d | head -n 1)"
[ -n "$app" ] || fail "安装包中没有程序"
# The new app is copied beside the old one first, so the swap below is two renames.
rm -rf "$staged"
ditto "$app" "$staged" || fail "无法写入安装目录，请检查权限"
hdiutil detach "$mount" >/dev/null 2>&1 || hdiutil detach "$mount" -force >/dev/null 2>&1
rmdir "$mount" 2>/dev/null

write_json "$dir/status.json" '{"state":"READY"}'

# The program exits once it has read READY; give it two minutes.
for _ in $(seq 1 240); do
    kill -0 "$old_pid" 2>/dev/null || break
    sleep 0.5
done
if kill -0 "$old_pid" 2>/dev/null; then
    echo "原程序未退出，放弃更新"
    rm -rf "$staged"
    exit 1
fi
# Its port must be free before the new app starts on it.
if [ -n "$port" ]; then
    for _ in $(seq 1 60); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || break
        sleep 0.5
    done
fi

rm -rf "$backup"
if ! mv "$target" "$backup"; then
    echo "无法移开原程序，保留原程序"
    rm -rf "$staged"
    relaunch
    exit 1
fi
if ! mv "$staged" "$target"; then
    echo "无法放入新程序，恢复原程序"
    rm -rf "$target"
    mv "$backup" "$target"
    relaunch
    exit 1
fi
rm -rf "$backup" "$package"
write_json "$updates/result.json" "{\"state\":\"DONE\",\"version\":\"$version\"}"
echo "更新完成"
relaunch
