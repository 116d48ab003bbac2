package com.renneria.kenjoycnc;

public final class BuildConfig {
}
