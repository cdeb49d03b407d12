#!/bin/bash
# Lays out a fresh folder for the web front end and starts it with the stand-ins (after `mvn package`):
#   bash 001_part/start-web.sh [PORT] [FOLDER]     (defaults: 8080, a new folder under /tmp)
# FOLDER gets tomcat/ (conf/tomcat-users.xml, webapps/ROOT with the shipped templates), rock/ and
# data/; /var/lib/tomcat/RockConfigs.cfg, where the code reads its settings, is pointed at them.
# Logins (DIGEST, realm RockHound): admin/$ADMIN_PASSWORD (fullaccess) and client/$CLIENT_PASSWORD
# (client), "admin" and "client" unless set. Ctrl-C stops everything.
set -euo pipefail
repo="$(cd "$(dirname "$0")/.." && pwd)"
port="${1:-8080}"
dir="${2:-$(mktemp -d /tmp/rockweb.XXXX)}"
dir="$(mkdir -p "$dir" && cd "$dir" && pwd)"
mkdir -p "$dir"/tomcat/conf "$dir"/tomcat/webapps/ROOT "$dir"/data "$dir"/rock/{save,injar,config,Images,docs}
cp -r "$repo"/001_part/src/main/webapp/. "$dir"/tomcat/webapps/ROOT/
ha1() { printf '%s' "$1:RockHound:$2" | md5sum | cut -d' ' -f1; }
cat > "$dir"/tomcat/conf/tomcat-users.xml <<USERS
<?xml version="1.0" encoding="UTF-8"?>
<tomcat-users>
<user username="admin" password="$(ha1 admin "${ADMIN_PASSWORD:-admin}")" roles="fullaccess, tomcat, admin, manager-gui"/>
<user username="client" password="$(ha1 client "${CLIENT_PASSWORD:-client}")" roles="client, tomcat, admin, manager-gui"/>
</tomcat-users>
USERS
mkdir -p /var/lib/tomcat
printf 'TomcatDir=%s/tomcat/\nRockDirectory=%s/rock/\nDataDirectory=%s/data/\nUnitType=Rockhound\nPreEventReady=false\nAltWebPort=%s\n' \
  "$dir" "$dir" "$dir" "$port" > /var/lib/tomcat/RockConfigs.cfg
export PATH="$repo/stubs/bin:$PATH" STANDIN_LOG="$dir/standin-commands.log"
java -cp "$repo/stubs/standins/target/*" standins.RockStandin "$dir/rock/" "$dir/data/" > "$dir/rock-standin.log" 2>&1 &
java -cp "$repo/stubs/standins/target/*" standins.WaveDataStandin > "$dir/wave-standin.log" 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
echo "web front end on http://127.0.0.1:$port/ (folder $dir)"
java -cp "$repo/001_part/target/*:$repo/001_part/target/lib/*" WebServer "$port"
