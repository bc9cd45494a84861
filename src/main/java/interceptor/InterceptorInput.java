package interceptor;

/**
 * Marks the input objects that the node hands to extension code (interceptors, control center
 * authenticators).
 */
public interface InterceptorInput {
}
