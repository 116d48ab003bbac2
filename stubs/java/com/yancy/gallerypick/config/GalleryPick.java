// Stands in for GalleryPick's com.yancy.gallerypick.config.GalleryPick: opens the picture picker
// or the camera with the current config.
package com.yancy.gallerypick.config;

import android.app.Activity;
import android.content.Intent;

import com.yancy.gallerypick.activity.GalleryActivity;

public class GalleryPick {
    private static GalleryPick instance;
    private GalleryConfig config;

    public static GalleryPick getInstance() {
        if (instance == null) {
            instance = new GalleryPick();
        }
        return instance;
    }

    public GalleryPick setGalleryConfig(GalleryConfig config) {
        this.config = config;
        return this;
    }

    public GalleryConfig getGalleryConfig() {
        return config;
    }

    /** Opens the grid of pictures. */
    public void open(Activity activity) {
        open(activity, false);
    }

    /** Takes a photo. */
    public void openCamera(Activity activity) {
        open(activity, true);
    }

    private void open(Activity activity, boolean camera) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra(GalleryActivity.EXTRA_CAMERA, camera);
        activity.startActivity(intent);
    }
}
