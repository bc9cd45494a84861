package callback;

import request.ClusterMessage;

/**
 * Completes its future with the page a node returns. Every failure outcome, including a node
 * that left, fails the page as the base class does; the caller may ask again with the same
 * context.
 */
public class FetchPageCallback<RS, RQ extends ClusterMessage> extends FutureResponseCallback<RS, RQ> {
}
