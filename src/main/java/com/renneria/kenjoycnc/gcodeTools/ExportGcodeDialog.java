/*
 * Shows export profiles in a spinner, lets the user edit the chosen profile's values, then
 * generates gcode on a background AsyncTask and writes it to a file in the gcode directory.
 * Choosing a profile calls applySettingsItem, which shows the fields for its machine type and
 * fills every edit box. Pressing either save button copies the boxes back into currentItem, saves
 * all profiles and starts GenerateTask. Its onPostExecute calls saveFile, which closes the dialog,
 * writes the file and notifies the ExportListener only for save-and-send. Dismissing the dialog
 * cancels a running task.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

//导出gcode
public class ExportGcodeDialog extends Dialog implements View.OnClickListener {
    /**
     * Supplied by the caller and handed to GenerateTask when generation starts.
     */
    private AbstractGcodeGenerator generator;

    private ProgressBar progressBar;
    private Button saveButton, cancelButton, saveAndSendButton;
    private EditText fileNameEdit;
    private EditText feedRateEdit, powerEdit, toolOnDelayEdit, toolOffDelayEdit, cutZEdit,
            travelZEdit, cutFeedRateEdit, toolOnEdit, toolOffEdit;
    private TextView infoView;
    private Spinner settingsSpinner;

    /**
     * The same array backs the adapter and is written by saveSettings, so the changes made to an
     * item's fields are what gets persisted.
     */
    private ExportGcodeSettingsItem[] settingsItems;
    private ArrayAdapter<ExportGcodeSettingsItem> adapter;
    /**
     * Set by spinner selection; onClick writes the edited values into it, so a selection must have
     * happened before a save button is pressed.
     */
    private ExportGcodeSettingsItem currentItem;

    /**
     * Holds the running task or null; dismiss cancels it and clears the field.
     */
    private GenerateTask generateTask;
    private ExportListener listener;

    /**
     * Records which button started generation, so saveFile can tell save from save-and-send.
     */
    private View clickedView;

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Delegates to applySettingsItem with the adapter's item at the chosen position.
            applySettingsItem(adapter.getItem(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public ExportGcodeDialog(Context context, AbstractGcodeGenerator generator,
                             String defaultFileName) {
        super(context);
        setContentView(R.layout.layout_export_gcode);

        this.generator = generator;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        saveButton = (Button) findViewById(R.id.btnSave);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        saveAndSendButton = (Button) findViewById(R.id.btnSaveAndSend);
        fileNameEdit = (EditText) findViewById(R.id.editTextFileName);
        feedRateEdit = (EditText) findViewById(R.id.editTextFeedRate);
        powerEdit = (EditText) findViewById(R.id.editTextPower);
        toolOnDelayEdit = (EditText) findViewById(R.id.editTextToolOnDelay);
        toolOffDelayEdit = (EditText) findViewById(R.id.editTextToolOffDelay);
        cutZEdit = (EditText) findViewById(R.id.editTextCutZ);
        travelZEdit = (EditText) findViewById(R.id.editTextTravelZ);
        cutFeedRateEdit = (EditText) findViewById(R.id.editTextCutFeedRate);
        toolOnEdit = (EditText) findViewById(R.id.editTextToolOn);
        toolOffEdit = (EditText) findViewById(R.id.editTextToolOff);
        infoView = (TextView) findViewById(R.id.textViewExportInfo);
        settingsSpinner = (Spinner) findViewById(R.id.spinnerSettings);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveAndSendButton.setOnClickListener(this);

        // Progress and info stay hidden until onClick starts generation.
        progressBar.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);

        fileNameEdit.setText(defaultFileName);

        settingsItems = GcodeToolsSettings.loadExportSettings(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                settingsItems);
        settingsSpinner.setAdapter(adapter);
        settingsSpinner.setOnItemSelectedListener(spinnerListener);
    }

    //设置
    private void saveSettings() {
        GcodeToolsSettings.saveExportSettings(getContext(), settingsItems);
    }

    /**
     * Laser hides the delay and Z rows, Drawing shows only the delays, and Cnc shows only the Z
     * rows.
     */
    private void applySettingsItem(ExportGcodeSettingsItem item) {
        currentItem = item;
        switch (item.type) {
            case Laser:
                findViewById(R.id.layoutOnDelay).setVisibility(View.GONE);
                findViewById(R.id.layoutOffDelay).setVisibility(View.GONE);
                findViewById(R.id.layoutTravelZ).setVisibility(View.GONE);
                findViewById(R.id.layoutCutZ).setVisibility(View.GONE);
                break;
            case Drawing:
                findViewById(R.id.layoutOnDelay).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutOffDelay).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutTravelZ).setVisibility(View.GONE);
                findViewById(R.id.layoutCutZ).setVisibility(View.GONE);
                break;
            case Cnc:
                findViewById(R.id.layoutOnDelay).setVisibility(View.GONE);
                findViewById(R.id.layoutOffDelay).setVisibility(View.GONE);
                findViewById(R.id.layoutTravelZ).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutCutZ).setVisibility(View.VISIBLE);
                break;
        }

        // Every box is filled, hidden ones included, because onClick reads all of them back into
        // the item whatever its type.
        feedRateEdit.setText(String.valueOf(item.feedRate));
        powerEdit.setText(String.valueOf(item.s));
        toolOnDelayEdit.setText(String.valueOf(item.toolOnDelay));
        toolOffDelayEdit.setText(String.valueOf(item.toolOffDelay));
        cutFeedRateEdit.setText(String.valueOf(item.cutFeedRate));
        cutZEdit.setText(String.valueOf(item.cutZ));
        travelZEdit.setText(String.valueOf(item.travelZ));
        toolOnEdit.setText(item.toolOnCmd);
        toolOffEdit.setText(item.toolOffCmd);
    }

    //生成gcode文件
    private void saveFile(String gcode) {
        // Closes first, then writes; the edit box still holds the file name after the dialog is
        // gone.
        dismiss();

        String fileName = fileNameEdit.getText().toString();
        String gcodeDirPath = Utils.getGcodeDirPath();
        if (gcodeDirPath != null) {
            // Adds .gcode only when the name has no dot: "part" becomes part.gcode, while
            // "part.nc" is kept.
            if (!fileName.contains("."))
                fileName += ".gcode";
            File file = new File(gcodeDirPath, fileName);

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(gcode);
                writer.flush();
                Toast.makeText(getContext(), getContext().getString(R.string.saved_to_path) + file.getPath(), Toast.LENGTH_LONG).show();

                // Reached only after write and flush succeed, and only for the save-and-send
                // button.
                if (listener != null && clickedView == saveAndSendButton)
                    listener.onExported(file.getPath());
            } catch (IOException e) {
                // A failed write prints the stack trace and skips both the toast and the listener.
                e.printStackTrace();
            } finally {
                // Closed in finally so the file handle is released on failure too.
                try {
                    if (writer != null)
                        writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // A null gcode directory means nothing is written.
            Toast.makeText(getContext(), R.string.external_storage_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    public void setExportListener(ExportListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        if (generateTask != null) {
            // cancel(true) interrupts the worker and makes AsyncTask call onCancelled on the UI
            // thread instead of onPostExecute.
            generateTask.cancel(true);
            generateTask = null;
        }
        super.dismiss();
    }

    //生成gcode
    private class GenerateTask extends AsyncTask<AbstractGcodeGenerator, Float, String>
            implements PathGcodeGenerator.ProcessListener {
        /**
         * Captured in generate so onCancelled can reach it; it stays null if the task is cancelled
         * before doInBackground runs.
         */
        private AbstractGcodeGenerator generator;

        protected String generate(AbstractGcodeGenerator... generators) {
            generator = generators[0];
            // Registers as progress listener before generating, so progress reported from the
            // worker thread reaches onProgress.
            generator.setProcessListener(this);
            generator.generate();
            return generator.getGcode();
        }

        @Override
        public void onProgress(float progress) {
            // publishProgress hands the value to onProgressUpdate on the UI thread, where the
            // ProgressBar can be touched.
            publishProgress(progress);
        }

        protected void onResult(String gcode) {
            // Skips writing if the task has been cancelled.
            if (!isCancelled())
                saveFile(gcode);
        }

        protected void updateProgressBar(Float... values) {
            // Scales the reported value by 100 and rounds, so 0.456 sets the bar to 46.
            progressBar.setProgress(Math.round(values[0] * 100));
        }

        @Override
        protected String doInBackground(AbstractGcodeGenerator... abstractGcodeGenerators) {
            // Runs on the executor thread; the result goes to onPostExecute on the UI thread.
            return generate(abstractGcodeGenerators);
        }

        @Override
        protected void onCancelled() {
            if (generator != null)
                generator.cancel();
        }

        @Override
        protected void onPostExecute(String s) {
            onResult(s);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            updateProgressBar(values);
        }
    }

    public interface ExportListener {
        /**
         * Receives the path of the file written by save-and-send.
         */
        void onExported(String filePath);
    }

    @Override
    public void onClick(View view) {
        // Any view other than cancel starts generation, so both save buttons share this path.
        if (view == cancelButton) {
            dismiss();
        } else {
            // Both save buttons are disabled so a second task cannot start while one runs.
            saveButton.setEnabled(false);
            saveAndSendButton.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);
            infoView.setVisibility(View.VISIBLE);

            this.clickedView = view;

            // The typed values go into the selected profile, so the gcode and the saved profiles carry them.
            currentItem.feedRate = (int) Utils.readFloatFromText(feedRateEdit);
            // The float read from the box is cast to int, which drops any fraction: 1500.7 becomes
            // 1500.
            currentItem.s = (int) Utils.readFloatFromText(powerEdit);
            currentItem.toolOnDelay = Utils.readFloatFromText(toolOnDelayEdit);
            currentItem.toolOffDelay = Utils.readFloatFromText(toolOffDelayEdit);
            currentItem.cutFeedRate = (int) Utils.readFloatFromText(cutFeedRateEdit);
            currentItem.cutZ = Utils.readFloatFromText(cutZEdit);
            currentItem.travelZ = Utils.readFloatFromText(travelZEdit);
            currentItem.toolOnCmd = toolOnEdit.getText().toString();
            currentItem.toolOffCmd = toolOffEdit.getText().toString();
            saveSettings();

            //生成进度
            generateTask = new GenerateTask();
            // The chosen profile becomes the shared exportSettings before the task starts.
            GcodeToolsSettings.getInstance().exportSettings = currentItem;
            saveSettings();

            // Runs on the app's own executor instead of AsyncTask's default one.
            generateTask.executeOnExecutor(RenneriaCNCApp.executor, generator);
        }
    }
}
