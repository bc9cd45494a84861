package app.tracing;

/**
 * Something that can be terminated.
 */
public interface Terminable {

    /**
     * Terminates the underlying process.
     */
    void terminate();

}
