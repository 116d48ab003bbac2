/*
 * Renders stored glyph paths to bitmaps and manages two on-disk stores: a cache folder of
 * per-character .char files and a private fonts folder searched for .gfont files. saveChar writes
 * one character into the cache under its numeric char value. RecoverTask later reads that folder
 * on a background executor, rebuilding CharItem entries from the file names while a progress
 * dialog shows, then hands them to a listener. deleteAll and hasChars work on the same cache
 * folder, which getCharsCacheDir creates on demand.
 */
package com.renneria.kenjoycnc.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.CharItem;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.MoreDialog;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FontUtils {
    public static Bitmap renderChar(CharItem c, int bitmapW, int brushStroke, int emSize) {
        final int margin = 20;
        final Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapW, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(0xFFFFFFFF);
        final Path path = c.getPath();
        // Scale maps em units onto the bitmap minus a 20-pixel margin: a 220-pixel bitmap with em
        // 1000 gives 0.2.
        final float scale = (float)(bitmapW - margin) / emSize;
        // The origin sits centred across and three quarters down, and integer division runs first,
        // so width 250 gives x0 125 and y0 186.
        final float x0 = bitmapW / 2;
        final float y0 = bitmapW / 4 * 3;
        final android.graphics.Path glyphPath = new android.graphics.Path();
        final Path.PathIterator i = path.iterator();
        final float[] v = new float[2];
        while (!i.isDone()) {
            // Segment types other than the two handled below are passed over without drawing.
            final byte t = i.currentSegment(v);
            final float x = v[0] * scale + x0;
            final float y = v[1] * scale + y0;
            // 0 = move to, 1 = line to
            switch (t) {
                case 0:
                    glyphPath.moveTo(x, y);
                    break;
                case 1:
                    glyphPath.lineTo(x, y);
                    break;
            }
            i.next();
        }
        final Paint p = new Paint();
        p.setColor(0xFF000000);
        p.setStyle(Paint.Style.STROKE);
        // Stroke style outlines the path rather than filling it, using brushStroke as the width in
        // pixels.
        p.setStrokeWidth(brushStroke);
        canvas.drawPath(glyphPath, p);
        return bitmap;
    }


    public static File getFontsDir(){
        // Context.getDir creates this private app folder if it does not yet exist.
        return RenneriaCNCApp.getAppContext().getDir("gcodeFonts", Context.MODE_PRIVATE);
    }

    public static File saveChar(CharItem c) {
        File dir = getCharsCacheDir();
        // Files are named by the char's numeric value, so 'A' becomes 65.char, which loadChars
        // parses back into a char.
        File f = new File(dir, (int) c.character + ".char");
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
            c.writeTo(out);
            out.close();
            return f;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void recoverChars(Context context, MoreDialog.Listener l) {
        // Runs the task on the app's executor; onPreExecute and onPostExecute still run on the UI
        // thread.
        new RecoverTask(context, l).executeOnExecutor(RenneriaCNCApp.executor);
    }

    /**
     * Raw-typed AsyncTask, so the overridden callbacks cast Objects to the list and Float arrays
     * that the typed helper methods expect.
     */
    private static class RecoverTask extends AsyncTask {
        private ProgressDialog dialog;
        private Context context;
        private MoreDialog.Listener listener;
        public RecoverTask(Context context, MoreDialog.Listener l) {
            super();
            this.context = context;
            this.listener = l;
        }

        protected List<CharItem> loadChars(Object... params) {
            File dir = getCharsCacheDir();
            final File[] fs = dir.listFiles();
            ArrayList<CharItem> chars = new ArrayList<>();
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                try {
                    // The name before the last dot is parsed as the char value, so 65.char becomes
                    // 'A'; names that fail to parse are skipped by the empty catch.
                    char character = (char) Integer.parseInt(f.getName().substring(0, f.getName().lastIndexOf(".")));
                    chars.add(new CharItem(character, f, f.length()));
                    // Progress is the fraction of files scanned so far, from 0 up to just under 1,
                    // and it is reported only for files that parsed.
                    publishProgress(new Float[]{(float) i / fs.length});
                } catch (Exception ex) {

                }
            }
            return chars;
        }

        protected void onRecovered(List<CharItem> chars) {
            // The dialog is set in onPreExecute, which runs before this, so it is present here.
            dialog.dismiss();
            listener.onAddChars(chars);
            Toast.makeText(context, MessageFormat.format(context.getString(R.string.recover_complete), chars.size()), Toast.LENGTH_SHORT).show();
        }

        protected void updateProgress(Float... params) {
            // Scales the fraction by the dialog's max, so 0.5 with a max of 100 sets 50.
            dialog.setProgress(Math.round(params[0] * dialog.getMax()));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadChars(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onRecovered((List<CharItem>) o);
        }

        @Override
        protected void onPreExecute() {
            this.dialog = ProgressDialog.show(context, context.getString(R.string.recover), context.getString(R.string.recovering));
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Float[]) values);
        }
    }

    public static List<File> listFontFiles(){
        // Breadth-first walk: folders are queued and files ending in gfont are collected at any
        // depth under the fonts folder.
        LinkedList<File> q = new LinkedList<>();
        q.add(getFontsDir());
        List<File> fontFiles = new ArrayList<>();
        File dir;
        while (!q.isEmpty()) {
            dir = q.pop();
            // null when the folder could not be made or read
            File[] files = dir.listFiles();
            if (files == null)
                continue;
            for (File f : files) {
                if (f.isDirectory()) {
                    q.add(f);
                } else {
                    if (Utils.getExtension(f.getName()).equals("gfont"))
                        fontFiles.add(f);
                }
            }
        }
        return fontFiles;
    }

    public static void deleteAll() {
        File dir = getCharsCacheDir();
        // Clears every entry in the character cache folder.
        for (File f :dir.listFiles()) {
            f.delete();
        }
    }

    public static boolean hasChars() {
        // True when the cache folder holds at least one entry of any name.
        return getCharsCacheDir().listFiles().length > 0;
    }

    private static File getCharsCacheDir() {
        File cacheDir = RenneriaCNCApp.getAppContext().getCacheDir();
        // The folder sits under the app cache directory and is made here on first use, so later
        // listFiles calls find it.
        final File charsCacheDir = new File(cacheDir.getAbsolutePath(), "chars");
        if (!charsCacheDir.exists()) {
            charsCacheDir.mkdir();
        }
        return charsCacheDir;
    }

}
