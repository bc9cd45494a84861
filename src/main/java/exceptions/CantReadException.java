/*
 * Checked status exception that always reports ResultCode.CANT_READ through getState.
 */
package exceptions;

import state.ResultCode;

public class CantReadException extends StatusException {

    public CantReadException() {
        super(ResultCode.CANT_READ);
    }

}
