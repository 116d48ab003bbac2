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
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing the gcode folder: folders first, only .gcode files, into a folder and up, and the
 * chosen file returned in "file".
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
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void write(File file) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write("G0 X1\n");
        writer.close();
    }

    @Test
    public void picksAFileInTheGcodeFolder() throws Exception {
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
        assertEquals(Arrays.asList("parts/", "a.GCODE", "b.gcode"), rows(list));

        click(list, 0);
        assertEquals(sub.getAbsolutePath(), path.getText().toString());
        assertEquals(Arrays.asList("c.gcode"), rows(list));
        ((Button) browser.findViewById(R.id.buttonBrowserUp)).performClick();
        assertEquals(dir.getAbsolutePath(), path.getText().toString());

        click(list, 2);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(new File(dir, "b.gcode").getAbsolutePath(),
                shadowOf(browser).getResultIntent().getStringExtra("file"));
    }
}
