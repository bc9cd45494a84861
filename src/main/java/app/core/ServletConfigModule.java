package app.core;

import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;

public class ServletConfigModule extends ServletModule {

    @Override
    protected void configureServlets() {
        // Every path is served by ControlCenterServlet, and every request also passes through
        // GuiceFilter.
        serve("/*").with(ControlCenterServlet.class);
        filter("/*").through(GuiceFilter.class);
    }
}
