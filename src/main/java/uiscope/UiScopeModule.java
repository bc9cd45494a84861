package uiscope;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * A Scope module containing custom scopes. For example, the module binds an instance of {@link UiScope} to be injected
 * into other singletons.
 */
public class UiScopeModule extends AbstractModule {

    /**
     * Uses the shared static scope, so scoped bindings and anything injecting the named "UIScope"
     * see the same scopes as SessionUiProvider.
     */
    private final UiScope uiScope = UiScope.getInstance();
    private final SessionUiProvider uiProvider = new SessionUiProvider();

    //****************************
    // Runtime
    //****************************

    @Override
    public void configure() {
        bindScope(UiScoped.class, this.uiScope);
        bind(UiScope.class).annotatedWith(Names.named("UIScope")).toInstance(this.uiScope);
        bind(SessionUiProvider.class).toInstance(this.uiProvider);
    }
}
