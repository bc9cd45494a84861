package callback;

/**
 * The enum indicates, whether the system should continue iteration
 */
public enum IterationAction {

    /**
     * Instruct the receiver to continue iterating
     */
    CONTINUE,

    /**
     * Instruct the receiver to stop iterating immediately
     */
    STOP;

}
