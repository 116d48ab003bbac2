/*
 * Previews the characters of a G-code font in a grid and can save a remote font into the app's
 * private gcodeFonts directory. onCreate reads the intent extras "key" and "local" and hands the
 * key to loadFont, which parses a local file at once or starts LoadTask to fetch the object from
 * the OSS bucket; either way each CharItem goes into the adapter. clickDownload checks for an
 * existing copy and asks before overwriting it, then starts a DownloadTask whose progress dialog
 * can cancel it. The loaded font is held in gcodeFont and released in onDestroy.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.renneria.kenjoycnc.Constants;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.net.BosUtils;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PreviewFontActivity extends AppCompatActivity {
    private GridView gridView;
    private boolean isLocal;
    private CharAdapter charAdapter;

    private GcodeFont gcodeFont;
    private LoadTask loadTask;
    private DownloadTask downloadTask;
    /**
     * Set by loadFont and read later by clickDownload and startDownload, so it holds the key the
     * activity was opened with.
     */
    private String fontKey;


    /**
     * Given to the progress dialog in onPreExecute, after startDownload has assigned downloadTask.
     * cancel(true) makes AsyncTask skip onPostExecute, so no toast or finish follows a cancelled
     * download.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            downloadTask.cancel(true);
        }
    };

    /**
     * Builds a new task on each call because an AsyncTask instance can be executed only once. It
     * runs on the shared app executor with fontKey as its single parameter.
     */
    private void startDownload() {
        downloadTask = new DownloadTask();
        downloadTask.executeOnExecutor(RenneriaCNCApp.executor, fontKey);
    }


    /**
     * The key is kept in fontKey so clickDownload can reuse it. A local font loads synchronously
     * on the UI thread, and a failure is only logged, so the failure text stays hidden. A remote
     * font loads on the app executor.
     */
    private void loadFont(String key) {
        fontKey = key;

        findViewById(R.id.tvPreViewFailed).setVisibility(View.GONE);

        if (isLocal) {
            gcodeFont = new GcodeFont();
            gcodeFont.fileName = key;
            try {
                gcodeFont.load(new FileInputStream(gcodeFont.getFile()));
                for (CharItem item : gcodeFont.getAllChars()) {
                    charAdapter.addItem(item);
                }
                charAdapter.setScale(gcodeFont.fontSize);
                charAdapter.setFilter(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadTask = new LoadTask();
            loadTask.executeOnExecutor(RenneriaCNCApp.executor, key);
        }
    }

    public void clickCancel(View view) {
        finish();
    }

    /**
     * Works on the key loadFont stored. If the target file exists, the download starts only on the
     * positive button, and any button closes the dialog.
     */
    public void clickDownload(View view) {
        File gcodeFonts = getDir("gcodeFonts", MODE_PRIVATE);
        // The name download() writes, e.g. "fonts/song.gfont" gives "song_download.gfont".
        String fileName = fontKey.substring(fontKey.lastIndexOf("/") + 1, fontKey.lastIndexOf(".")) + "_download.gfont";
        File file = new File(gcodeFonts, fileName);
        if (file.exists()) {
            Utils.showConfirmDialog(this, R.string.font_already_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startDownload();
                    }
                    dialog.dismiss();
                }
            });
        } else {
            startDownload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_font);

        gridView = (GridView) findViewById(R.id.gridView);
        charAdapter = new CharAdapter(this);
        gridView.setAdapter(charAdapter);

        // Without the "local" extra the font is treated as remote and fetched from the bucket.
        String key = getIntent().getStringExtra("key");
        isLocal = getIntent().getBooleanExtra("local", false);
        if (isLocal) {
            findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
        }

        loadFont(key);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        charAdapter.refresh();
        // gcodeFont stays null when a remote load failed or has not finished.
        if (gcodeFont != null) {
            gcodeFont.release();
        }
    }

    /**
     * Fetches the object named by params[0] from Constants.BUCKET_NAME and parses it off the UI
     * thread. It returns null when no OSS client is available or any step throws, and showFont
     * turns that null into the failure text.
     */
    private class LoadTask extends AsyncTask<String, Integer, GcodeFont> {
        @Override
        protected GcodeFont doInBackground(String... params) {
            OSSClient client = BosUtils.getOssClient(getApplicationContext());
            if (client == null) {
                return null;
            }

            try {
                InputStream inputStream = client.getObject(new GetObjectRequest(Constants.BUCKET_NAME, params[0])).getObjectContent();
                GcodeFont gcodeFont = new GcodeFont();
                gcodeFont.fileName = params[0];
                gcodeFont.load(inputStream);
                return gcodeFont;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(GcodeFont gcodeFont) {
            showFont(gcodeFont);
        }

        /**
         * Runs on the UI thread via onPostExecute. It stores the result in the activity field so
         * onDestroy can release it, and fills the adapter in the order getAllChars gives.
         */
        protected void showFont(GcodeFont gcodeFont) {
            PreviewFontActivity.this.gcodeFont = gcodeFont;

            if (gcodeFont != null) {
                for (CharItem item : gcodeFont.getAllChars()) {
                    charAdapter.addItem(item);
                }

                charAdapter.setScale(gcodeFont.fontSize);
                charAdapter.setFilter(null);
            } else {
                findViewById(R.id.tvPreViewFailed).setVisibility(View.VISIBLE);
            }
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showResult(aBoolean);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PreviewFontActivity.this, getString(R.string.download), getString(R.string.downloading_font), false, true, cancelListener);
        }

        /**
         * Dismisses the dialog opened in onPreExecute. On success it shows a toast and closes the
         * activity; on failure it shows a toast and leaves the preview open.
         */
        protected void showResult(Boolean result) {
            progressDialog.dismiss();

            if (result) {
                Toast.makeText(PreviewFontActivity.this, R.string.download_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(PreviewFontActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Streams the object to the gcodeFonts directory and marks the file read-only. It returns
         * false without touching disk when no OSS client is available, and also after any
         * exception.
         */
        protected Boolean download(String... keys) {
            OSSClient ossClient = BosUtils.getOssClient(getApplicationContext());
            if (ossClient == null) {
                return false;
            }

            String key = keys[0];

            File gcodeFonts = getDir("gcodeFonts", MODE_PRIVATE);
            // Uses the same name rule as clickDownload, so the overwrite check there looks at this
            // file.
            String fileName = key.substring(key.lastIndexOf("/") + 1, key.lastIndexOf(".")) + "_download.gfont";
            File file = new File(gcodeFonts, fileName);
            FileOutputStream fileOutputStream = null;
            try {
                InputStream inputStream = ossClient.getObject(new GetObjectRequest(Constants.BUCKET_NAME, key)).getObjectContent();
                // An earlier download of this font was left read-only.
                file.setWritable(true);
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[512];
                int n;
                // read returns -1 at end of stream. Each pass writes only the n bytes read, so a
                // short final chunk is not padded to 512.
                while ((n = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, n);
                }
                fileOutputStream.close();
                inputStream.close();

                // Set only after the full copy and close, so a file left read-only holds a
                // complete download.
                file.setReadOnly();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // Removes a partly written file so no truncated font is left behind. A font
                // downloaded before stays when the object could not be fetched.
                if (fileOutputStream != null && file.exists()) {
                    file.delete();
                }
            }
            return false;
        }
    }
}
