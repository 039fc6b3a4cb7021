/*
 * Callback given a boolean result when a send finishes.
 */
package sk.quadevia.taxiapp;

public interface IOnSendMessageListener {
    public void send(boolean result);
}
