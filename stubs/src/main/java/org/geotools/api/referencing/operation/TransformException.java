/*
 * Stand-in for GeoTools' TransformException (GeoTools is not served by Maven Central).
 */
package org.geotools.api.referencing.operation;

/**
 * Error of a coordinate transform.
 */
public class TransformException extends Exception {

    public TransformException(String message) {
        super(message);
    }
}
