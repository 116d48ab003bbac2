/*
 * Shared loading for processers whose input is a picture file. loadBitmap decodes the file with
 * its longer side limited by pictureLimit, records the decoded size, sets unitScale to carry
 * decoded pixels back to the scaled source width, and turns fully transparent pixels white.
 * loadPixels copies that bitmap into the pixels array and recycles it, so subclasses work on plain
 * ARGB ints. supports accepts only FileType.Picture, and the default generator takes the preview's
 * paths.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renneria.kenjoycnc.gcodeTools.FileType;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;
import com.renneria.kenjoycnc.utils.Utils;

public abstract class PictureProcesser extends BaseProcesser {


    /**
     * Row-major ARGB copy of imageWidth * imageHeight ints filled by loadPixels; subclasses clear
     * it once converted and release drops it.
     */
    protected int[] pixels;
    protected int imageWidth;
    protected int imageHeight;



    public PictureProcesser(GcodeToolsActivity activity, PreviewView previewView) {
        super(activity, previewView);
    }

    @Override
    public boolean supports(FileType fileType) {
        return fileType == FileType.Picture;
    }

    @Override
    public void release(){
        super.release();
        // Runs after the base release has saved state and cancelled the task.
        pixels = null;
    }


    @Override
    public AbstractGcodeGenerator createGenerator() {
        // Uses the paths the preview currently holds; FillProcesser overrides this to add tool
        // size and sorting.
        return new PathGcodeGenerator(previewView.getGcodePaths());
    }

    /**
     * 加载图片
     */
    protected Bitmap loadBitmap() {
        // 获取原始图像大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(config.path, options);
        //宽包含实际尺寸
        float width = options.outWidth * scale;

        //计算缩放
        GcodeToolsSettings settings = GcodeToolsSettings.getInstance();

        //以宽的实际尺寸与限制尺寸比较，得到小值
        float reqWidth = Math.min(settings.pictureLimit, scale * options.outWidth);
        //以高的实际尺寸与限制尺寸比较，得到小值
        float reqHeight = Math.min(settings.pictureLimit, scale * options.outHeight);
        //计算采样率
        int sampleSize = GcodeToolsUtils.calcInSampleSize(options, reqWidth, reqHeight);
        // The longer side becomes the source density and its scaled, capped length the target
        // density, so BitmapFactory resizes by targetSize / densityDpi. For 4000 x 3000, scale
        // 0.5, limit 1000 and sample size 1: density 4000, target 1000, decoded width 1000.
        int densityDpi;
        float targetSize;
        //如果实际图片的宽大于高
        if (options.outWidth > options.outHeight) {
            densityDpi = options.outWidth;
            targetSize = Math.min(settings.pictureLimit, width);
        } else {
            densityDpi = options.outHeight;
            targetSize = Math.min(settings.pictureLimit, options.outHeight * scale);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inScaled = true;
        //采样密度
        options.inDensity = densityDpi;
        //目标密度
        options.inTargetDensity = (int) targetSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // EdgeProcesser thresholds the bitmap in place, which needs a mutable bitmap
        options.inMutable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(config.path, options);
        // On a failed decode null is returned and the sizes from any earlier call stay as they
        // were.
        if (bitmap != null) {
            // Maps decoded pixels back to the scaled source width, which pictureLimit does not
            // cap; in the example above 2000 / 1000 gives 2.
            this.unitScale = width / bitmap.getWidth();
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }

        if (bitmap != null && bitmap.hasAlpha()) {
            int[] pixels = new int[imageWidth * imageHeight];
            // 获得图像的像素值
            bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // 设置透明的像素点为白色
            for (int i = 0; i < pixels.length; i++) {
                // Only pixels that are exactly 0, transparent black, become opaque white; partly
                // transparent pixels keep their value.
                if (pixels[i] == 0) {
                    pixels[i] = 0xffffffff;
                }
            }
            // 更新原图对象
            bitmap.recycle();
            // createBitmap with a config returns a mutable bitmap, so callers can still threshold
            // the replacement in place.
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        }
        return bitmap;
    }

    /**
     * 加载像素
     */
    protected void loadPixels() {
        Bitmap bitmap = loadBitmap();
        if (bitmap != null) {
            // The field stays null when decoding fails, which the subclass prepare methods check.
            pixels = new int[imageWidth * imageHeight];
            bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // The bitmap is recycled once its pixels are copied, so only the int array stays in
            // memory.
            bitmap.recycle();
            Utils.runGc();
        }
    }

}
