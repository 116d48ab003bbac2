/*
 * Activity used as a file picker. onCreate reads the extras and shows the start folder. showDir
 * rebuilds the files and names lists and refreshes the adapter. A list click either opens a folder
 * in place or ends the activity with the chosen path. Up steps to the parent folder. The two lists
 * are always filled together, so one list position indexes both.
 */
package com.renneria.kenjoycnc.fileBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the folders and files in the "path" extra's folder, only files ending in the "suffix"
 * extra when it is given. A folder opens in place, Up goes to the parent folder, and a file is
 * returned as the "file" extra with RESULT_OK.
 */
public class FileBrowserDialog extends AppCompatActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    private TextView pathView;
    private Button upButton;
    private ArrayAdapter<String> adapter;

    private File currentDir;
    private String suffix;
    // Rows of the list, the names shown beside the files they stand for
    private final List<File> files = new ArrayList<>();
    /**
     * Backs the adapter directly, so clearing or filling it and then calling notifyDataSetChanged
     * is what changes the rows.
     */
    private final List<String> names = new ArrayList<>();

    // Folders first, then files, each by name ignoring case
    private final Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            // A folder always sorts before a file, e.g. folder "b" comes before file "A.nc"
            // whatever the names.
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        pathView = (TextView) findViewById(R.id.textViewBrowserPath);
        upButton = (Button) findViewById(R.id.buttonBrowserUp);
        ListView listView = (ListView) findViewById(R.id.listViewBrowserFiles);
        // Shown instead of the list whenever names is empty, such as for an unreadable or empty
        // folder.
        listView.setEmptyView(findViewById(R.id.textViewBrowserEmpty));

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        upButton.setOnClickListener(this);

        Intent intent = getIntent();
        suffix = intent.getStringExtra("suffix");
        if (suffix != null) {
            // Lower-cased once here and compared with lower-cased names, so a suffix of ".NC"
            // matches "part.nc".
            suffix = suffix.toLowerCase(Locale.US);
        }
        // The "path" extra must be present, since new File with a null string throws
        // NullPointerException.
        showDir(new File(intent.getStringExtra("path")));
    }

    private void showDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        // Up is disabled at the top folder, where getParentFile is null.
        upButton.setEnabled(dir.getParentFile() != null);

        files.clear();
        names.clear();
        // listFiles gives null when dir is not a readable folder, and the list then stays empty.
        File[] children = dir.listFiles();
        if (children != null) {
            // Sorted before filtering, so the rows keep the comparator's order.
            Arrays.sort(children, fileComparator);
            for (File child : children) {
                // Hidden entries are never listed.
                if (child.isHidden()) {
                    continue;
                }
                if (child.isDirectory()) {
                    files.add(child);
                    // Folders are never filtered by suffix, and the trailing slash marks them as
                    // folders in the list.
                    names.add(child.getName() + "/");
                } else if (suffix == null || child.getName().toLowerCase(Locale.US).endsWith(suffix)) {
                    files.add(child);
                    names.add(child.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Safe to index files by the adapter position because names and files grew in step.
        File file = files.get(position);
        if (file.isDirectory()) {
            showDir(file);
            return;
        }
        Intent data = new Intent();
        data.putExtra("file", file.getAbsolutePath());
        // The caller gets the absolute path; pressing back instead leaves no "file" extra.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        // The parent is checked again here, as well as by the button's enabled state.
        if (v == upButton && currentDir.getParentFile() != null) {
            showDir(currentDir.getParentFile());
        }
    }
}
