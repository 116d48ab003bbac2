/*
 * Keeps one G-code font in memory as a sparse array of glyphs keyed by char code, and moves it to
 * and from a zip. reload opens the font's file, reads the header and registers every numbered
 * entry as a glyph that stays in the open zip until it is needed. load and loadHeader instead read
 * a zip stream, either whole or header only. saveToFile writes everything to a temporary zip,
 * first pulling in glyphs not yet read, then closes the old zip and renames over it. Every reload
 * and load starts with release, which frees the glyphs and closes the zip.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.content.Context;
import android.util.SparseArray;

import com.renneria.kenjoycnc.utils.FontUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A G-code font: a .gfont file in the fonts folder. It is a zip with a "header" entry (JSON with
 * name, title, remark, fontSize and description) and one entry per char, named by the char's
 * decimal code, in CharItem's writeTo format. Glyph paths are in font units: the em square is
 * fontSize wide, the origin is its horizontal centre on the baseline.
 */
public class GcodeFont {
    public static final String HEADER_ENTRY = "header";
    // the chars a new font starts with
    public static final String ASSET_TEXT = "gcode_font_chars.txt";

    public String name;
    public String title;
    public String remark;
    /**
     * Last-modified time of the file, set by reload and saveToFile; GcodeFontActivity sorts its
     * list by it.
     */
    public Date date;
    // path relative to the fonts folder, or an object key for a font in the store
    public String fileName;
    /**
     * Width of the em square in font units; readHeader keeps the current value when the header has
     * no fontSize.
     */
    public int fontSize = 100;
    // selection flag of the font lists
    public boolean selected;

    /**
     * Stored in the header; appendDescription only ever grows it.
     */
    private String description;
    // glyphs by char code
    private SparseArray<CharItem> chars = new SparseArray<>();
    /**
     * Stays open while glyphs registered by reload still read their data from it; it is null after
     * release or after a failed reload.
     */
    private ZipFile zipFile;

    public interface SaveListener {
        void onProgress(float progress);
    }

    public File getFile() {
        // Resolves fileName against the fonts folder, so fileName must be set before reload,
        // saveToFile or deleting the file.
        return new File(FontUtils.getFontsDir(), fileName);
    }

    /**
     * Reads the header of the font file and lists its chars; glyphs are read from the file when
     * first drawn. On failure the font stays empty and the header fields keep their values.
     */
    public void reload() throws IOException {
        release();
        File file = getFile();
        // Opened before the try, so a failure to open propagates with nothing left to close.
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry header = zip.getEntry(HEADER_ENTRY);
            if (header == null)
                throw new IOException("No font header in " + fileName);
            readHeader(zip.getInputStream(header));
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                int code = charCode(entry);
                // The header and non-numeric names give -1 and are skipped. Each glyph keeps the
                // zip and its entry so it can load itself later, which is why the zip stays open.
                if (code >= 0)
                    chars.put(code, new CharItem((char) code, zip, entry, entry.getSize()));
            }
        } catch (IOException e) {
            // The partly filled array is emptied and the zip closed before rethrowing; zipFile is
            // still null, as release left it.
            chars.clear();
            zip.close();
            throw e;
        }
        // Assigned only on success, after every entry has been listed.
        zipFile = zip;
        date = new Date(file.lastModified());
    }

    /**
     * Reads a whole font, glyphs included, from a zip stream and closes it.
     */
    public void load(InputStream stream) throws IOException {
        release();
        ZipInputStream zip = new ZipInputStream(stream);
        boolean hasHeader = false;
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (HEADER_ENTRY.equals(entry.getName())) {
                    // readHeader reads to the end of the current entry without closing the stream,
                    // so the loop can go on to the next entry.
                    readHeader(zip);
                    hasHeader = true;
                } else if (charCode(entry) >= 0) {
                    CharItem item = new CharItem();
                    item.readFrom(new DataInputStream(zip), false);
                    // Keyed by the char read from the entry's data, not by the entry name; a later
                    // glyph with the same char replaces an earlier one.
                    chars.put(item.character, item);
                }
            }
        } finally {
            zip.close();
        }
        // Glyphs that were read before the missing header became apparent are discarded.
        if (!hasHeader) {
            chars.clear();
            throw new IOException("No font header in " + fileName);
        }
    }

    /**
     * Reads only the header entry from a zip stream and closes it.
     */
    public void loadHeader(InputStream stream) throws IOException {
        ZipInputStream zip = new ZipInputStream(stream);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (HEADER_ENTRY.equals(entry.getName())) {
                    readHeader(zip);
                    // Returning inside the try still runs the finally block, so the stream is
                    // closed; the glyph array is left untouched.
                    return;
                }
            }
        } finally {
            zip.close();
        }
        // Reached only when the stream ends without a header entry.
        throw new IOException("No font header in " + fileName);
    }

    /**
     * Writes the header and every glyph to a temporary file that then replaces the font file.
     * Progress goes from 0 to 1.
     */
    public boolean saveToFile(SaveListener listener) {
        File file = getFile();
        // Writing to a sibling .tmp file leaves the old font intact if writing fails midway; the
        // temp file is deleted on failure.
        File temp = new File(file.getPath() + ".tmp");
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp));
            try {
                zip.putNextEntry(new ZipEntry(HEADER_ENTRY));
                zip.write(headerText().getBytes("UTF-8"));
                zip.closeEntry();
                // Flushed before each closeEntry so that a glyph's bytes land in its own entry.
                DataOutputStream out = new DataOutputStream(zip);
                int count = chars.size();
                for (int i = 0; i < count; i++) {
                    CharItem item = chars.valueAt(i);
                    // glyphs still in the old file are read before it is replaced
                    if (!item.isLoaded())
                        item.load();
                    // Glyphs without points or commands are left out of the file but still count
                    // toward progress.
                    if (item.points != null && item.commands != null) {
                        zip.putNextEntry(new ZipEntry(String.valueOf((int) item.character)));
                        item.writeTo(out);
                        out.flush();
                        zip.closeEntry();
                    }
                    // Example: with 4 glyphs, progress goes 0.25, 0.5, 0.75, 1; with none, the
                    // listener is never called.
                    if (listener != null)
                        listener.onProgress((i + 1) / (float) count);
                }
            } finally {
                zip.close();
            }
            // Closed only after every glyph is in memory and before the rename replaces the file
            // the zip had open.
            closeZip();
            if (!temp.renameTo(file))
                throw new IOException("Cannot write " + file);
            date = new Date(file.lastModified());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            temp.delete();
            return false;
        }
    }

    /**
     * Frees the glyphs and closes the file; reload reads them again.
     */
    public void release() {
        // Each glyph frees its own data before the array is emptied.
        for (int i = 0; i < chars.size(); i++)
            chars.valueAt(i).release();
        chars.clear();
        closeZip();
    }

    public boolean hasChar(char c) {
        // A glyph registered by reload counts here even before its data has been read.
        return chars.get(c) != null;
    }

    public CharItem getChar(char c) {
        return chars.get(c);
    }

    public List<CharItem> getAllChars() {
        // Returns a new list in ascending char code order; changing the list does not change the
        // font.
        List<CharItem> list = new ArrayList<>(chars.size());
        for (int i = 0; i < chars.size(); i++)
            list.add(chars.valueAt(i));
        return list;
    }

    public int getCharCount() {
        return chars.size();
    }

    public CharItem getFirstChar() {
        // SparseArray keeps its keys sorted, so this is the glyph with the lowest char code.
        return chars.size() > 0 ? chars.valueAt(0) : null;
    }

    /**
     * Adds the glyph, replacing one for the same char.
     */
    public void addChar(CharItem item) {
        chars.put(item.character, item);
    }

    /**
     * The chars a new font starts with, from the assets; null when they cannot be read.
     */
    public StringBuffer readAssetText(Context context) {
        StringBuffer text = new StringBuffer();
        try {
            // Read as UTF-8 in 1024-char chunks into one buffer.
            Reader reader = new InputStreamReader(context.getAssets().open(ASSET_TEXT), "UTF-8");
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1)
                text.append(buffer, 0, n);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return text;
    }

    /**
     * Chars added to the font beyond the asset text.
     */
    public String getDescription() {
        return description;
    }

    public void appendDescription(String text) {
        // Plain concatenation with no separator: null followed by "ab" gives "ab", and a further
        // "c" gives "abc".
        description = description == null ? text : description + text;
    }

    // the char code an entry holds, or -1 for the header and other entries
    private static int charCode(ZipEntry entry) {
        try {
            int code = Integer.parseInt(entry.getName());
            // Only codes that fit in a char count as glyphs: "65" gives 65, while "70000" and
            // "header" give -1.
            return code >= 0 && code <= Character.MAX_VALUE ? code : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // reads the header JSON up to the end of the stream or zip entry, without closing it
    private void readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        try {
            JSONObject header = new JSONObject(bytes.toString("UTF-8"));
            // optString with a null fallback leaves missing keys null.
            name = header.optString("name", null);
            title = header.optString("title", null);
            remark = header.optString("remark", null);
            // optInt keeps the current fontSize, 100 unless it was set otherwise, when the key is
            // missing.
            fontSize = header.optInt("fontSize", fontSize);
            description = header.optString("description", null);
        } catch (JSONException e) {
            // Malformed JSON is turned into an IOException, so callers deal with a single
            // exception type.
            throw new IOException("Bad font header in " + fileName, e);
        }
    }

    private String headerText() throws JSONException {
        JSONObject header = new JSONObject();
        // Android's JSONObject.put with a null value removes the key, so null fields are left out
        // and read back as null.
        header.put("name", name);
        header.put("title", title);
        header.put("remark", remark);
        header.put("fontSize", fontSize);
        header.put("description", description);
        return header.toString();
    }

    private void closeZip() {
        if (zipFile == null)
            return;
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set to null even when close fails, so each open zip is closed at most once.
        zipFile = null;
    }
}
