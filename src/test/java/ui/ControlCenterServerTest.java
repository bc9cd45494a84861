/*
 * Starts the program in a temporary home, starts its control center web server and fetches pages
 * from it over loopback with the JDK HTTP client. The client keeps cookies, so the UI request of
 * the login test goes out with the cookies the page load before it received. Teardown stops the
 * server before the program, each only if it was created.
 */
package ui;

import app.core.ControlCenterServer;
import app.runtime.Main;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The control center web server of the program, on the listener of the settings (loopback).
 */
class ControlCenterServerTest {

    @TempDir
    File home;

    private Injector injector;
    private ControlCenterServer server;
    /**
     * The CookieManager keeps the cookies from the first GET for the later requests of the same
     * test.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeEach
    void setUp() throws Exception {
        injector = ClusterNodeTest.startProgram(home.toPath());
        server = injector.getInstance(ControlCenterServer.class);
        // start() reports success as a boolean, and every test needs a listening server, so a
        // false fails setup.
        assertTrue(server.start());
    }

    @AfterEach
    void tearDown() throws Exception {
        // The null checks let teardown run after a setup that failed before these fields were set.
        if (server != null) {
            server.stop();
        }
        if (injector != null) {
            Main.stop(injector);
        }
    }

    private HttpResponse<String> get(final String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void the_browser_gets_the_control_center_page_with_its_theme_and_widgetset() throws Exception {
        final HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        // The bootstrap page embeds its configuration as JSON, so theme and widgetset are matched
        // as quoted key and value pairs.
        assertTrue(page.body().contains("\"theme\":\"hivemq\""), page.body());
        assertTrue(page.body().contains("\"widgetset\":\"com.vaadin.addon.charts.Widgetset\""), page.body());

        assertEquals(200, get("/VAADIN/themes/hivemq/styles.css").statusCode());
        final HttpResponse<String> widgetset =
                get("/VAADIN/widgetsets/com.vaadin.addon.charts.Widgetset/com.vaadin.addon.charts.Widgetset.nocache.js");
        assertEquals(200, widgetset.statusCode());
        // the stand-in starts the UI with the default widgetset, which the server serves as well
        assertTrue(widgetset.body().contains("com.vaadin.DefaultWidgetSet"));
        assertEquals(200, get("/VAADIN/widgetsets/com.vaadin.DefaultWidgetSet/com.vaadin.DefaultWidgetSet.nocache.js").statusCode());
    }

    @Test
    void a_new_browser_session_gets_the_login_form() throws Exception {
        assertEquals(200, get("/").statusCode());
        // what the browser's bootstrap script asks for next: the UI of the page
        final String base = "http://127.0.0.1:" + server.getPort();
        // The parameters are what the bootstrap script sends: screen, window and client sizes, a
        // client date with zero timezone offsets, the page location URL-encoded, and the window
        // name.
        final String query = "v-browserDetails=1&theme=hivemq&v-appId=ROOT-1&v-sh=1080&v-sw=1920&v-cw=1900&v-ch=1000"
                + "&v-curdate=1700000000000&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false&v-vw=1900&v-vh=1000&v-loc="
                + URLEncoder.encode(base + "/", StandardCharsets.UTF_8) + "&v-wn=ROOT-1-0.1";
        final HttpResponse<String> ui = client.send(HttpRequest.newBuilder(URI.create(base + "/?" + query))
                        .POST(HttpRequest.BodyPublishers.noBody())
                        .header("Content-Type", "application/x-www-form-urlencoded").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ui.statusCode());
        // The UI state arrives as JSON inside a string with its quotes escaped, so unescaping them
        // lets the plain quoted patterns match.
        final String state = ui.body().replace("\\\"", "\"");
        // The login styles and the three captions of user, password and button show that a new
        // session gets the login form rather than the main layout.
        assertTrue(state.contains("\"styles\":[\"hmq-ui\",\"hmq-login\"]"), state);
        assertTrue(state.contains("\"caption\":\"User\""), state);
        assertTrue(state.contains("\"caption\":\"Password\""), state);
        assertTrue(state.contains("\"caption\":\"Login\""), state);
    }
}
