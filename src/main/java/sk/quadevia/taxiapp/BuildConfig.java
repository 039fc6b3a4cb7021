package sk.quadevia.taxiapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
