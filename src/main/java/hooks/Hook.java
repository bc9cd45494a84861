package hooks;

/**
 * A handler type that a method annotated with {@link annotations.Handles} names.
 */
public interface Hook {
}
