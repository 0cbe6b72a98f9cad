// Страница приложения: состояние, мастер разрешений и по кнопке на каждый вызов моста.
'use strict';
(function () {
    // ключ страницы выдаётся один раз в meta; читаем и убираем
    var meta = document.querySelector('meta[name="nux-key"]');
    var KEY = meta ? meta.content : '';
    if (meta) meta.remove();

    function $(id) { return document.getElementById(id); }
    function val(id) { return $(id).value; }
    function on(id, f) { $(id).addEventListener('click', f); }

    function pretty(s) {
        try { return JSON.stringify(JSON.parse(s), null, 2); } catch (e) { return String(s); }
    }

    // вызов моста; в обычном браузере мостов нет
    function call(bridge, fn) {
        var o = window[bridge];
        if (!o || !o[fn]) return '{"ok":false,"reason":"no_bridge"}';
        return o[fn].apply(o, Array.prototype.slice.call(arguments, 2));
    }

    function run(bridge, fn) {
        var r = call.apply(null, arguments);
        $('out').textContent = fn + ': ' + pretty(r);
        return r;
    }

    function refresh() {
        $('status').textContent = pretty(call('NuxDevice', 'status'));
        var ul = $('wizard'), steps;
        try { steps = JSON.parse(call('NuxDevice', 'wizard')); } catch (e) { steps = []; }
        ul.textContent = '';
        (Array.isArray(steps) ? steps : []).forEach(function (s) {
            var li = document.createElement('li'), b = document.createElement('button');
            li.textContent = s.id + ': ' + (s.ok === null ? 'unknown' : s.ok ? 'ok' : 'needed') + ' ';
            b.type = 'button';
            b.textContent = 'Open';
            b.addEventListener('click', function () {
                if (s.id === 'admin') run('NuxDevice', 'requestAdmin');
                else run('NuxDevice', 'openSettings', s.id);
            });
            li.appendChild(b);
            ul.appendChild(li);
        });
    }

    function b64u(bytes) {
        var s = '';
        new Uint8Array(bytes).forEach(function (c) { s += String.fromCharCode(c); });
        return btoa(s).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
    }

    // PIN выхода уходит только как проверочное значение PBKDF2-SHA256
    async function pinVerifier(pin) {
        var iter = 200000, salt = crypto.getRandomValues(new Uint8Array(16));
        var k = await crypto.subtle.importKey('raw', new TextEncoder().encode(pin),
            'PBKDF2', false, ['deriveBits']);
        var hash = await crypto.subtle.deriveBits(
            { name: 'PBKDF2', hash: 'SHA-256', salt: salt, iterations: iter }, k, 256);
        return { alg: 'pbkdf2-sha256', iter: iter, salt: b64u(salt), hash: b64u(hash) };
    }

    function takeEvents() {
        var list;
        try { list = JSON.parse(call('NuxDevice', 'takeEvents')); } catch (e) { list = []; }
        (Array.isArray(list) ? list : []).forEach(function (ev) {
            $('log').textContent += JSON.stringify(ev) + '\n';
        });
    }

    // вызовы приложения на странице
    window.nuxEvents = function () { takeEvents(); refresh(); };
    window.nuxTts = function (id, ev) { $('tts').textContent = id + ': ' + ev; };
    window.nuxOtp = function (code, outcome) {
        $('otp').textContent = (code === null ? '' : code + ' ') + outcome;
    };

    on('refresh', refresh);
    on('usage', function () { run('NuxDevice', 'usageToday'); });
    on('schedule', function () { run('NuxDevice', 'scheduleOpen', val('slots')); refresh(); });
    on('cancelOpen', function () { run('NuxDevice', 'cancelOpen'); refresh(); });
    on('watchPlay', function () { run('NuxDevice', 'watchPlay', Number(val('playMin'))); });
    on('lock', async function () {
        var opts = { minutes: Number(val('lockMin')), kind: val('lockKind') };
        try {
            if (val('lockPin')) opts.exit_pin = await pinVerifier(val('lockPin'));
        } catch (e) {
            $('out').textContent = 'lock: no WebCrypto: ' + e;
            return;
        }
        $('lockPin').value = '';
        run('NuxDevice', 'lock', KEY, JSON.stringify(opts));
        refresh();
    });
    on('lockState', function () { run('NuxDevice', 'lockState'); });
    on('exitLock', function () {
        run('NuxDevice', 'exitLock', KEY, val('exitPin'), val('how'));
        $('exitPin').value = '';
        refresh();
    });
    on('releaseAdmin', function () {
        run('NuxDevice', 'releaseAdmin', KEY, val('exitPin'));
        $('exitPin').value = '';
        refresh();
    });
    on('pin', function () { run('NuxDevice', 'pin', KEY); });
    on('unpin', function () { run('NuxDevice', 'unpin', KEY); });
    on('setSession', function () {
        run('NuxDevice', 'setSession', KEY, val('token'), val('nick'),
            Date.now() + Number(val('hours')) * 3600000);
        refresh();
    });
    on('clearSession', function () { run('NuxDevice', 'setSession', KEY, '', '', 0); refresh(); });
    on('emergencyCall', function () { run('NuxDevice', 'emergencyCall', val('number')); });
    on('setLang', function () { run('NuxDevice', 'setLang', val('lang')); });
    on('upCheck', function () { run('NuxUpdateBridge', 'check', KEY); });
    on('upState', function () { run('NuxUpdateBridge', 'state', KEY); });
    on('upStart', function () { run('NuxUpdateBridge', 'start', KEY, false); });
    on('speak', function () {
        var ok = call('NuxPage', 'speak', 'u' + Date.now(), val('ttsText'), val('ttsLang'),
            Number(val('ttsRate')), Number(val('ttsPitch')));
        $('out').textContent = 'speak: ' + ok;
    });
    on('stopSpeaking', function () { call('NuxPage', 'stopSpeaking'); });
    on('otpStart', function () { run('NuxPage', 'otpStart', KEY); });
    on('otpStop', function () { run('NuxPage', 'otpStop', KEY); });
    on('takeEvents', takeEvents);

    // после возврата с экрана настроек состояние могло измениться
    document.addEventListener('visibilitychange', function () {
        if (!document.hidden) refresh();
    });
    refresh();
    takeEvents();
})();
