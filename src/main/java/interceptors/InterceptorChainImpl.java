package interceptors;

/**
 * The chain of the extensions' interceptors. It has no members, as no caller uses any.
 */
public class InterceptorChainImpl implements InterceptorChain {
}
