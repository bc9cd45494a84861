package handlers;

public abstract class AbstractDataFetcher {}
