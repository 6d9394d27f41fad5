#!/usr/bin/env bash
# Installs what the build needs and a new machine may lack: Debian's aapt and the framework
# resources it links against, unzip, and Maven with a JDK.
set -euo pipefail
if command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] \
        && command -v unzip >/dev/null && command -v mvn >/dev/null; then
    exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update
apt-get install -y aapt android-framework-res unzip
command -v mvn >/dev/null || apt-get install -y maven
