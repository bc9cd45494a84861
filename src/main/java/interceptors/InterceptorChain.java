package interceptors;

/**
 * The chain of the extensions' interceptors, bound to {@link InterceptorChainImpl}. It has no members, as no caller uses any.
 */
public interface InterceptorChain {
}
