package com.j1.healthcare.doctor;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
