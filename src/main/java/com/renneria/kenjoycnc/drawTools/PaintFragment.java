/*
 * Hosts a drawing board whose buttons and spinner pass straight through to PaintView. The spinner
 * position becomes the draw type, undo and clear act on the board's paths, and export is handed to
 * the inherited listener. When a G-code generator is requested, the board's paths are copied,
 * simplified and scaled for G-code, and then put back unscaled, so the board keeps its strokes. An
 * empty board yields no generator.
 */
package com.renneria.kenjoycnc.drawTools;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing board: a PaintView with its ruler, the shape to draw, undo, clear and export.
 */
public class PaintFragment extends BasicDrawToolsFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Given to PaintView once when the view is created; nothing in this fragment changes it
     * afterwards.
     */
    private static final int PEN_WIDTH = 5;

    private PaintView paintView;
    private Spinner drawTypeSpinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_paint_board, container, false);

        paintView = (PaintView) rootView.findViewById(R.id.paintBoard);
        // Type 1 draws the ruler; the board is shown unzoomed.
        paintView.setType(1);
        paintView.setScale(1);
        paintView.setPenWidth(PEN_WIDTH);

        // The spinner's positions are PaintView's draw types 0 to 7.
        drawTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerDrawType);
        drawTypeSpinner.setOnItemSelectedListener(this);

        rootView.findViewById(R.id.buttonUndo).setOnClickListener(this);
        rootView.findViewById(R.id.buttonClear).setOnClickListener(this);
        rootView.findViewById(R.id.buttonBoardExport).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonUndo:
                paintView.undoLast();
                break;
            case R.id.buttonClear:
                paintView.clearPaths();
                break;
            case R.id.buttonBoardExport:
                // The export itself is left to the listener inherited from BasicDrawToolsFragment;
                // this fragment builds nothing here.
                listener.onExport();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        paintView.setDrawType(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * getScaledGcodePaths simplifies and scales the board's own paths, so unscaled copies are put
     * back afterwards: the drawing can still be undone, cleared and exported again.
     */
    @Override
    public AbstractGcodeGenerator createGcodeGenerator(float scale) {
        List<Path> boardPaths = paintView.getPaths();
        List<Path> kept = new ArrayList<>();
        for (Path p : boardPaths) {
            kept.add(p.copy());
        }

        // The result is copied into a new list before boardPaths is cleared, so it survives even
        // if getScaledGcodePaths hands back the board's own list.
        List<Path> paths = new ArrayList<>(paintView.getScaledGcodePaths(scale));
        // The same list object is cleared and refilled rather than replaced, so PaintView keeps
        // its reference and now holds the unscaled copies made above.
        boardPaths.clear();
        boardPaths.addAll(kept);

        // Null means there is nothing to export, so the caller must check for it.
        if (paths.isEmpty()) {
            return null;
        }
        // The strokes are exported in the order they were drawn.
        return new PathGcodeGenerator(paths, 0f, false);
    }
}
