/*
 * Vaadin UI provider that always builds MainUi and gives each new UI its own instance key and
 * scope. createInstance draws the next key and publishes it through CurrentInstance. That way
 * UiScoped dependencies resolved while MainUi is being constructed land in that key's scope, and
 * afterwards the key and the shared UiScope are handed to the UI.
 */
package uiscope;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import app.ui.MainUi;

import javax.inject.Inject;
import javax.inject.Provider;

@LazySingleton
public class SessionUiProvider extends UIProvider {

    //****************************
    // For DI
    //****************************

    private Provider<MainUi> mainUiProvider;
    private InstanceKeyCounter keyCounter;

    //****************************
    // Runtime
    //****************************

    @Inject
    protected void injectDependencies(final Provider<MainUi> mainUiProvider,
                                      final InstanceKeyCounter keyCounter) {
        this.mainUiProvider = mainUiProvider;
        this.keyCounter = keyCounter;
    }

    @Override
    public Class<? extends UI> getUIClass(final UIClassSelectionEvent event) {
        return MainUi.class;
    }

    @Override
    public UI createInstance(final UICreateEvent event) {
        final Long instanceKey = this.keyCounter.nextInstanceKey();
        // Must come before mainUiProvider.get(): the new UI is not current yet and has no key, so
        // ScopedProvider can only find the key here.
        CurrentInstance.set(Long.class, instanceKey);
        final UiScope scope = UiScope.getInstance();
        scope.ensureScope(instanceKey);
        final MainUi ui = this.mainUiProvider.get();
        ui.setInstanceKey(instanceKey);
        ui.setUiScope(scope);
        return ui;
    }
}
