package ixvaria.MHSC.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
