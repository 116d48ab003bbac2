/*
 * Takes the user from a source file to a finished G-code file and returns that file's path as the
 * activity result. A picture, SVG or PDF is chosen through the gallery picker, the camera or a
 * file browser, and loadFile records it in config and fills the type spinner. A PDF page goes
 * first through PDFOptionActivity (request 3), which returns an image; any picture then goes to
 * ThreshouldActivity (request 2) before the options drawer opens. clickUpdate works out a scale
 * from the size field and starts the current processer, which reports back through onProgress and
 * onFinished. clickNextStep hands the processer's generator to ExportGcodeDialog, and the exported
 * path is passed to finishWithResult.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
import com.renneria.kenjoycnc.gcodeTools.processer.BaseProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.Config;
import com.renneria.kenjoycnc.gcodeTools.processer.EdgeProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.FillProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.PictureProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.SquiggleProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.SvgProcesser;
import com.renneria.kenjoycnc.gcodeTools.processer.ThinningProcesser;
import com.renneria.kenjoycnc.imageLoader.GlideImageLoader;
import com.renneria.kenjoycnc.utils.Utils;
import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.inter.IHandlerCallBack;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the processer's listener: clickUpdate passes this activity to processer.start, so the
 * progress and finish callbacks below drive the dialog and the buttons.
 */
public class GcodeToolsActivity extends AppCompatActivity implements BaseProcesser.ProcessListener {
    /**
     * Always prints two decimals, and values under 1 get no leading zero, e.g. 0.5 prints as
     * ".50". The point is used in every locale, so clickUpdate can parse the size field back.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("####.00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * A suffix in this list makes loadFile treat the file as a Picture, and the match ignores
     * case; pdf is included because a PDF page ends up as a picture.
     */
    private static final String[] imageSuffixes = new String[] {"png", "jpg", "gif", "pdf"};
    /**
     * Holds the chosen path, file type and threshold, and is handed whole to processer.start.
     */
    private Config config = new Config();
    private PreviewView previewView;

    private EditText valueEdit;
    private FileType fileType;
    private RadioButton widthRadio, heightRadio;
    private Spinner typeSpinner, anchorSpinner;
    private ArrayAdapter typeAdapter;
    private List<String> options;
    private FrameLayout contentLayout;
    private Button updateButton, rotateButton, nextStepButton;
    private ProgressDialog progressDialog;
    private BaseProcesser processer;
    private TextView infoText;
    private DrawerLayout drawerLayout;

    /**
     * Choosing a processer of the same class as the current one does nothing, so its options view
     * and settings stay as they are. Otherwise the old views are removed and the old processer is
     * released before the new one builds its options into contentLayout. Passing null only
     * releases the current one. The size fields are always cleared and disabled, and
     * updatePathInfo enables them again once a run finishes.
     */
    private void setProcesser(BaseProcesser p) {
        if (processer != null && p != null) {
            if (processer.getClass().equals(p.getClass()))
                return;
        }
        if (processer != null) {
            contentLayout.removeAllViews();
            processer.release();
        }
        processer = p;
        if (processer != null) {
            processer.createOptionsView(contentLayout);
        }
        valueEdit.setText(null);
        valueEdit.setEnabled(false);
        widthRadio.setEnabled(false);
        heightRadio.setEnabled(false);
    }
    /**
     * Maps the spinner label to a processer by comparing it with the localized strings, so the
     * order of entries does not matter. A null or unknown label leaves the current processer in
     * place.
     */
    private void createProcesser() {
        String typeStr = (String) typeSpinner.getSelectedItem();
        if (typeStr == null)
            return;

        PictureProcesser processer;
        if (typeStr.equals(getString(R.string.squiggle))){
            processer = new SquiggleProcesser(this, previewView);
        } else if (typeStr.equals(getString(R.string.single_line))){
            processer = new ThinningProcesser(this, previewView);
        } else if (typeStr.equals(getString(R.string.svg))) {
            processer = new SvgProcesser(this, previewView);
        } else if (typeStr.equals(getString(R.string.svg_picture))) {
            processer = new EdgeProcesser(this, previewView);
        } else if (typeStr.equals(getString(R.string.fill))) {
            processer = new FillProcesser(this, previewView);
        } else {
            return;
        }
        setProcesser(processer);
    }

    /**
     * onNothingSelected also rebuilds, but when the options list is empty there is no selected
     * item and createProcesser returns without changes.
     */
    private AdapterView.OnItemSelectedListener typeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            createProcesser();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            createProcesser();
        }
    };

    private AdapterView.OnItemSelectedListener anchorListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position goes to setOrigAlign unchanged, so the order of the anchor
            // entries decides which value it gets.
            previewView.setOrigAlign(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private GalleryConfig galleryConfig;
    private IHandlerCallBack pickCallback = new IHandlerCallBack() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(List<String> photoList) {
            // Only the first path is used; clickChoosePicture sets the picker to single selection.
            loadFile(photoList.get(0));
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onError() {

        }
    };

    /**
     * Opened with request code 1, and onActivityResult passes the returned "file" extra to
     * loadFile.
     */
    private void openFileBrowser(String type) {
        Intent intent = new Intent(this, FileBrowserDialog.class);
        intent.putExtra("path", Environment.getExternalStorageDirectory().getPath());
        intent.putExtra("suffix", type);
        startActivityForResult(intent, 1);
    }

    /**
     * Resets config for a new file and rebuilds the type list from its suffix. For example,
     * "a.JPG" gives Picture with four types and "b.svg" gives Svg with one. Any other suffix
     * leaves fileType null, so the list stays empty and clickUpdate will not start.
     */
    private void loadFile(String path) {
        config.path = path;
        String suffix = Utils.getExtension(path);
        fileType = null;
        for (String s : imageSuffixes)
            if (s.equalsIgnoreCase(suffix)) {
                fileType = FileType.Picture;
                break;
            }

        if ("svg".equalsIgnoreCase(suffix)){
            fileType = FileType.Svg;
        }
        config.fileType = fileType;

        options.clear();
        if (fileType == FileType.Picture) {
            options.add(getString(R.string.squiggle));
            options.add(getString(R.string.single_line));
            options.add(getString(R.string.svg_picture));
            options.add(getString(R.string.fill));
        } else if (fileType == FileType.Svg) {
            options.add(getString(R.string.svg));
        }
        typeAdapter.notifyDataSetChanged();
        // The spinner reports no selection when its position stays the same, so a processer that
        // cannot take this file gives way to the first type here.
        if (processer != null && !processer.supports(fileType)) {
            typeSpinner.setSelection(0);
            createProcesser();
        }

        // pdf is checked before the Picture branch because pdf is also in imageSuffixes and would
        // otherwise skip the page-options step.
        if (suffix.equalsIgnoreCase("pdf")) {
            openPdfOptions();
        } else if (fileType == FileType.Picture){
            openThreshouldActivity();
        } else {
            showOptionsDrawer();
        }

        // Clears the size fields, since a size from the previous file no longer applies.
        valueEdit.setText(null);
        valueEdit.setEnabled(false);
        widthRadio.setEnabled(false);
        heightRadio.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result leaves config as it was.
        if (resultCode != RESULT_OK)
            return;

        // Request codes: 1 is the file browser, 2 is the threshold screen and 3 is the PDF options
        // screen.
        if (requestCode == 1){
            loadFile(data.getStringExtra("file"));
        } else if (requestCode == 2) {
            if (data.hasExtra("threshould")) {
                // Because of the hasExtra check, the threshold changes only when one is returned,
                // and the default of 127 is never used.
                config.threshold = data.getIntExtra("threshould", 127);
            }
            showOptionsDrawer();
        } else if (requestCode == 3) {
            // The rendered page image replaces the PDF path, so the threshold screen and the
            // processer work on the image.
            config.path = data.getStringExtra("image_file");
            openThreshouldActivity();
        }
    }

    /**
     * Passes the current threshold so the screen starts from the last chosen value, and its result
     * returns under request code 2.
     */
    public void openThreshouldActivity() {
        Intent intent = new Intent(this, ThreshouldActivity.class);
        intent.putExtra("filePath", config.path);
        intent.putExtra("threshould", config.threshold);
        startActivityForResult(intent, 2);
    }

    private void stopProcessing() {
        if (processer != null)
            processer.cancel();
    }

    /**
     * Cancelling the progress dialog, for example with the back button, cancels the running
     * processer.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopProcessing();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference defaults to true, so the screen stays on unless the user turns this off.
        boolean keepScreenOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_gcode_tools);
        previewView = (PreviewView)findViewById(R.id.drawingView);
        infoText = (TextView)findViewById(R.id.textViewInfo);
        valueEdit = (EditText)findViewById(R.id.editTextValue);
        anchorSpinner = (Spinner) findViewById(R.id.spinnerAnchor);
        widthRadio = (RadioButton)findViewById(R.id.rbWidth);
        heightRadio = (RadioButton)findViewById(R.id.rbHeight);
        drawerLayout = (DrawerLayout)findViewById(R.id.gcodeToolsLayout);
        // Starts with the left drawer open, where the file sources are.
        drawerLayout.openDrawer(Gravity.START, true);

        typeSpinner = (Spinner) findViewById(R.id.spinnerTypes);
        typeSpinner.setOnItemSelectedListener(typeListener);
        options = new ArrayList<>();
        typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);
        typeSpinner.setAdapter(typeAdapter);

        contentLayout = (FrameLayout)findViewById(R.id.layoutContent);
        updateButton = (Button)findViewById(R.id.btnUpdate);
        anchorSpinner.setOnItemSelectedListener(anchorListener);

        rotateButton = (Button)findViewById(R.id.btnRotate);
        nextStepButton = (Button)findViewById(R.id.btnNextStep);
        // Update is enabled by showOptionsDrawer once a file is loaded, and rotate and next step
        // are enabled by onFinished after a run.
        rotateButton.setEnabled(false);
        nextStepButton.setEnabled(false);
        updateButton.setEnabled(false);

        RadioGroup rgSize = (RadioGroup)findViewById(R.id.rgSize);
        rgSize.setOnCheckedChangeListener(sizeListener);

        // PDF selection needs API 21, which is what openPdfOptions requires.
        findViewById(R.id.btnSelectPdf).setEnabled(Build.VERSION.SDK_INT >= 21);

        requestStoragePermission();

        galleryConfig = new GalleryConfig.Builder()
                .imageLoader(new GlideImageLoader())
                .iHandlerCallBack(pickCallback)
                .provider("com.renneria.kenjoycnc.fileprovider")
                .filePath("/Gallery/Pictures")
                .build();
    }

    /**
     * When a rationale should be shown, only the toast appears and no request is made on this
     * call. Otherwise the answer arrives in onRequestPermissionsResult with code 1.
     */
    private void requestStoragePermission() {
        // Check if the storage permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user.
                Toast.makeText(this, R.string.permissions_storage, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    /**
     * Releases the processer and clears the preview so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (processer != null) {
            processer.release();
            processer = null;
        }
        previewView.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    Toast.makeText(this, R.string.permissions_storage, Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Enables Update and swaps the left source drawer for the right options drawer.
     */
    private void showOptionsDrawer() {
        updateButton.setEnabled(true);
        drawerLayout.closeDrawer(Gravity.START);
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onProgress(float progress) {
        // progress is a fraction, e.g. 0.42 with a max of 100 sets 42.
        progressDialog.setProgress(Math.round(progress * progressDialog.getMax()));
    }

    /**
     * The caller reads the exported file path from the "gcode_file" extra.
     */
    public void finishWithResult(String gcodeFile) {
        Intent data = new Intent();
        data.putExtra("gcode_file", gcodeFile);
        setResult(RESULT_OK, data);
        finish();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void openPdfOptions() {
        Intent intent = new Intent(this, PDFOptionActivity.class);
        intent.putExtra("file", config.path);
        startActivityForResult(intent, 3);
    }


    /**
     * The options drawer closes 200 ms after the dialog is dismissed, leaving the preview in view.
     */
    @Override
    public void onFinished() {
        rotateButton.setEnabled(true);
        nextStepButton.setEnabled(true);

        updatePathInfo();
        progressDialog.dismiss();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        }, 200);
    }

    /**
     * Switching between width and height refreshes the value field with the matching dimension.
     */
    private RadioGroup.OnCheckedChangeListener sizeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            updatePathInfo();
        }
    };

    /**
     * Shows the object's size and vertex count, and puts the checked dimension into the value
     * field. For example, with w = 12.5, h = 0.5 and width checked, the info shows "12.50" and
     * ".50", and the field shows "12.50".
     */
    private void updatePathInfo() {
        float w = previewView.getObjectWidth();
        float h = previewView.getObjectHeight();
        infoText.setText(MessageFormat.format(getString(R.string.path_info),
                decimalFormat.format(w), decimalFormat.format(h), previewView.getNumberOfVertices()));
        if (widthRadio.isChecked())
            valueEdit.setText(decimalFormat.format(w));
        else
            valueEdit.setText(decimalFormat.format(h));

        valueEdit.setEnabled(true);
        widthRadio.setEnabled(true);
        heightRadio.setEnabled(true);
    }

    public void clickChoosePdf(View v) {
        openFileBrowser("pdf");
    }

    public void clickChoosePicture(View v) {
        // Before each opening, the picker is set to single selection without a camera entry.
        galleryConfig.getBuilder().multiSelect(false).build();
        galleryConfig.getBuilder().isShowCamera(false).build();
        GalleryPick.getInstance().setGalleryConfig(galleryConfig).open(this);
    }

    /**
     * Derives the export name from the file name without folders or extension: "/sd/pics/cat.png"
     * gives "cat". With no dot the name runs to the end, and with no separator it starts at index
     * 0.
     */
    public void clickNextStep(View v) {
        String filePath = config.path;
        int pos = filePath.lastIndexOf(".");
        if (pos == -1)
            pos = filePath.length();
        String objectName = filePath.substring(filePath.lastIndexOf(File.separator) + 1, pos);

        // processer is non-null here because this button is only enabled after onFinished.
        ExportGcodeDialog dialog = new ExportGcodeDialog(this, processer.createGenerator(), objectName);
        dialog.setExportListener(new ExportGcodeDialog.ExportListener() {
            @Override
            public void onExported(String path) {
                finishWithResult(path);
            }
        });
        dialog.show();
    }

    public void clickPhoto(View v) {
        GalleryPick.getInstance().setGalleryConfig(galleryConfig).openCamera(this);
    }

    public void clickRotate(View v) {
        previewView.rotate();
    }

    public void clickSvg(View v) {
        openFileBrowser("svg");
    }

    /**
     * Returns without doing anything unless the current processer supports the loaded file type.
     */
    public void clickUpdate(View v) {
        if (processer == null || !processer.supports(fileType))
            return;

        // A new dialog is created for each run, and onProgress and onFinished use the one in this
        // field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setTitle(R.string.updating);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();

        // Turns the target size into a scale. The preview size divided by the current scale is the
        // unscaled size, and the new scale is the target divided by that. For example, scale 1
        // with width 200 and a target of 100 gives 100 / (200 / 1) = 0.5. An empty field or 0
        // keeps the current scale.
        float scale = processer.getScale();
        if (!TextUtils.isEmpty(valueEdit.getText())) {
            float value = Float.parseFloat(valueEdit.getText().toString());
            if (value != 0) {
                if (widthRadio.isChecked()) {
                    float width = previewView.getObjectWidth();
                    scale = value / (width / scale);
                } else if (heightRadio.isChecked()) {
                    float height = previewView.getObjectHeight();
                    scale = value / (height / scale);
                }
            }
        }
        processer.setScale(scale);

        // Work and results come back through onProgress and onFinished on this listener.
        processer.start(config, this);
    }
}
