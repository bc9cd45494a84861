package handlers;

/**
 * Bound to {@link SomeHandlerImpl}. It has no members, as no caller uses any.
 */
public interface SomeHandler {
}
