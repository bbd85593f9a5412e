// 由BridgeWebView在页面加载完成后注入：页面通过WebViewJavascriptBridge.callHandler调用App注册的处理器
(function() {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var callbacks = {};
    var nextId = 1;

    window.WebViewJavascriptBridge = {
        // 调用App中注册的处理器，callback(responseData)接收处理器的结果
        callHandler: function(handlerName, data, callback) {
            var message = { handlerName: handlerName, data: data };
            if (typeof callback === 'function') {
                var callbackId = 'cb_' + (nextId++) + '_' + new Date().getTime();
                callbacks[callbackId] = callback;
                message.callbackId = callbackId;
            }
            window.AndroidBridge.send(JSON.stringify(message));
        },
        // App回传处理器的结果
        _handleResponse: function(callbackId, responseData) {
            var callback = callbacks[callbackId];
            if (callback) {
                delete callbacks[callbackId];
                callback(responseData);
            }
        }
    };

    var event = document.createEvent('Events');
    event.initEvent('WebViewJavascriptBridgeReady');
    event.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(event);
})();
