package initializer;

/**
 * The client initializers of the extensions. It has no members, as no caller uses any.
 */
public class InitializersImpl implements Initializers {
}
