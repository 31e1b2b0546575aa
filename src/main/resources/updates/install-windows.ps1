# Installs a downloaded update on Windows. UpdateService copies this script into the update
# directory next to package.zip, args.json and args.bin, and runs its text through
# powershell.exe with the DRAMETRO_UPDATE_* variables. It prepares the new app while the old one
# still runs, writes status.json READY (or FAILED with a message, which the program shows and
# keeps running), waits for the program to exit, swaps the app at DRAMETRO_UPDATE_TARGET, writes
# result.json DONE in the updates directory and starts the app again with the saved arguments.
# Its output goes to installer.log.

$ErrorActionPreference = 'Stop'
$dir = $env:DRAMETRO_UPDATE_DIR
$target = "$env:DRAMETRO_UPDATE_TARGET".TrimEnd('\')
$version = $env:DRAMETRO_UPDATE_VERSION
$oldPid = [int]$env:DRAMETRO_UPDATE_PID
$port = $env:DRAMETRO_UPDATE_PORT
$updates = Split-Path -Parent $dir
$package = Join-Path $dir 'package.zip'
$extract = Join-Path $dir 'extract'
$staged = "$target.new"
$backup = "$target.old"

# Writes a JSON file whole (UTF-8 without BOM), so the program never reads half of it.
function Write-Json($path, $value) {
    [IO.File]::WriteAllText("$path.tmp", ($value | ConvertTo-Json -Compress))
    Move-Item -LiteralPath "$path.tmp" -Destination $path -Force
}

function Fail($message) {
    Write-Output "失败: $message"
    if ($target -and (Test-Path -LiteralPath $staged)) {
        Remove-Item -LiteralPath $staged -Recurse -Force -ErrorAction SilentlyContinue
    }
    Write-Json (Join-Path $dir 'status.json') @{ state = 'FAILED'; message = $message }
    exit 1
}

# Files of the old program can stay locked for a moment after it exits.
function Retry($action) {
    for ($i = 0; $i -lt 20; $i++) {
        try { & $action; return $true } catch { Start-Sleep -Milliseconds 500 }
    }
    return $false
}

# Quotes one argument by the rules Windows programs split their command line with.
function Quote-Argument([string]$value) {
    if ($value -and $value -notmatch '[\s"]') { return $value }
    $escaped = ($value -replace '(\\*)"', '$1$1\"') -replace '(\\+)$', '$1$1'
    return '"' + $escaped + '"'
}

function Start-App {
    $exe = Join-Path $target 'DrameTro.exe'
    $quoted = @()
    $argsFile = Join-Path $dir 'args.json'
    if (Test-Path -LiteralPath $argsFile) {
        $saved = ConvertFrom-Json -InputObject ([IO.File]::ReadAllText($argsFile))
        foreach ($argument in $saved) { $quoted += Quote-Argument ([string]$argument) }
    }
    if ($quoted.Count -gt 0) {
        Start-Process -FilePath $exe -WorkingDirectory $target -ArgumentList $quoted
    } else {
        Start-Process -FilePath $exe -WorkingDirectory $target
    }
}

Write-Output "更新到 ${version}: $target"
if (-not $dir -or -not $target -or -not $version -or -not $oldPid) { Fail '更新参数不完整' }
if (-not (Test-Path -LiteralPath (Join-Path $target 'DrameTro.exe'))) { Fail '找不到当前安装的程序' }
if (-not (Test-Path -LiteralPath $package)) { Fail '安装包不存在' }

try {
    Add-Type -AssemblyName System.IO.Compression.FileSystem
    if (Test-Path -LiteralPath $extract) { Remove-Item -LiteralPath $extract -Recurse -Force }
    [IO.Compression.ZipFile]::ExtractToDirectory($package, $extract)
} catch { Fail '无法解压安装包' }
$exe = Get-ChildItem -LiteralPath $extract -Filter 'DrameTro.exe' -Recurse -File | Select-Object -First 1
if (-not $exe) { Fail '安装包中没有程序' }
# The new app is copied beside the old one first, so the swap below is two renames.
try {
    if (Test-Path -LiteralPath $staged) { Remove-Item -LiteralPath $staged -Recurse -Force }
    Copy-Item -LiteralPath $exe.DirectoryName -Destination $staged -Recurse
} catch { Fail '无法写入安装目录，请检查权限' }
Remove-Item -LiteralPath $extract -Recurse -Force -ErrorAction SilentlyContinue

Write-Json (Join-Path $dir 'status.json') @{ state = 'READY' }

# The program exits once it has read READY; give it two minutes.
$deadline = (Get-Date).AddMinutes(2)
while ((Get-Process -Id $oldPid -ErrorAction SilentlyContinue) -and (Get-Date) -lt $deadline) {
    Start-Sleep -Milliseconds 500
}
if (Get-Process -Id $oldPid -ErrorAction SilentlyContinue) {
    Write-Output '原程序未退出，放弃更新'
    Remove-Item -LiteralPath $staged -Recurse -Force -ErrorAction SilentlyContinue
    exit 1
}
# Its port must be free before the new app starts on it.
if ($port) {
    $deadline = (Get-Date).AddSeconds(30)
    while ((Get-Date) -lt $deadline) {
        $client = New-Object Net.Sockets.TcpClient
        try { $client.Connect('127.0.0.1', [int]$port) } catch { break } finally { $client.Close() }
        Start-Sleep -Milliseconds 500
    }
}

if (Test-Path -LiteralPath $backup) { Remove-Item -LiteralPath $backup -Recurse -Force -ErrorAction SilentlyContinue }
if (-not (Retry { Move-Item -LiteralPath $target -Destination $backup })) {
    Write-Output '无法移开原程序，保留原程序'
    Remove-Item -LiteralPath $staged -Recurse -Force -ErrorAction SilentlyContinue
    Start-App
    exit 1
}
if (-not (Retry { Move-Item -LiteralPath $staged -Destination $target })) {
    Write-Output '无法放入新程序，恢复原程序'
    Retry { Move-Item -LiteralPath $backup -Destination $target } | Out-Null
    Start-App
    exit 1
}
Remove-Item -LiteralPath $backup -Recurse -Force -ErrorAction SilentlyContinue
Remove-Item -LiteralPath $package -Force -ErrorAction SilentlyContinue
Write-Json (Join-Path $updates 'result.json') @{ state = 'DONE'; version = $version }
Write-Output '更新完成'
Start-App
