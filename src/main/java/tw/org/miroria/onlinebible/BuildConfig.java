package tw.org.miroria.onlinebible;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
