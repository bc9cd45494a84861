package initializer;

/**
 * The client initializers of the extensions, bound to {@link InitializersImpl}. It has no members, as no caller uses any.
 */
public interface Initializers {
}
