/*
 * Checked exception with a message and a cause, declared by the resource request methods.
 */
package io.lorvorix.exception;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiException(String message, Throwable e) {
        super(message, e);
    }

}
