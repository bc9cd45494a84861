package app.core;

import com.google.inject.servlet.ServletModule;

public class ServletConfigModule extends ServletModule {

    @Override
    protected void configureServlets() {
        // Every path is served by ControlCenterServlet. The web server puts GuiceFilter in front of
        // every request (ControlCenterServer), which dispatches it here.
        serve("/*").with(ControlCenterServlet.class);
    }
}
