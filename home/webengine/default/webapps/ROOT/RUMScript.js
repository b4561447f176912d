(function () {
	var script = document.currentScript, match = script && /[?&]appKey=([^&#]+)/.exec(script.src);
	if (!match || typeof APMRUM !== "object" || !navigator.sendBeacon) { return; }
	var appKey = decodeURIComponent(match[1]), now = Date.now(), errors = [], sessionTimeoutMs = $SESSIONTIMEOUT;
	var cookie = /(?:^|; )apmrum_session=([^;]*)/.exec(document.cookie), parts = cookie ? cookie[1].split("|") : [];
	var sessionId = parts[0], started = Number(parts[1]);
	if (!sessionId || now - Number(parts[2]) > APMRUM.inactivityTimeoutMs || now - started > sessionTimeoutMs) {
		sessionId = now.toString(36) + Math.random().toString(36).slice(2);
		started = now;
	}
	var domain = "", host = location.hostname;
	if (!APMRUM.useStrictDomainCookies && host.indexOf(".") > 0 && !/^[\d.]+$/.test(host)) {
		domain = "; domain=." + host.split(".").slice(-2).join(".");
	}
	document.cookie = "apmrum_session=" + sessionId + "|" + started + "|" + now + "; max-age=" + Math.ceil((sessionTimeoutMs - (now - started)) / 1000) + "; path=/" + domain;
	if (APMRUM.captureJSError) {
		window.addEventListener("error", function (e) {
			if (errors.length < APMRUM.maxPageErrors) {
				errors.push({ message: e.message, source: e.filename, line: e.lineno, column: e.colno, time: Date.now() });
			}
		});
	}
	function send(url, data) {
		data.configInfo = { appKey: appKey };
		data.sessionInfo = { sessionId: sessionId };
		navigator.sendBeacon(APMRUM.collectorURL + url, JSON.stringify(data));
	}
	window.addEventListener("load", function () {
		setTimeout(function () {
			var nav = performance.getEntriesByType("navigation")[0];
			send("/rum/data", { pageInfo: { url: location.href, timings: nav ? nav.toJSON() : performance.timing.toJSON() }, errors: errors });
			send("/rum/trace", { pageInfo: { url: location.href }, resources: performance.getEntriesByType("resource").map(function (r) {
				return { name: r.name, type: r.initiatorType, start: r.startTime, duration: r.duration };
			}) });
		}, 0);
	});
})();
