/*
 * A sound known by SoundPool id and TTS earcon; the implementers use -1 and null while unloaded.
 */
package sk.quadevia.taxiapp;

public interface ISound {
    public int getSoundId();

    public String getEarcon();
}
