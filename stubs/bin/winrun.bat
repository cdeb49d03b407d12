#!/bin/sh
# Stand-in for the recorder viewer's launcher winrun.bat (the viewer program itself can't be had).
# Put it in the viewer's folder (RockhoundDir); the huddle tests' rclaunch.bat runs it from there.
# It reads config/hardware.cfg like the viewer, and for each digN.RBServer on a loopback address
# reads the unit's banner line (TCP 9999) and logs "digN IP banner" to winrun.log in that folder.
grep -E '^dig[0-9]+\.RBServer=127\.' config/hardware.cfg | while IFS='=' read key ip; do
  ip=$(echo "$ip" | tr -d '\r ')
  banner=$(timeout 3 bash -c "exec 3<>/dev/tcp/$ip/9999; head -1 <&3" 2>/dev/null)
  echo "${key%.RBServer} $ip $banner" >> winrun.log
done
# A Q330 front end's digitizer (Q330SPlusATE) is named by digN.Host: logged as "digN Host IP".
grep -E '^dig[0-9]+\.Host=' config/hardware.cfg | while IFS='=' read key ip; do
  echo "${key%.Host} Host $ip" >> winrun.log
done
