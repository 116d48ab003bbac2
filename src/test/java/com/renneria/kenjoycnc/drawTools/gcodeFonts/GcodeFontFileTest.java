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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The .gfont rules: a zip with a "header" entry and one entry a char, named by its code. */
@RunWith(RobolectricTestRunner.class)
public class GcodeFontFileTest {

    private static CharItem glyph(char c, float... points) {
        CharItem item = new CharItem(c);
        item.points = points;
        item.commands = new byte[points.length / 2];
        item.commands[0] = 0;
        Arrays.fill(item.commands, 1, item.commands.length, (byte) 1);
        return item;
    }

    /** Writes a .gfont by hand: name, then bytes, pairs of entries. */
    private static File zip(String fileName, Object... entries) throws IOException {
        File file = new File(FontUtils.getFontsDir(), fileName);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write((byte[]) entries[i + 1]);
            zip.closeEntry();
        }
        zip.close();
        return file;
    }

    private static byte[] bytes(CharItem item) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        item.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void headerIsRequiredAndMustBeJson() throws Exception {
        zip("none.gfont", "65", bytes(glyph('A', 0, 0, 1, 1)));
        zip("bad.gfont", "header", "name: x".getBytes("UTF-8"), "65", bytes(glyph('A', 0, 0, 1, 1)));
        for (String name : new String[]{"none.gfont", "bad.gfont"}) {
            GcodeFont font = new GcodeFont();
            font.fileName = name;
            try {
                font.reload();
                fail(name);
            } catch (IOException expected) {
                assertEquals(0, font.getCharCount());
            }
            try {
                font.load(new FileInputStream(font.getFile()));
                fail(name);
            } catch (IOException expected) {
                assertEquals(0, font.getCharCount());
            }
            try {
                font.loadHeader(new FileInputStream(font.getFile()));
                fail(name);
            } catch (IOException expected) {
                assertNull(font.name);
            }
        }
    }

    @Test
    public void charsAreEntriesNamedByCodeAndOtherEntriesAreIgnored() throws Exception {
        zip("f.gfont", "header", "{\"name\":\"F\",\"fontSize\":200}".getBytes("UTF-8"),
                "notes.txt", "hello".getBytes("UTF-8"), "70000", bytes(glyph('C', 0, 0, 2, 2)),
                "-1", bytes(glyph('D', 0, 0, 2, 2)), "66", bytes(glyph('B', 0, 0, 5, -9)));
        GcodeFont font = new GcodeFont();
        font.fileName = "f.gfont";
        font.reload();
        assertEquals("F", font.name);
        assertEquals(200, font.fontSize);
        assertEquals(1, font.getCharCount());
        assertFalse(font.hasChar('C'));
        assertArrayEquals(new float[]{0, 0, 5, -9}, font.getChar('B').getPath().toArray(), 0f);
        font.release();

        GcodeFont whole = new GcodeFont();
        whole.load(new FileInputStream(new File(FontUtils.getFontsDir(), "f.gfont")));
        assertEquals(Arrays.asList('B'), Arrays.asList(whole.getFirstChar().character));
        assertEquals(1, whole.getCharCount());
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
        assertEquals(Arrays.asList("Round", "Ann", "thin", "é"), Arrays.asList(read.name, read.title, read.remark, read.getDescription()));
        assertEquals(120, read.fontSize);
        assertArrayEquals(new float[]{0, 0, 3, 4, 5, 6}, read.getChar('b').getPath().toArray(), 0f);
        // glyphs not yet read from the open file are kept when it is replaced
        read.release();
        read.reload();
        read.addChar(glyph('c', 7, 7, 8, 8));
        assertTrue(read.saveToFile(null));
        read.release();

        GcodeFont again = new GcodeFont();
        again.load(new FileInputStream(new File(FontUtils.getFontsDir(), "round.gfont")));
        assertEquals(3, again.getCharCount());
        assertArrayEquals(new float[]{1, 1, 2, 2}, again.getChar('é').points, 0f);
        assertEquals(Arrays.asList(new File(FontUtils.getFontsDir(), "round.gfont")), FontUtils.listFontFiles());
    }
}
