/*
 * Base for the draw-tools pages. Each subclass builds a G-code generator from its content. The
 * fragment keeps the hosting activity as its listener when that activity implements Listener, so a
 * page can ask for an export.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;

/**
 * A page of DrawToolsActivity. It turns what it shows into a G-code generator and asks the
 * hosting activity to export it through listener.
 */
public abstract class BasicDrawToolsFragment extends Fragment {
    protected Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity receives the export requests.
        if (context instanceof Listener) {
            // listener stays null when the host does not implement Listener, so subclasses have to
            // check it before calling onExport.
            listener = (Listener) context;
        }
    }

    /**
     * Makes the generator for what this page holds, with coordinates in mm times scale; null when
     * there is nothing to export.
     */
    public abstract AbstractGcodeGenerator createGcodeGenerator(float scale);

    public interface Listener {
        /**
         * Carries no data, because the host asks the current page for its generator itself.
         */
        void onExport();
    }
}
