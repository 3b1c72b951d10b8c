package jp.co.jalmelin.nigaoe;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
