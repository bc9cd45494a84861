package app.overload.api;

public interface ConnectLimiterFactory {}
