package persistence;

public abstract class AsyncLookup {}
