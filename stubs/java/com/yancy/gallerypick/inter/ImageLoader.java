// Stands in for GalleryPick's com.yancy.gallerypick.inter.ImageLoader: shows a picture file in
// an ImageView of the picker's grid.
package com.yancy.gallerypick.inter;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    /** Shows the picture at path in imageView, decoded for width x height pixels. */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
