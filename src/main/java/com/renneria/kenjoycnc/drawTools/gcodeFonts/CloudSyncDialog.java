/*
 * Backs up the user's font files to an OSS bucket and restores them from it, keeping each user's
 * files under a prefix built from an ossid returned by a login request. Backup and Recover first
 * check that the login result still matches the typed credentials. If it does not, they record
 * which action was wanted and log in, and the login callback starts that action again. Transfers
 * run as AsyncTasks on the app's shared executor, report progress into the dialog's bar and
 * re-enable their button when done. Cancel stops any running task and closes the dialog, and a
 * successful recover notifies the Callback.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.renneria.kenjoycnc.Constants;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.net.BosUtils;
import com.renneria.kenjoycnc.net.NetUtils;
import com.renneria.kenjoycnc.utils.FontUtils;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CloudSyncDialog extends Dialog implements View.OnClickListener {


    private ProgressBar progressBar;
    private TextView infoText;
    private EditText usernameInput;
    private EditText passwordInput;
    private UploadCloudTask uploadTask;
    private DownloadTask downloadTask;
    private Callback callback;
    private Button recoverButton;
    private Button backupButton;
    private Button cancelButton;

    private SharedPreferences preferences;
    /**
     * Login result used to build the object prefix; null means a login is needed before any
     * transfer.
     */
    private String ossId;
    // action to resume after login: 1 = backup, 2 = recover
    private int pendingAction;
    private ProgressDialog progressDialog;
    private Context context;

    /**
     * Called only after a download finishes with every listed font written.
     */
    interface Callback {
        void onRecovered();
    }

    public CloudSyncDialog(@NonNull Context context, Callback callback) {
        super(context, android.R.style.Theme_Material_Dialog_Alert);
        this.callback = callback;
        this.context = context;
        setTitle(R.string.upload_cloud);
        setContentView(R.layout.layout_fonts_cloud);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        infoText = (TextView) findViewById(R.id.tvInfo);
        usernameInput = (EditText) findViewById(R.id.etUsername);
        passwordInput = (EditText) findViewById(R.id.etPassword);
        recoverButton = (Button) findViewById(R.id.btnRecover);
        backupButton = (Button) findViewById(R.id.btnBackup);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        recoverButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        infoText.setText("");
        // Prefills the fields with the credentials saved by the last login attempt.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        usernameInput.setText(preferences.getString("cloud_username", ""));
        passwordInput.setText(preferences.getString("cloud_password", ""));
    }

    /**
     * Credentials are saved at each login, so typed values that differ from the saved ones mean
     * ossId may belong to another account and is dropped.
     */
    private void invalidateOssId() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String _username = preferences.getString("cloud_username", ""),
                _password = preferences.getString("cloud_password", "");
        if (!_username.equals(username) || !_password.equals(password)) {
            ossId = null;
        }
    }

    private void startDownload(OSSClient client) {
        recoverButton.setEnabled(false);
        downloadTask = new DownloadTask();
        downloadTask.dialog = this;
        // The client is the task's only parameter; the task reads ossId through its dialog field.
        downloadTask.executeOnExecutor(RenneriaCNCApp.executor, client);
    }

    /**
     * Credentials are saved before the reply arrives, so later invalidateOssId checks compare
     * against them even when this login fails.
     */
    private void login() {
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(getContext(), R.string.check_user, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("act", "1");
        preferences.edit()
                .putString("cloud_username", username)
                .putString("cloud_password", password)
                .apply();

        progressDialog = ProgressDialog.show(context, "请等待", "正在登陆");
        String url = "/kvenjoyweb/drawsoftdo";
        NetUtils.request(url, params, new NetUtils.NetCallback() {
            @Override
            public void onResult(final JSONObject response) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        infoText.setText(null);
                        if (response != null) {
                            if (!response.has("error")) {
                                // optString gives an empty string when ossid is absent, and that
                                // still counts as logged in.
                                ossId = response.optString("ossid");
                                // Resumes the action that asked for the login; the retry passes
                                // invalidateOssId because the saved credentials now match the
                                // typed ones.
                                if (pendingAction == 1) {
                                    startUpload();
                                } else if (pendingAction == 2) {
                                    startRecover();
                                }
                                return;
                            } else {
                                Toast.makeText(getContext(), response.optString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void startUpload() {
        invalidateOssId();
        // Without a valid ossId the upload waits for login to succeed and call back here.
        if (ossId == null) {
            pendingAction = 1;
            login();
            return;
        }

        OSSClient client = BosUtils.getOssClient(getContext());
        if (client == null) {
            Toast.makeText(getContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Re-enabled in UploadCloudTask.showResult.
        backupButton.setEnabled(false);
        List<File> files = FontUtils.listFontFiles();


        uploadTask = new UploadCloudTask();
        uploadTask.dialog = this;
        // Parameter order matters: the task casts index 0 to the client and index 1 to the file
        // list.
        uploadTask.executeOnExecutor(RenneriaCNCApp.executor, client, files);
    }

    private void startRecover() {
        invalidateOssId();
        if (ossId == null) {
            pendingAction = 2;
            login();
            return;
        }
        final OSSClient client = BosUtils.getOssClient(getContext());
        if (client == null) {
            Toast.makeText(getContext(), R.string.check_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Existing files in the private gcodeFonts directory trigger a confirm prompt first; with
        // none, the download starts at once.
        File[] fontFiles = getContext().getDir("gcodeFonts", Context.MODE_PRIVATE).listFiles();
        if (fontFiles != null && fontFiles.length > 0) {
            Utils.showConfirmDialog(getContext(), R.string.down_cloud_fonts_tips, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Only the positive button starts the download; any button closes the
                        // prompt.
                        startDownload(client);
                    }
                    dialog.dismiss();
                }
            });
        } else startDownload(client);
    }

    @Override
    public void onClick(View v) {
        // Each task also checks isCancelled after every file; a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so showResult does not run.
        if (v == cancelButton) {
            if (uploadTask != null) {
                uploadTask.cancel(true);
                uploadTask = null;
            }
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            dismiss();
        } else if (v == backupButton) {
            startUpload();
        } else if (v == recoverButton) {
            startRecover();
        }
    }

    /**
     * Static, reaching the dialog only through this field, which must be set before
     * executeOnExecutor because onPreExecute already uses it.
     */
    static class DownloadTask extends AsyncTask {
        CloudSyncDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog.infoText.setText(R.string.user_fonts_downloading);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return downloadFonts(params);
        }

        protected Boolean downloadFonts(Object[] params) {
            OSSClient client = (OSSClient) params[0];
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest(Constants.BUCKET_NAME);
            // Lists only objects under this user's prefix, user_fonts/<ossid>/.
            listObjectsRequest.setPrefix("user_fonts/" + dialog.ossId + "/");
            File dir = FontUtils.getFontsDir();
            File file = null;
            try {
                List<OSSObjectSummary> items = client.listObjects(listObjectsRequest).getObjectSummaries();
                for (int i = 0; i < items.size(); i++) {
                    OSSObjectSummary summary = items.get(i);
                    String key = summary.getKey();
                    // Keys without .gfont are skipped but still count in the progress total, so
                    // the bar can jump in uneven steps.
                    if (key.indexOf(".gfont") != -1) {
                        InputStream inStream = client.getObject(new GetObjectRequest(summary.getBucketName(), key)).getObjectContent();
                        // Saved under the last path segment, so user_fonts/abc/x.gfont becomes
                        // x.gfont in the fonts directory.
                        file = new File(dir, key.substring(key.lastIndexOf("/") + 1));
                        OutputStream outStream = new FileOutputStream(file);
                        byte[] buffer = new byte[256];
                        int read;
                        while ((read = inStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, read);
                        }
                        outStream.close();
                        inStream.close();
                        // written whole, so a later failure leaves it
                        file = null;
                        publishProgress(new Float[]{(i + 1) / (float) items.size()});
                        // Cancellation is checked only between files, so the current file finishes
                        // writing first.
                        if (isCancelled()) return false;
                    }
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Deletes only a partly written file; files completed earlier stay.
                if (file != null && file.exists()) file.delete();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Float[]) values);
        }

        protected void updateProgress(Float[] values) {
            // Maps the fraction onto a 0 to 100 scale: 2 of 5 items gives 0.4 and progress 40.
            dialog.progressBar.setProgress(Math.round(values[0] * 100));
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }

        protected void showResult(Boolean ok) {
            dialog.recoverButton.setEnabled(true);
            if (ok) {
                dialog.dismiss();
                Toast.makeText(dialog.getContext(), R.string.recover_success, Toast.LENGTH_SHORT).show();
                // The callback runs after dismiss, so the caller learns of the new fonts once the
                // dialog has closed.
                dialog.callback.onRecovered();
            } else {
                Toast.makeText(dialog.getContext(), R.string.recover_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirrors DownloadTask, taking the client and then the file list as parameters.
     */
    static class UploadCloudTask extends AsyncTask {
        CloudSyncDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog.infoText.setText(R.string.uploading);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadFonts(params);
        }

        protected Boolean uploadFonts(Object[] params) {
            OSSClient client = (OSSClient) params[0];
            List<File> files = (List<File>) params[1];
            String prefix = "user_fonts/" + dialog.ossId + "/";
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                try {
                    // Each file is read whole into memory and stored under the prefix plus its
                    // file name.
                    byte[] content = IOUtils.readStreamAsBytesArray(new FileInputStream(file));
                    PutObjectRequest request = new PutObjectRequest(Constants.BUCKET_NAME, prefix + file.getName(), content);
                    client.putObject(request);
                    publishProgress(new Float[]{(i + 1) / (float) files.size()});
                    if (isCancelled()) return false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The first failure stops the run; files sent before it stay in the bucket.
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Float[]) values);
        }

        protected void updateProgress(Float[] values) {
            dialog.progressBar.setProgress(Math.round(values[0] * 100));
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }

        /**
         * Success closes the dialog; failure leaves it open so Backup can be pressed again.
         */
        protected void showResult(Boolean ok) {
            dialog.backupButton.setEnabled(true);
            if (ok) {
                dialog.dismiss();
                Toast.makeText(dialog.getContext(), R.string.backup_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(dialog.getContext(), R.string.backup_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
