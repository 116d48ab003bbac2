/*
 * Keeps a paint page and a note page in one container under the tags paint and note, showing one
 * and hiding the other as the radio tabs change. currentFragment tracks the shown page. onExport
 * asks that page for a generator at scale 1 and picks the matching default file name. The
 * save-note button appears only on the note page. An export that saves and sends ends the activity
 * with the file path as its result.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.ExportGcodeDialog;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;

/**
 * Hosts the drawing board and the note. Export goes through ExportGcodeDialog; save and send
 * returns the file in "gcode_file" with RESULT_OK.
 */
public class DrawToolsActivity extends AppCompatActivity implements BasicDrawToolsFragment.Listener, View.OnClickListener {
    private PaintFragment paintFragment;
    private NoteFragment noteFragment;
    /**
     * Always one of the two pages once onCreate has run.
     */
    private BasicDrawToolsFragment currentFragment;
    private Button saveNoteButton;

    /**
     * Any checked id other than radioNote shows the paint page.
     */
    private RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            showFragment(checkedId == R.id.radioNote ? noteFragment : paintFragment);
        }
    };

    /**
     * Both pages stay added, so the drawing and the note survive switching between them.
     */
    private void showFragment(BasicDrawToolsFragment fragment) {
        currentFragment = fragment;
        // Assumes fragment is one of the two pages. The other one is hidden.
        BasicDrawToolsFragment other = fragment == noteFragment ? paintFragment : noteFragment;
        getSupportFragmentManager().beginTransaction().show(fragment).hide(other).commit();
        saveNoteButton.setVisibility(fragment == noteFragment ? View.VISIBLE : View.GONE);
    }

    public void finishWithResult(String gcodeFile) {
        Intent data = new Intent();
        // The caller reads the path back from the gcode_file extra.
        data.putExtra("gcode_file", gcodeFile);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onExport() {
        // Scale 1 asks for coordinates in millimetres.
        AbstractGcodeGenerator generator = currentFragment.createGcodeGenerator(1f);
        if (generator == null) {
            Toast.makeText(this, R.string.draw_nothing_to_export, Toast.LENGTH_LONG).show();
            return;
        }

        String name = getString(currentFragment == noteFragment ? R.string.draw_file_name_note : R.string.draw_file_name_board);
        ExportGcodeDialog dialog = new ExportGcodeDialog(this, generator, name);
        // Only save and send reports the file, which goes back to the File tab.
        dialog.setExportListener(new ExportGcodeDialog.ExportListener() {
            @Override
            public void onExported(String path) {
                finishWithResult(path);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == saveNoteButton) {
            // The note text is captured when the button is pressed.
            new SaveNoteDialog(this, noteFragment.getText()).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_tools);

        saveNoteButton = (Button) findViewById(R.id.buttonSaveNote);
        saveNoteButton.setOnClickListener(this);

        // After a restart the fragment manager has brought both pages back.
        FragmentManager fm = getSupportFragmentManager();
        paintFragment = (PaintFragment) fm.findFragmentByTag("paint");
        noteFragment = (NoteFragment) fm.findFragmentByTag("note");
        // Only when both pages were found are the restored instances kept. Otherwise a new pair is
        // created and added.
        if (paintFragment == null || noteFragment == null) {
            paintFragment = new PaintFragment();
            noteFragment = new NoteFragment();
            fm.beginTransaction()
                    .add(R.id.drawToolsContainer, paintFragment, "paint")
                    .add(R.id.drawToolsContainer, noteFragment, "note")
                    .commit();
        }

        RadioGroup tabs = (RadioGroup) findViewById(R.id.radioGroupDrawTools);
        tabs.setOnCheckedChangeListener(tabListener);
        // The checked tab may come back from saved view state, so the shown page follows it rather
        // than always starting on paint.
        showFragment(tabs.getCheckedRadioButtonId() == R.id.radioNote ? noteFragment : paintFragment);
    }
}
