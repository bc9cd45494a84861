package handlers;

/**
 * The factory bound for {@link SomeFactory}. It has no members, as no caller uses any.
 */
public class SomeFactoryImpl implements SomeFactory {
}
