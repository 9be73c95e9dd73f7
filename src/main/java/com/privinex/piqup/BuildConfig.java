package com.privinex.piqup;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
