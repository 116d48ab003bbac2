/*
 * A dialog that asks for a name and writes the given note text to "<name>.txt" in the note
 * directory on the app's shared executor, showing a progress bar while the write runs and a toast
 * with the result. The last name entered is kept in a static field, so the next dialog opens with
 * it.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveNoteDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Static, so the name is shared by all instances and outlives each dialog.
     */
    private static String defaultName = "未命名";
    private String noteContent;
    private EditText nameInput;
    private SavingTask savingTask;

    public SaveNoteDialog(Context context, String note) {
        super(context);
        noteContent = note;
        setTitle(R.string.save);
        setContentView(R.layout.layout_save_note);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        nameInput = (EditText) findViewById(R.id.etName);
        nameInput.setText(defaultName);
    }


    private void startSaving(String name) {
        // executeOnExecutor returns the task itself; it is kept so that Cancel can stop it.
        savingTask = (SavingTask) new SavingTask().executeOnExecutor(RenneriaCNCApp.executor, name, noteContent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSave) {
            // Stored before the emptiness check, so even an empty entry becomes the default shown
            // next time.
            defaultName = nameInput.getText().toString();
            if (TextUtils.isEmpty(defaultName)) {
                Toast.makeText(getContext(), R.string.enter_name, Toast.LENGTH_LONG).show();
            } else {
                startSaving(defaultName);
            }
        } else {
            if (savingTask != null) {
                // The task is cancelled with interruption; once it is cancelled, onPostExecute
                // does not run.
                savingTask.cancel(true);
            }
            dismiss();
        }
    }

    private class SavingTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Overwrites any note of the same name, encodes the text as UTF-8 and reports false on an
         * IOException.
         */
        Boolean writeNoteFile(String... params) {
            String noteName = params[0];
            String content = params[1];
            File dir = Utils.getNoteDir();
            File noteFile = new File(dir, noteName + ".txt");
            // the stream is closed also when the write fails
            try (FileOutputStream out = new FileOutputStream(noteFile)) {
                out.write(content.getBytes("utf-8"));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Runs for both success and failure: hides the progress bar, shows the matching toast and
         * closes the dialog.
         */
        void onSaveResult(Boolean result) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            Toast.makeText(getContext(), result ? R.string.save_success : R.string.save_failed, Toast.LENGTH_LONG).show();
            dismiss();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return writeNoteFile(params);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            onSaveResult(saved);
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
    }
}
