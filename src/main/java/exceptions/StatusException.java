/*
 * Checked exception whose only payload is a ResultCode, read back through getState.
 */
package exceptions;

import state.ResultCode;

public class StatusException extends Exception {
    private final ResultCode state;

    public StatusException(ResultCode state) {
        this.state = state;
    }

    public ResultCode getState() {
        return state;
    }
}
