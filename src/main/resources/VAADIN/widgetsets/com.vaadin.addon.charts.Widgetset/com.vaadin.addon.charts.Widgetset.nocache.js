/*
 * Stand-in for the widgetset com.vaadin.addon.charts.Widgetset that ControlCenterServlet names (a
 * paid add-on that can't be had): it starts the UI with Vaadin's precompiled default widgetset
 * (com.vaadin.DefaultWidgetSet from vaadin-client-compiled), registering it under this name too.
 */
(function () {
    var name = "com.vaadin.addon.charts.Widgetset";
    var base = "com.vaadin.DefaultWidgetSet";
    var vaadin = window.vaadin;
    var register = vaadin.registerWidgetset;
    vaadin.registerWidgetset = function (widgetset, callback) {
        register.call(vaadin, widgetset, callback);
        if (widgetset === base) {
            window[name.replace(/\./g, "_")] = window[base.replace(/\./g, "_")] || true;
            register.call(vaadin, name, callback);
        }
    };

    var scripts = document.getElementsByTagName("script");
    var self = document.currentScript;
    for (var i = scripts.length - 1; !self && i >= 0; i--) {
        if (scripts[i].src && scripts[i].src.indexOf(name + ".nocache.js") !== -1) {
            self = scripts[i];
        }
    }
    var dir = self.src.substring(0, self.src.lastIndexOf("/"));
    var widgetsets = dir.substring(0, dir.lastIndexOf("/"));

    var script = document.createElement("script");
    script.setAttribute("type", "text/javascript");
    script.setAttribute("src", widgetsets + "/" + base + "/" + base + ".nocache.js?" + new Date().getTime());
    document.getElementsByTagName("head")[0].appendChild(script);
})();
