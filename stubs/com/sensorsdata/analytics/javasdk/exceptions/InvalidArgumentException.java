/*
 * Stand-in for the Sensors Analytics SDK (not served by any registry here): a record that cannot
 * be sent as built.
 */
package com.sensorsdata.analytics.javasdk.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
