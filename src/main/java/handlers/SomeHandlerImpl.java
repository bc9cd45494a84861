package handlers;

/**
 * The handler bound for {@link SomeHandler}. It has no members, as no caller uses any.
 */
public class SomeHandlerImpl implements SomeHandler {
}
