/*
 * Checks the file browser activity opened with a start path and a suffix: which rows it lists and
 * in what order, and moving into a subfolder and back up. Each row's toString is compared, and
 * clicks pass a freshly built row view so the list's click handler runs as it would on a device.
 */
package com.renneria.kenjoycnc.fileBrowser;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Browsing with a suffix, as the G-code tools and the font screen do: folders first, only files
 * with the suffix, into a folder and up. Picking a file is in FileTabTest.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserDialogTest {

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private static void click(ListView list, int position) {
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Writes one line of G-code so each file has content.
     */
    private static void write(File file) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write("G0 X1\n");
        writer.close();
    }

    @Test
    public void listsFoldersAndSuffixFiles() throws Exception {
        File dir = new File(Utils.getGcodeDirPath());
        File sub = new File(dir, "parts");
        assertTrue(sub.mkdirs());
        write(new File(dir, "b.gcode"));
        write(new File(dir, "a.GCODE"));
        write(new File(dir, "notes.txt"));
        write(new File(sub, "c.gcode"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserDialog.class);
        intent.putExtra("path", dir.getPath());
        intent.putExtra("suffix", "gcode");
        Activity browser = Robolectric.buildActivity(FileBrowserDialog.class, intent).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.listViewBrowserFiles);
        TextView path = (TextView) browser.findViewById(R.id.textViewBrowserPath);
        // Folders come first with a trailing slash, the suffix matches regardless of case so
        // "a.GCODE" is listed, "notes.txt" is left out, and files are sorted by name.
        assertEquals(Arrays.asList("parts/", "a.GCODE", "b.gcode"), rows(list));

        // Clicking the folder row shows its absolute path and only its own matching file; Up goes
        // back to the start folder.
        click(list, 0);
        assertEquals(sub.getAbsolutePath(), path.getText().toString());
        assertEquals(Arrays.asList("c.gcode"), rows(list));
        ((Button) browser.findViewById(R.id.buttonBrowserUp)).performClick();
        assertEquals(dir.getAbsolutePath(), path.getText().toString());
    }
}
