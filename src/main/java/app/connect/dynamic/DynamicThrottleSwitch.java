package app.connect.dynamic;

public class DynamicThrottleSwitch {}
