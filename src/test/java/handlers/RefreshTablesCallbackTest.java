/*
 * Checks that the dropped-message tables show a client once the cluster refresh completes and
 * RefreshTablesCallback runs. A single-node program records one dropped message for "dropper". The
 * tables layout is built for a hand-made Vaadin UI and session. The cluster refresh is then
 * started with a callback subclass that releases a latch after the real onSuccess. Finally the
 * component tree is searched for a grid whose list data contains the client.
 */
package handlers;

import analytics.BrabeVexTablesLayout;
import app.callback.RefreshTablesCallback;
import app.runtime.Main;
import cluster.ClusterNodeTest;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Injector;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import metrics.dropped.BrabeVexMetricsView;
import minetra.BrabeVexMetrics;
import minetra.BrabeVexReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ui.LoginViewTest;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dropped-messages tables refresh through RefreshTablesCallback once the cluster refresh
 * (a metric maps request answered by the node's handler) completes.
 */
class RefreshTablesCallbackTest {

    /**
     * Depth-first walk that collects every Grid under a component, recursing into any container.
     */
    static void grids(final Component component, final List<Grid<?>> found) {
        if (component instanceof Grid) {
            found.add((Grid<?>) component);
        }
        if (component instanceof HasComponents) {
            ((HasComponents) component).forEach(child -> grids(child, found));
        }
    }

    @Test
    void the_client_table_shows_a_client_after_the_cluster_refresh(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        final Injector injector = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            // Gives the metrics one dropped message, so the refreshed client table has a row to
            // show.
            injector.getInstance(BrabeVexMetrics.class).recordBrabeVex("dropper", BrabeVexReason.INTERNAL_ERROR);

            // Nothing is initialized on the UI, and push is a no-op, so updates made by the
            // callback need no client connection.
            final UI ui = new UI() {
                @Override
                protected void init(final VaadinRequest request) {
                }

                @Override
                public void push() {
                    // no browser connected
                }
            };
            final LoginViewTest.TestSession session = new LoginViewTest.TestSession();
            // The proxy request answers only getLocale (US) and isSecure (false), and returns null
            // for every other call. That is what updateRequestDetails is given here.
            final VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{VaadinRequest.class}, (proxy, method, args) ->
                            "getLocale".equals(method.getName()) ? Locale.US
                            : "isSecure".equals(method.getName()) ? Boolean.FALSE : null);
            final BrabeVexTablesLayout tables;
            // Vaadin requires the session lock while the UI is attached and components are built.
            // Unlocking in finally keeps the session usable if construction throws.
            session.lock();
            try {
                ui.setSession(session);
                session.getBrowser().updateRequestDetails(request);
                tables = new BrabeVexTablesLayout(injector.getInstance(BrabeVexMetricsView.class), ui, false, false);
            } finally {
                session.unlock();
            }

            final CountDownLatch refreshed = new CountDownLatch(1);
            // The direct executor runs the callback on the thread that completes the refresh
            // future.
            Futures.addCallback(injector.getInstance(BrabeVexMetricsView.class).refreshCluster(),
                    new RefreshTablesCallback(ui, tables) {
                        @Override
                        public void onSuccess(final Void aVoid) {
                            // super runs first, so the tables are refreshed before the latch
                            // opens; counting down first could let the check below see stale
                            // grids.
                            super.onSuccess(aVoid);
                            refreshed.countDown();
                        }
                    }, MoreExecutors.directExecutor());
            // false after 10 seconds fails the test. This also covers a failed refresh, since
            // onSuccess then never runs.
            assertTrue(refreshed.await(10, TimeUnit.SECONDS));

            final List<Grid<?>> grids = new ArrayList<>();
            grids(tables, grids);
            // Each grid is assumed to use a ListDataProvider. At least one grid must list the
            // client id itself as an item.
            assertTrue(grids.stream().anyMatch(grid -> ((ListDataProvider<?>) grid.getDataProvider()).getItems().contains("dropper")));
        } finally {
            Main.stop(injector);
        }
    }
}
