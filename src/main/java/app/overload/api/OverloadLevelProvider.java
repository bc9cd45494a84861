package app.overload.api;

public interface OverloadLevelProvider {}
