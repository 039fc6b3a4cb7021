/*
 * One-method callback interface; holders invoke timeout() with no arguments and no result.
 */
package sk.quadevia.taxiapp.widgets;

public interface ITimeoutListener {
    public void timeout();
}
