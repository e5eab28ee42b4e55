// 注入网页的脚本：上报页面与资源的加载耗时，并上报 Ajax 请求。
// 载入时去掉以 // 开头的行，其余各行连成一行执行：注释只能整行写在行首，每条语句以分号结尾。
(function () {
    window.bugseeIsExist = true;
    var LIMIT = 64 * 1024;

    function num(v) {
        return Math.round(v || 0);
    }

// 页面的导航计时：navigationStart 为绝对时间，其余为相对它的毫秒数
    function pageUrl() {
        var nav = performance.getEntriesByType('navigation')[0];
        if (!nav) {
            return {};
        }
        return {
            url: nav.name,
            header: JSON.stringify({'User-Agent': navigator.userAgent}),
            navigationStart: num(performance.timeOrigin),
            domainLookupStart: num(nav.domainLookupStart),
            domainLookupEnd: num(nav.domainLookupEnd),
            connectStart: num(nav.connectStart),
            connectEnd: num(nav.connectEnd),
            requestStart: num(nav.requestStart),
            responseStart: num(nav.responseStart),
            responseEnd: num(nav.responseEnd),
            domInteractive: num(nav.domInteractive),
            domComplete: num(nav.domComplete),
            loadEventEnd: num(nav.loadEventEnd)
        };
    }

// 页面已加载的资源（图片、脚本、样式、Ajax 等）
    function pageRes() {
        var list = performance.getEntriesByType('resource');
        var res = [];
        for (var i = 0; i < list.length; i++) {
            var e = list[i];
            res.push({
                name: e.name,
                initiatorType: e.initiatorType,
                startTime: num(e.startTime),
                duration: num(e.duration),
                domainLookupStart: num(e.domainLookupStart),
                domainLookupEnd: num(e.domainLookupEnd),
                connectStart: num(e.connectStart),
                connectEnd: num(e.connectEnd),
                requestStart: num(e.requestStart),
                responseStart: num(e.responseStart),
                responseEnd: num(e.responseEnd),
                transferSize: num(e.transferSize),
                encodedBodySize: num(e.encodedBodySize),
                decodedBodySize: num(e.decodedBodySize)
            });
        }
        return {res: res};
    }

    function report() {
        SelriTecJSBridge.logJsResult(JSON.stringify({
            pageurl: JSON.stringify(pageUrl()),
            pageres: JSON.stringify(pageRes())
        }));
    }

// 页面加载完（load 事件结束）后上报一次
    if (document.readyState === 'complete') {
        setTimeout(report, 0);
    } else {
        window.addEventListener('load', function () {
            setTimeout(report, 0);
        });
    }

// 过长的请求/响应内容只留前 LIMIT 个字符，并标记 isLarge...
    function putData(rec, name, text) {
        var large = text.length > LIMIT;
        rec['isLarge' + name] = large;
        rec[name.toLowerCase() + 'Data'] = large ? text.substring(0, LIMIT) : text;
    }

// 记录每个 XMLHttpRequest，结束时上报
    var proto = XMLHttpRequest.prototype;
    var open = proto.open;
    var send = proto.send;
    var setRequestHeader = proto.setRequestHeader;
    proto.open = function (method, url) {
        this.bugseeRecord = {
            uuid: Date.now().toString(36) + Math.random().toString(36).substring(2),
            type: 'xhr',
            method: String(method).toUpperCase(),
            url: new URL(url, document.baseURI).href,
            requestHeaders: {}
        };
        return open.apply(this, arguments);
    };
    proto.setRequestHeader = function (name, value) {
        if (this.bugseeRecord) {
            this.bugseeRecord.requestHeaders[name] = String(value);
        }
        return setRequestHeader.apply(this, arguments);
    };
    proto.send = function (body) {
        var xhr = this;
        var rec = xhr.bugseeRecord;
        if (rec) {
            if (body != null) {
                putData(rec, 'Request', String(body));
            }
            xhr.addEventListener('error', function () {
                rec.error = 'error';
            });
            xhr.addEventListener('timeout', function () {
                rec.error = 'timeout';
            });
            xhr.addEventListener('abort', function () {
                rec.error = 'abort';
            });
            xhr.addEventListener('loadend', function () {
                rec.status = xhr.status;
                rec.statusText = xhr.statusText;
                rec.responseHeaders = xhr.getAllResponseHeaders();
                if (xhr.responseType === '' || xhr.responseType === 'text') {
                    putData(rec, 'Response', xhr.responseText);
                }
                SelriTecJSBridge.onAjaxNetworkEvent(JSON.stringify(rec));
            });
        }
        return send.apply(this, arguments);
    };
})();
