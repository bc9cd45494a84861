package app.flow;

public interface AsyncFlowStore {}
