/*
 * Stand-in for the JUnique library: receives the messages later starts send to the lock holder.
 */
package it.sauronsoftware.junique;

public interface MessageHandler {
    String handle(String message);
}
