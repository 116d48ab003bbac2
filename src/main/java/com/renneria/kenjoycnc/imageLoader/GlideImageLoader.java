/*
 * Lets the gallery picker library load its images through Glide. Each call loads the file at path
 * into imageView, decoded at the requested cell size and cropped to fill it.
 */
package com.renneria.kenjoycnc.imageLoader;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yancy.gallerypick.inter.ImageLoader;

import java.io.File;

/**
 * Loads the picker's thumbnails with Glide, cropped to fill the cell.
 */
public class GlideImageLoader implements ImageLoader {
    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity)
                .load(new File(path))
                .centerCrop()
                .override(width, height)
                .into(imageView);
    }
}
