/*
 * Lets callers set screen brightness as a float value.
 */
package sk.quadevia.taxiapp;

public interface IBrightness {
    public void setBrightness(float brightness);
}
