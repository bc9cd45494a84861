package handlers;

/**
 * Bound to {@link SomeFactoryImpl}. It has no members, as no caller uses any.
 */
public interface SomeFactory {
}
