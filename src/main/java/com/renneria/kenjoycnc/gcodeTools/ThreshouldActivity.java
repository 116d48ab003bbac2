/*
 * Lets the user choose a black-and-white threshold for an image file: the image is decoded at a
 * reduced size, binarised by native code on the app executor, and shown, and each slider release
 * runs it again. A threshold of 0 when the worker runs makes NativeLib compute one. The worker
 * decodes the shared bitmap on first use and showResult on the UI thread reads its size. clickDone
 * returns the current value in the "threshould" extra.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.utils.Utils;

public class ThreshouldActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener{
    private ImageView imageView;
    private String filePath;
    private Bitmap bitmap;
    private SeekBar seekBar;
    private ProgressBar progressBar;

    /**
     * Taken from the slider at each start; the worker replaces it only when it is still 0.
     */
    private int threshold;
    private AsyncTask binTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threshould);

        filePath = getIntent().getStringExtra("filePath");
        threshold = getIntent().getIntExtra("threshould", 0);

        imageView = (ImageView)findViewById(R.id.imageView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        seekBar = (SeekBar)findViewById(R.id.seekBarBin);
        seekBar.setOnSeekBarChangeListener(this);

        // A zero from the intent leaves the slider at its layout default.
        if (threshold != 0) {
            seekBar.setProgress(threshold);
        }

        startBinarization();
    }

    /**
     * Reads only the size first, then decodes with an inSampleSize from calcInSampleSize against
     * 1000 x 1000, which cuts each dimension by that factor. The result is also stored in the
     * bitmap field.
     */
    private Bitmap decodeImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        float targetWidth = 1000;
        float targetHeight = 1000;

        int sampleSize = GcodeToolsUtils.calcInSampleSize(options, targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        bitmap = BitmapFactory.decodeFile(filePath, options);

        final String extension = Utils.getExtension(filePath);
        // Chosen by file-name extension alone, ignoring case; the new bitmap replaces the decoded
        // one, which is recycled.
        if (extension.equalsIgnoreCase("png")) {
            Bitmap newBitmap = GcodeToolsUtils.fillWhiteBackground(bitmap);
            bitmap.recycle();
            bitmap = newBitmap;
        }

        return bitmap;
    }

    /**
     * Binarises off the UI thread and hands the per-pixel result to showResult on the UI thread.
     */
    private class BinTask extends AsyncTask<Object, Float, byte[]> {
        @Override
        protected byte[] doInBackground(Object... objects) {
            return doBinarize(objects);
        }

        @Override
        protected void onPostExecute(byte[] result) {
            applyResult(result);
        }

        protected byte[] doBinarize(Object[] objects) {
            //在次进行图片区域化处理
            if (bitmap == null) {
                bitmap = decodeImage(filePath);
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // Pixels are row-major, width * height ints, one per pixel.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            if (threshold == 0) {
                threshold = NativeLib.getThreshold(pixels);
            }

            // One result byte per pixel; showResult draws 0x01 as black and anything else as
            // white.
            return NativeLib.binaryzation(pixels, threshold);
        }


        protected void applyResult(byte[] result) {
            showResult(result);
        }
    }

    /**
     * A new task is made on each call; binTask holds only the latest one, which onDestroy cancels.
     */
    private void startBinarization() {
        progressBar.setVisibility(View.VISIBLE);

        threshold = seekBar.getProgress();

        binTask = new BinTask();
        binTask.executeOnExecutor(RenneriaCNCApp.executor);
    }

    private void showResult(byte[] result) {
        progressBar.setVisibility(View.GONE);

        // The result must hold at least width * height bytes, since it is indexed pixel by pixel.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        for (int i = 0; i < pixels.length; i++) {
            if (result[i] == (byte)0x01) {
                pixels[i] = 0;
            } else {
                pixels[i] = 0xffffff;
            }
        }

        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
        Bitmap bin = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
        imageView.setImageBitmap(bin);

        // Puts a computed threshold back on the slider so the next run and clickDone use it.
        seekBar.setProgress(threshold);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only releasing the slider starts a run, so one drag gives one binarisation.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        startBinarization();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // binTask is always set in onCreate; cancel(true) may interrupt a running decode. It is
        // cancelled before the bitmap is recycled, so a worker that then fails on it ends as
        // cancelled instead of crashing the app.
        binTask.cancel(true);

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        Utils.runGc();
    }

    public void clickDone(View view) {
        Intent intent = new Intent();
        // Returns the last threshold used, including one NativeLib computed.
        intent.putExtra("threshould", threshold);

        setResult(RESULT_OK, intent);

        finish();
    }
}
