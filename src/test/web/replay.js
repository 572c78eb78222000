// A stand-in for the app's "Android" bridge, then the chart calls the app made (captured, one "javascript:" URL
// each): each call must draw its notes and report "chart_loaded"; scrolling to the left end must report it.
var events = [], out = [], failed = 0;
window.Android = {chartEvent: function (type, from, to) { events.push([type, from, to]); }};
function check(name, ok) { out.push((ok ? 'PASS ' : 'FAIL ') + name); if (!ok) failed++; }
function pixels(r, g, b) {
	var c = document.getElementById('chart'), d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data, n = 0;
	for (var i = 0; i < d.length; i += 4) if (Math.abs(d[i] - r) + Math.abs(d[i + 1] - g) + Math.abs(d[i + 2] - b) < 40) n++;
	return n;
}
try {
	captured.forEach(function (url) {
		var options = JSON.parse(url.slice(url.lastIndexOf(',{') + 1, -1)), last;
		events = [];
		eval(url.replace(/^javascript:/, ''));
		last = events[events.length - 1];
		check(options.kind + ': chart_loaded', last && last[0] == 'chart_loaded');
		check(options.kind + ': notes drawn', pixels(0x3a, 0x7b, 0xd5) > 20);
		if (options.goal > 0) check(options.kind + ': goal line drawn', pixels(0x2e, 0x9e, 0x44) > 20);
		events = [];
		scrollTo(0, 0);
		window.onscroll();
		check(options.kind + ': left end reported', events.length == 1 && events[0][0] == 'left_end_of_chart_reached');
	});
} catch (e) {
	check('no script error: ' + e, false);
}
out.push(out.length - failed + ' passed, ' + failed + ' failed');
document.body.insertAdjacentHTML('beforeend', '<pre id="result">' + out.join('\n') + '</pre>');
