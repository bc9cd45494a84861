package app.guice.annotations;

public @interface SharedExecutor {}
