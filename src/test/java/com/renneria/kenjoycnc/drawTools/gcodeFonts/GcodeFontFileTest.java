/*
 * Checks the .gfont format rules directly against files on disk, without any screen. Files are
 * written by hand as zips of name and byte pairs, using glyphs built by glyph() and serialised
 * with CharItem.writeTo, and are then read through reload(), load() and loadHeader(). Other tests
 * in the package build their glyphs with glyph() as well.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import com.renneria.kenjoycnc.utils.FontUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The .gfont rules: a zip with a "header" entry and one entry a char, named by its code. */
@RunWith(RobolectricTestRunner.class)
public class GcodeFontFileTest {

    /**
     * Gives one command per point pair; the first command stays 0 and the rest are set to 1, so
     * glyph('A', 0, 0, 1, 1) gets commands {0, 1}.
     */
    static CharItem glyph(char c, float... points) {
        CharItem item = new CharItem(c);
        item.points = points;
        item.commands = new byte[points.length / 2];
        Arrays.fill(item.commands, 1, item.commands.length, (byte) 1);
        return item;
    }

    /**
     * The exact bytes CharItem writes for itself, as a char entry would hold them.
     */
    private static byte[] bytes(CharItem item) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        item.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    /** A font file written by hand from pairs of entry name and bytes. */
    private static GcodeFont zip(String fileName, Object... entries) throws IOException {
        GcodeFont font = new GcodeFont();
        font.fileName = fileName;
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(font.getFile()));
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
            zip.closeEntry();
        }
        zip.close();
        return font;
    }

    @Test
    public void headerIsRequiredCharsAreEntriesByCodeOtherEntriesIgnored() throws Exception {
        // One file lacks a header and the other has a header that is not JSON; both must be
        // refused.
        for (GcodeFont font : new GcodeFont[]{zip("none.gfont", "65", bytes(glyph('A', 0, 0, 1, 1))),
                zip("bad.gfont", "header", "name: x", "65", bytes(glyph('A', 0, 0, 1, 1)))}) {
            // Counts only refusals that throw IOException and leave the font empty, with no chars
            // and no name; all three read paths must do so.
            int refused = 0;
            for (int way = 0; way < 3; way++) {
                try {
                    if (way == 0) {
                        font.reload();
                    } else if (way == 1) {
                        font.load(new FileInputStream(font.getFile()));
                    } else {
                        font.loadHeader(new FileInputStream(font.getFile()));
                    }
                } catch (IOException e) {
                    refused += font.getCharCount() == 0 && font.name == null ? 1 : 0;
                }
            }
            assertEquals(font.fileName, 3, refused);
        }

        // Only "66" is taken as a char; "notes.txt", "-1", and "70000", which is above the largest
        // char value of 65535, are all skipped.
        GcodeFont font = zip("f.gfont", "header", "{\"name\":\"F\",\"fontSize\":200}", "notes.txt", "hi",
                "70000", bytes(glyph('C', 0, 0, 2, 2)), "-1", bytes(glyph('D', 0, 0, 2, 2)),
                "66", bytes(glyph('B', 0, 0, 5, -9)));
        font.reload();
        assertEquals("F", font.name);
        assertEquals(200, font.fontSize);
        assertEquals(1, font.getCharCount());
        assertArrayEquals(new float[]{0, 0, 5, -9}, font.getChar('B').getPath().toArray(), 0f);
        // Reading from a stream gives the same single glyph as reload().
        font.load(new FileInputStream(font.getFile()));
        assertEquals(1, font.getCharCount());
        assertEquals('B', font.getFirstChar().character);
    }

    @Test
    public void savedFontReloadsAndAnEditIsSavedOverItsOwnFile() throws Exception {
        GcodeFont font = new GcodeFont();
        font.fileName = "round.gfont";
        font.name = "Round";
        font.title = "Ann";
        font.remark = "thin";
        font.fontSize = 120;
        font.appendDescription("é");
        font.addChar(glyph('b', 0, 0, 3, 4, 5, 6));
        font.addChar(glyph('é', 1, 1, 2, 2));
        final List<Float> progress = new ArrayList<>();
        // Progress is reported once per glyph; with two glyphs that is 0.5 and then 1.
        assertTrue(font.saveToFile(new GcodeFont.SaveListener() {
            @Override
            public void onProgress(float p) {
                progress.add(p);
            }
        }));
        assertEquals(Arrays.asList(0.5f, 1f), progress);

        GcodeFont read = new GcodeFont();
        read.fileName = "round.gfont";
        read.reload();
        // Name, title, remark, description and size come back from the header on reload.
        assertEquals(Arrays.asList("Round", "Ann", "thin", "é"), Arrays.asList(read.name, read.title, read.remark, read.getDescription()));
        assertEquals(120, read.fontSize);
        assertArrayEquals(new float[]{0, 0, 3, 4, 5, 6}, read.getChar('b').getPath().toArray(), 0f);
        // glyphs not yet read from the open file are kept when it is replaced
        read.reload();
        read.addChar(glyph('c', 7, 7, 8, 8));
        assertTrue(read.saveToFile(null));
        read.load(new FileInputStream(read.getFile()));
        assertEquals(3, read.getCharCount());
        assertArrayEquals(new float[]{1, 1, 2, 2}, read.getChar('é').points, 0f);
        // The fonts folder holds just this one file after the save replaced it.
        assertEquals(Arrays.asList(new File(FontUtils.getFontsDir(), "round.gfont")), FontUtils.listFontFiles());
        // no fonts folder to be had, a file holding its name: no fonts
        File dir = FontUtils.getFontsDir();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // With a plain file in place of the fonts folder, listing finds no fonts.
        assertTrue(dir.delete() && dir.createNewFile());
        assertEquals(0, FontUtils.listFontFiles().size());
    }
}
