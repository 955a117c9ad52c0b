// Injected by WebBrowserActivity into each page it loads: window.yibuapp hands the page's calls on
// to the YibuJsBridge object that the activity adds, objects as the JSON text it reads. ASCII only
// (the activity inserts it through atob).
(function () {
    var bridge = window.YibuJsBridge;
    if (!bridge) {
        return;
    }
    var app = window.yibuapp = window.yibuapp || {};
    function json(data) {
        return typeof data === 'string' ? data : JSON.stringify(data);
    }
    app.shareTimeline = function (data) { bridge.shareTimeline(json(data)); };
    app.shareAppMessage = function (data) { bridge.shareAppMessage(json(data)); };
    // callbackName names a global function; it gets {err_code: N} when WeChat Pay answers.
    app.pay = function (order, callbackName) { bridge.pay(json(order), callbackName); };
    app.showFriend = function (userId) { bridge.showFriend(userId); };
    app.hideShareMenu = function () { bridge.hideShareMenu(); };
    app.showShareMenu = function () { bridge.showShareMenu(); };
    app.setTitlebarColor = function (color) { bridge.setTitlebarColor(color); };
    app.showShare = function () { bridge.showShare(); };
    // The app calls these from its share menu; a page that shares something else sets its own.
    function page() {
        return {title: document.title, desc: '', link: location.href, imgUrl: ''};
    }
    app.onMenuShareTimeline = app.onMenuShareTimeline || function () { app.shareTimeline(page()); };
    app.onMenuShareAppMessage = app.onMenuShareAppMessage || function () { app.shareAppMessage(page()); };
})();
