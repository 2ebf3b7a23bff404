/*
 * Unchecked exception holding just a caller-supplied message, with no extra fields or logic.
 */
package com.views.analog.camera.exceptions;

public class InvalidSurfaceException extends RuntimeException {
    private static final long serialVersionUID = -7238661340093544496L;

    public InvalidSurfaceException(String msg) {
        super(msg);
    }
}
