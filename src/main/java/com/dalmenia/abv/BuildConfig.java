package com.dalmenia.abv;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
