/*
 * Status exception for NOT_ENOUGH_DISK_SPACE; the private constructor leaves the shared INSTANCE
 * as its only object.
 */
package exceptions;

import state.ResultCode;

public class NotEnoughDiskSpaceException extends StatusException {

    public static final NotEnoughDiskSpaceException INSTANCE = new NotEnoughDiskSpaceException();

    private NotEnoughDiskSpaceException() {
        super(ResultCode.NOT_ENOUGH_DISK_SPACE);
    }

}
