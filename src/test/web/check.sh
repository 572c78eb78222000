#!/bin/bash
# Opens the chart page (src/main/assets/charts/chart.html) in Debian's headless chromium and replays the calls
# the app made to it, which ChartsTest saves in target/chart-calls.txt. Needs: apt-get install -y chromium
cd "$(dirname "$0")/../../.." || exit 1
[ -s target/chart-calls.txt ] || mvn -B -q test -Dtest=ChartsTest || exit 1
out=$(mktemp -d)
{ echo 'var captured = ['; sed -e 's/\\/\\\\/g' -e 's/"/\\"/g' -e 's/.*/"&",/' target/chart-calls.txt; echo '];'; } > "$out/calls.js"
sed "s|</body>|<script src=\"file://$out/calls.js\"></script><script src=\"file://$PWD/src/test/web/replay.js\"></script></body>|" \
	src/main/assets/charts/chart.html > "$out/chart.html"
chromium --headless --no-sandbox --disable-gpu --no-first-run --user-data-dir="$out/profile" --window-size=500,700 \
	--virtual-time-budget=3000 --dump-dom "file://$out/chart.html" 2>/dev/null | sed -n '/<pre id="result">/,/<\/pre>/p' | sed 's/<[^>]*>//g' | tee "$out/result"
grep -q ' 0 failed' "$out/result"
