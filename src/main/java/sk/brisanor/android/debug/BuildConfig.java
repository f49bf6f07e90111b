package sk.brisanor.android.debug;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
