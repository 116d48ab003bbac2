/*
 * Shadows TabHost and TabHost.TabSpec with empty classes, so Robolectric keeps the real tab
 * switching the File tab tests depend on.
 */
package com.renneria.kenjoycnc;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and never shows or hides their content.
 * These shadows implement nothing, so the real TabHost code runs, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
