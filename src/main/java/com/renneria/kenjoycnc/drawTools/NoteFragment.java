/*
 * Lets the user type a note, switch between an editing view and a paged preview that draws the
 * text in G-code fonts, and export the previewed strokes as G-code. Entering the preview needs
 * page settings, which come from PageSettingsDialog under request code 1. It also needs every
 * configured font to cover the text's non-whitespace characters, and fonts that fall short send
 * the user to GcodeFontActivity under request code 2. onActivityResult routes both results back
 * into setMode, so the switch to preview resumes after either screen returns. Export builds a
 * PathGcodeGenerator from the paths that the NotePreview laid out.
 */
package com.renneria.kenjoycnc.drawTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFont;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFontActivity;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class NoteFragment extends BasicDrawToolsFragment implements View.OnClickListener {
    private LinearLayout previewContainer;
    private NoteEditText editText;
    private NotePreview preview;

    /**
     * 0 shows the editor and 1 the preview. It is set before the checks in setMode, so it can read
     * 1 while the editor is still on screen, waiting for page settings or font entry.
     */
    private int mode;
    /**
     * Null until page settings first return OK; the preview cannot be entered without it.
     */
    private PageInfo pageInfo;

    private Button wordButton;
    private Button previewButton;
    private Button pageButton;
    private Button prevPageButton;
    private Button nextPageButton;
    private ImageButton exportButton;

    /**
     * Entering mode 1 can stop early at two gates, page settings and then font coverage. Both
     * leave the views as they are and rely on onActivityResult to call setMode(1) again. Mode 0
     * drops the preview view, so the next preview is built afresh from the current text.
     */
    private void setMode(int mode) {
        this.mode = mode;

        if (mode == 0) {
            previewButton.setVisibility(View.VISIBLE);
            wordButton.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            previewContainer.removeAllViews();
            previewContainer.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            nextPageButton.setVisibility(View.GONE);
            prevPageButton.setVisibility(View.GONE);
            // Cleared so that createGcodeGenerator builds a new preview from the edited text
            // instead of reusing this one.
            preview = null;
        } else if (mode == 1) {
            if (pageInfo == null) {
                openPageSettings();
                return;
            }

            String text = editText.getText().toString();
            Map<GcodeFont, String> missingChars = findMissingChars(text);
            if (missingChars != null && !missingChars.isEmpty()) {
                showMissingFontDialog(missingChars);
                return;
            }

            // A new NotePreview on each entry: its setText starts layout at page one, and its
            // setPageInfo starts loading the fonts in the background.
            preview = new NotePreview(getContext());
            preview.setListener(previewListener);
            previewContainer.setVisibility(View.VISIBLE);
            previewContainer.removeAllViews();
            previewContainer.addView(preview);
            preview.setPageInfo(pageInfo);
            preview.setText(text);
            previewButton.setVisibility(View.GONE);
            wordButton.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            exportButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one message line for each font that lacks characters, filled with the font's name and
     * the number of distinct characters it lacks. For example, a font missing "a" and "q" yields a
     * count of 2.
     */
    private void showMissingFontDialog(Map<GcodeFont, String> missingChars) {
        String message = null;
        for (GcodeFont font: missingChars.keySet()) {
            if (message == null) {
                message = "";
            } else {
                message += "\n";
            }
            message += MessageFormat.format(getString(R.string.need_entering_font), font.name, missingChars.get(font).length());
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(message);

        final Map<GcodeFont, String> ch = missingChars;

        final DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    Intent intent = new Intent(getContext(), GcodeFontActivity.class);
                    intent.putExtra("type", 2);

                    // Only one font is sent for entry, whichever one the map's iteration yields
                    // first. When that screen returns OK, setMode(1) checks coverage again and
                    // reopens this dialog for any font that still lacks characters.
                    GcodeFont font = ch.keySet().iterator().next();
                    intent.putExtra("fontPath", font.fileName);
                    intent.putExtra("chars", ch.get(font));
                    startActivityForResult(intent, 2);
                }

                dialog.dismiss();
            }
        };

        dialogBuilder.setPositiveButton(R.string.entering, dialogClick);
        dialogBuilder.setNegativeButton(R.string.cancel, dialogClick);
        dialogBuilder.create().show();
    }

    /**
     * Loads each font named in pageInfo afresh and collects, per font, the distinct characters of
     * text that it cannot draw. Fonts that fail to load are left out rather than reported. Never
     * returns null; an empty map means every loaded font covers the text. Example: text "ab ba"
     * with a font lacking 'b' maps that font to "b", because the space is ignored and the second
     * 'b' is already listed.
     */
    private Map<GcodeFont, String> findMissingChars(String text) {
        Map<GcodeFont, String> ret = new HashMap<>();

        // A null font list yields an empty map, so setMode lets the preview open.
        if (pageInfo.fontPath != null) {
            for (int i = 0; i < pageInfo.fontPath.length; i++) {
                StringBuffer missingChars = new StringBuffer();

                GcodeFont font = new GcodeFont();
                font.fileName = pageInfo.fontPath[i];
                try {
                    font.reload();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // \s matches one whitespace character, so spaces, tabs and newlines never count as
                // missing.
                Pattern pattern = Pattern.compile("\\s");
                for (int j = 0; j < text.length(); j++) {
                    char c = text.charAt(j);
                    String s = String.valueOf(c);

                    if (!font.hasChar(c) && missingChars.indexOf(s) == -1 && !pattern.matcher(s).find()) {
                        missingChars.append(c);
                    }
                }
                if (missingChars.length() > 0) {
                    ret.put(font, missingChars.toString());
                }
            }
        }

        return ret;
    }

    private void openPageSettings() {
        Intent intent = new Intent(getContext(), PageSettingsDialog.class);
        startActivityForResult(intent, 1);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Page settings result: a null pageInfo together with mode 1 means setMode was blocked
        // waiting for these settings, so control falls through to setMode(1). Otherwise an open
        // preview just takes the new layout.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            boolean needModeChange = pageInfo == null && this.mode == 1;
            pageInfo = (PageInfo) data.getSerializableExtra("pageInfo");
            if (!needModeChange) {
               if (preview != null) {
                   preview.setPageInfo(pageInfo);
               }
                return;
            }
        } else if (resultCode != Activity.RESULT_OK || requestCode != 2) {
            return;
        }
        setMode(1);
    }

    @Override
    public void onClick(View v) {
        if (v == pageButton) {
            openPageSettings();
        } else if (v == wordButton || v == previewButton) {
            int mode = v == previewButton ? 1 : 0;
            setMode(mode);
        } else if (v == prevPageButton) {
            preview.previousPage();
        } else if (v == nextPageButton) {
            preview.nextPage();
        } else if (v == exportButton) {
            // Export is handed to the listener inherited from BasicDrawToolsFragment, which then
            // asks this fragment for its generator.
            listener.onExport();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.note_layout, container, false);

        previewContainer = (LinearLayout) rootView.findViewById(R.id.notePreview);
        editText = (NoteEditText) rootView.findViewById(R.id.noteEditText);
        wordButton = (Button) rootView.findViewById(R.id.buttonWord);
        previewButton = (Button) rootView.findViewById(R.id.buttonPreview);
        exportButton = (ImageButton) rootView.findViewById(R.id.buttonExport);
        prevPageButton = (Button) rootView.findViewById(R.id.buttonPrePage);
        nextPageButton = (Button) rootView.findViewById(R.id.buttonNextPage);
        pageButton = (Button) rootView.findViewById(R.id.buttonPage);

        pageButton.setOnClickListener(this);
        wordButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        prevPageButton.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);

        // Starts in the editor with every preview control hidden.
        setMode(0);

        return rootView;
    }

    @Override
    public AbstractGcodeGenerator createGcodeGenerator(float scale) {
        if (preview == null) {
            preview = new NotePreview(getContext());
            preview.setPageInfo(pageInfo);
            preview.setText(editText.getText().toString());
        }

        List<Path> paths = preview.getPaths();
        if (paths != null) {
            return new PathGcodeGenerator(paths, 0f, false);
        }

        return null;
    }

    /**
     * The page buttons follow the preview's report of whether earlier or later pages exist.
     */
    private NotePreview.Listener previewListener = new NotePreview.Listener() {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onPageStateChanged(final boolean hasPrev, final boolean hasNext) {
            // The preview reports from its render thread, and views may only be changed on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prevPageButton.setVisibility(hasPrev ? View.VISIBLE : View.GONE);
                    nextPageButton.setVisibility(hasNext ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public void onLoadFinished() {

        }
    };
}
