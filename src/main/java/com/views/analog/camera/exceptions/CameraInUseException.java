/*
 * Unchecked exception that carries only a message string and adds no other state or behavior.
 */
package com.views.analog.camera.exceptions;

public class CameraInUseException extends RuntimeException {
    private static final long serialVersionUID = -1866132102949435675L;

    public CameraInUseException(String message) {
        super(message);
    }
}
