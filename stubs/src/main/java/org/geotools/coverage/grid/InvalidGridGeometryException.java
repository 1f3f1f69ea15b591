/*
 * Stand-in for GeoTools' InvalidGridGeometryException (GeoTools is not served by Maven Central).
 */
package org.geotools.coverage.grid;

/**
 * Error of a grid geometry that cannot give the requested value.
 */
public class InvalidGridGeometryException extends RuntimeException {

    public InvalidGridGeometryException(String message) {
        super(message);
    }
}
