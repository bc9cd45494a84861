package RequestHandlers;

public abstract class AbstractQueryRequestHandler {}
