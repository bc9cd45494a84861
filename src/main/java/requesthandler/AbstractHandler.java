package requesthandler;

/**
 * Base of the handlers that answer a request themselves, without a result future.
 */
public abstract class AbstractHandler {
}
