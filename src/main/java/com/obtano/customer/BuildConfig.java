package com.obtano.customer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
