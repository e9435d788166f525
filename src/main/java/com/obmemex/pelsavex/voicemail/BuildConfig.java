package com.obmemex.pelsavex.voicemail;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
