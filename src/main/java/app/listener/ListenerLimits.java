package app.listener;

public class ListenerLimits {}
