/*
 * Shows either the local font list or a fragment in its place, and switches between them.
 * loadFonts reads every font file's header on a background executor and fills a FontAdapter.
 * Opening the editor, the store or a file browser swaps the list for a fragment, and the back
 * stack listener restores and reloads the list once the last fragment is popped. createFragment is
 * the shared handle to the open editor: back presses, file-browser results and the create dialog
 * all go through it, and it is cleared when the editor closes. type decides whether taps toggle
 * selection or show actions, and whether fragments go on the back stack.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
import com.renneria.kenjoycnc.utils.FontUtils;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local G-code fonts: preview, create, edit, delete, download and cloud backup. Extra "type"
 * 1 lets the user choose fonts and returns their file names in "fontFileName"; type 2 edits the
 * font "fontPath" for the text "chars" and returns RESULT_OK once it is saved.
 */
public class GcodeFontActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CloudSyncDialog.Callback {
    /**
     * Request codes for the file browser; onActivityResult sends text files to importFile and
     * typeface files to setFont.
     */
    private static final int REQUEST_TEXT = 1, REQUEST_FONT_FILE = 2;

    private ListView listView;
    private FontAdapter adapter;
    private View fontsLayout, editBar, fragmentContainer;
    /**
     * Non-null only while an editor is shown; back presses and browser results depend on it.
     */
    private CreateFontFragment createFragment;
    /**
     * 0 browses, 1 chooses fonts and 2 edits one font directly; it is read once from the intent in
     * onCreate.
     */
    private int type;

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // back from the editor or the store: show the list again
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // An empty back stack means no fragment is shown, so the editor handle is dropped
                // and the fonts are reloaded to pick up changes made in the fragment.
                createFragment = null;
                showFragment(false, false);
                loadFonts();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcode_font);
        fontsLayout = findViewById(R.id.fontsLayout);
        editBar = findViewById(R.id.editBar);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        listView = (ListView) findViewById(R.id.fontListView);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        findViewById(R.id.btnCreateFont).setOnClickListener(this);
        findViewById(R.id.btnDownloadFont).setOnClickListener(this);
        findViewById(R.id.btnCloudFonts).setOnClickListener(this);
        findViewById(R.id.btnSelectFonts).setOnClickListener(this);
        findViewById(R.id.btnImportText).setOnClickListener(this);
        findViewById(R.id.btnChooseTypeface).setOnClickListener(this);
        // Registered here and removed in onDestroy, so it does not outlive the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        type = getIntent().getIntExtra("type", 0);
        if (type == 1)
            findViewById(R.id.btnSelectFonts).setVisibility(View.VISIBLE);
        if (type == 2) {
            GcodeFont font = new GcodeFont();
            font.fileName = getIntent().getStringExtra("fontPath");
            // Type 2 goes straight to the editor with the given text and never loads the list.
            openEditor(font, new StringBuffer(getIntent().getStringExtra("chars")));
        } else
            loadFonts();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        // The listed fonts were read with reload, which leaves each font's zip open until release.
        if (adapter != null)
            adapter.releaseAll();
    }

    /**
     * Leaving the editor before its font is saved asks whether to save it.
     */
    @Override
    public void onBackPressed() {
        // Only an unsaved editor intercepts back; in every other case the normal back handling
        // pops the fragment or finishes.
        if (createFragment != null && !createFragment.isSaved()) {
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Positive saves, negative discards and leaves, and neutral only closes the
                    // dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        createFragment.saveFont();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // Cleared before leaving, so the unsaved check is skipped from now on.
                        createFragment = null;
                        GcodeFontActivity.super.onBackPressed();
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage(R.string.gfont_save_before_leave)
                    .setPositiveButton(R.string.save, click)
                    .setNegativeButton(R.string.gfont_discard, click)
                    .setNeutralButton(R.string.cancel, click)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCreateFont:
                showCreateDialog();
                break;
            case R.id.btnDownloadFont:
                showFragment(new DownloadFontFragment(), false);
                break;
            case R.id.btnCloudFonts:
                new CloudSyncDialog(this, this).show();
                break;
            case R.id.btnSelectFonts:
                // While no adapter exists yet, for example while fonts are still loading, the
                // empty array leads to the toast.
                String[] fileNames = adapter == null ? new String[0] : adapter.getSelectedPaths();
                if (fileNames.length == 0) {
                    Toast.makeText(this, R.string.choose_font, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("fontFileName", fileNames);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.btnImportText:
                openFileBrowser("txt", REQUEST_TEXT);
                break;
            case R.id.btnChooseTypeface:
                openFileBrowser("ttf", REQUEST_FONT_FILE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (type == 1) {
            // choosing: a tap toggles the font
            GcodeFont font = adapter.getFont(position);
            font.selected = !font.selected;
            adapter.notifyDataSetChanged();
        } else
            showFontActions(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showFontActions(position);
        return true;
    }

    @Override
    public void onRecovered() {
        loadFonts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Browser results are only used by an open editor; cancelled results and results arriving
        // with no editor open are dropped.
        if (resultCode != RESULT_OK || createFragment == null)
            return;
        String file = data.getStringExtra("file");
        if (requestCode == REQUEST_TEXT)
            createFragment.importFile(file);
        else if (requestCode == REQUEST_FONT_FILE)
            createFragment.setFont(file);
    }

    private void openFileBrowser(String suffix, int requestCode) {
        Intent intent = new Intent(this, FileBrowserDialog.class);
        intent.putExtra("path", Environment.getExternalStorageDirectory().getPath());
        intent.putExtra("suffix", suffix);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Preview, edit or delete the font at position.
     */
    private void showFontActions(final int position) {
        final GcodeFont font = adapter.getFont(position);
        String[] actions = {getString(R.string.gfont_preview), getString(R.string.gfont_edit), getString(R.string.gfont_delete)};
        new AlertDialog.Builder(this)
                .setTitle(font.name)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into actions: 0 previews, 1 edits and anything else
                        // deletes.
                        if (which == 0) {
                            Intent intent = new Intent(GcodeFontActivity.this, PreviewFontActivity.class);
                            intent.putExtra("key", font.fileName);
                            intent.putExtra("local", true);
                            startActivity(intent);
                        } else if (which == 1) {
                            // A fresh GcodeFont with only fileName set goes to the editor, leaving
                            // the listed font and its open zip untouched.
                            GcodeFont edited = new GcodeFont();
                            edited.fileName = font.fileName;
                            openEditor(edited, null);
                        } else {
                            deleteFont(position);
                        }
                    }
                })
                .show();
    }

    private void deleteFont(final int position) {
        Utils.showConfirmDialog(this, R.string.gfont_delete_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // position is the one captured when the actions were shown; the font is taken
                    // off the list before its file is deleted.
                    GcodeFont font = adapter.removeFont(position);
                    font.getFile().delete();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for name, author and remark of a new font, then opens the editor for it.
     */
    private void showCreateDialog() {
        final View view = getLayoutInflater().inflate(R.layout.layout_gcode_font_info, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.gfont_create)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the name is required; title and remark may be empty.
                        String name = ((EditText) view.findViewById(R.id.etFontName)).getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(GcodeFontActivity.this, R.string.gfont_name_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        GcodeFont font = new GcodeFont();
                        font.name = name;
                        font.title = ((EditText) view.findViewById(R.id.etFontTitle)).getText().toString().trim();
                        font.remark = ((EditText) view.findViewById(R.id.etFontRemark)).getText().toString().trim();
                        // Characters that are not allowed in file names become underscores: the
                        // name "a/b:c" gives "a_b_c.gfont".
                        font.fileName = name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".gfont";
                        // An existing file with that name blocks creation; the dialog has already
                        // closed by this point.
                        if (font.getFile().exists()) {
                            Toast.makeText(GcodeFontActivity.this, R.string.gfont_name_exists, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        openEditor(font, null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * A null text edits the font's own chars; a text (type 2) edits just those chars.
     */
    private void openEditor(GcodeFont font, StringBuffer text) {
        createFragment = new CreateFontFragment();
        createFragment.setSource(font, text);
        showFragment(createFragment, true);
    }

    /**
     * Also hides the list and shows the edit bar only when editing is true, which is not the case
     * for the store fragment.
     */
    private void showFragment(Fragment fragment, boolean editing) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment);
        // type 2 has no list to go back to
        if (type != 2)
            transaction.addToBackStack(null);
        transaction.commit();
        showFragment(true, editing);
    }

    private void showFragment(boolean shown, boolean editing) {
        // The list and the fragment container are shown in turn, never together; the edit bar is
        // set independently.
        fontsLayout.setVisibility(shown ? View.GONE : View.VISIBLE);
        fragmentContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        editBar.setVisibility(editing ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the headers of the font files off the UI thread and shows them, newest first.
     */
    private void loadFonts() {
        new LoadTask().executeOnExecutor(RenneriaCNCApp.executor);
    }

    private class LoadTask extends AsyncTask<Object, Object, List<GcodeFont>> {
        @Override
        protected List<GcodeFont> doInBackground(Object... params) {
            // Used to cut each absolute path down to a name relative to the fonts folder; the +1
            // drops the separator, so /x/fonts/a.gfont gives a.gfont.
            String dir = FontUtils.getFontsDir().getAbsolutePath();
            List<GcodeFont> fonts = new ArrayList<>();
            for (File file : FontUtils.listFontFiles()) {
                GcodeFont font = new GcodeFont();
                font.fileName = file.getAbsolutePath().substring(dir.length() + 1);
                try {
                    // reload keeps each file's zip open; files that cannot be read are skipped.
                    font.reload();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Insertion sort by date, newest first: a font goes before the first one that is
                // not newer. Dates 5, 9, 7 end up as 9, 7, 5, and equal dates end up in reverse
                // listing order.
                int i = 0;
                while (i < fonts.size() && fonts.get(i).date.after(font.date))
                    i++;
                fonts.add(i, font);
            }
            return fonts;
        }

        @Override
        protected void onPostExecute(List<GcodeFont> fonts) {
            // A finishing activity does not show the fonts, so they are released at once to close
            // their zips.
            if (isFinishing()) {
                for (GcodeFont font : fonts)
                    font.release();
                return;
            }
            // The fonts of the old list are released before the list is replaced.
            if (adapter != null)
                adapter.releaseAll();
            adapter = new FontAdapter(GcodeFontActivity.this, fonts);
            // Checkboxes are shown only when choosing fonts.
            adapter.setCheckable(type == 1);
            listView.setAdapter(adapter);
        }
    }
}
