/*
 * Status codes, each tied to a fixed int; fromCode maps an int back to its constant.
 */
package state;

public enum ResultCode {
    GOOD(0x01),
    NOT_ENOUGH_DISK_SPACE(0x02),
    CANT_READ(0x03),
    CANT_WRITE(0x04),
    NOT_FOUND(0x05),
    NO_RESPONSE(0x06);


    private final int code;

    ResultCode(int code){
        this.code = code;
    }
    public int getCode() {
        return code;
    }

    /**
     * Linear scan over all constants. fromCode(0x03) returns CANT_READ, while 0 or 0x07 have no
     * match and throw IllegalArgumentException.
     */
    public static ResultCode fromCode(int code) {
        for (ResultCode resultCode : ResultCode.values()) {
            if (code == resultCode.getCode()) {
                return resultCode;
            }
        }
        throw new IllegalArgumentException("No state found for the given value : " + code + ".");
    }

}
