package com.norromex.globol;

/**
 * JSW custom Exception
 */
public class JSWException extends Exception {

    /**
     * Error id
     */
    private int errorType = Constant.EX_UNKNOWN;

    /**
     * others message
     */
    private Object detail = null;

    /**
     * Constructs a <code>com.norromex.globol.JSWException</code> with <code>null</code> as its error detail message.
     */
    public JSWException() {
        // Without an explicit type, errorType stays Constant.EX_UNKNOWN and detail stays null.
        super();
    }

    /**
     * Constructs a <code>com.norromex.globol.JSWException</code> with the specified error id and detail message.
     *
     * @param errorType message error id
     * @param msg       the detail message
     */
    public JSWException(int errorType, String msg) {
        super(msg);
        // errorType is stored as given; it is not checked against the EX_ codes.
        this.errorType = errorType;
    }

    /**
     * Constructs a <code>com.norromex.globol.JSWException</code> with the specified error id and detail message and detail.
     *
     * @param errorType message error id
     * @param msg       the detail message
     * @param detail    the detail
     */
    public JSWException(int errorType, String msg, Object detail) {
        super(msg);
        this.errorType = errorType;
        // detail may be any object, including null.
        this.detail = detail;
    }

    /**
     * Constructs a <code>com.norromex.globol.JSWException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    public JSWException(String msg) {
        super(msg);
    }

    /**
     * Constructs a <code>com.norromex.globol.JSWException</code> with the specified detail message and cause.
     *
     * @param msg   the detail message
     * @param cause the cause for this exception (<code>null</code> value is permitted, and indicates that the cause isn't known).
     */
    public JSWException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs a <code>com.norromex.globol.JSWException</code> with the specified cause.
     *
     * @param cause the cause for this exception (<code>null</code> value is permitted, and indicates that the cause isn't known).
     */
    public JSWException(Throwable cause) {
        super(cause);
    }

    /**
     * get ErrorType
     *
     * @return errorType message error id
     */
    public int getErrorType() {
        // Returns EX_UNKNOWN unless one of the typed constructors set a value.
        return errorType;
    }

    /**
     * get detail info
     *
     * @return detail information
     */
    public Object getDetail() {
        // Null unless the three-argument constructor set it.
        return detail;
    }
}
