// Stands in for GalleryPick's com.yancy.gallerypick.config.GalleryConfig: the picker's options.
// A config reads its builder, so a change made through getBuilder() applies to it.
package com.yancy.gallerypick.config;

import com.yancy.gallerypick.inter.IHandlerCallBack;
import com.yancy.gallerypick.inter.ImageLoader;

public class GalleryConfig {
    private final Builder builder;

    private GalleryConfig(Builder builder) {
        this.builder = builder;
    }

    /** The builder behind this config. */
    public Builder getBuilder() {
        return builder;
    }

    public ImageLoader getImageLoader() {
        return builder.imageLoader;
    }

    public IHandlerCallBack getIHandlerCallBack() {
        return builder.callBack;
    }

    /** Folder under external storage where the camera puts its pictures. */
    public String getFilePath() {
        return builder.filePath;
    }

    public boolean isMultiSelect() {
        return builder.multiSelect;
    }

    public boolean isShowCamera() {
        return builder.showCamera;
    }

    public static class Builder {
        private ImageLoader imageLoader;
        private IHandlerCallBack callBack;
        private String provider;
        private String filePath = "/Gallery/Pictures";
        private boolean multiSelect;
        private boolean showCamera;

        public Builder imageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public Builder iHandlerCallBack(IHandlerCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        /** The FileProvider authority camera pictures are shared through. */
        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        /** Several pictures may be chosen. */
        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        /** The grid starts with a camera cell. */
        public Builder isShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        public GalleryConfig build() {
            return new GalleryConfig(this);
        }
    }
}
