package RequestHandlers;

public abstract class AbstractRequestHandler2 {}
