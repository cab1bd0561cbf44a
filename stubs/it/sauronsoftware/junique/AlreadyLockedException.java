/*
 * Stand-in for the JUnique library (not served by any registry here): thrown when another
 * process already holds the lock of an id.
 */
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String id) {
        super("lock already held: " + id);
    }
}
