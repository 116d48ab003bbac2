// Stands in for GalleryPick's com.yancy.gallerypick.activity.GalleryActivity: a grid of the
// pictures in the device's picture folders, and the camera stand-in, which hands back the newest
// picture in the folder the config names.
package com.yancy.gallerypick.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renneria.kenjoycnc.R;
import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.inter.IHandlerCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryActivity extends AppCompatActivity {
    public static final String EXTRA_CAMERA = "camera";
    private static final String[] SUFFIXES = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    private GalleryConfig config;
    private IHandlerCallBack callBack;
    private final List<File> pictures = new ArrayList<>();
    private final List<String> chosen = new ArrayList<>();
    private BaseAdapter adapter;
    private Button doneButton;
    private int thumbSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        config = GalleryPick.getInstance().getGalleryConfig();
        callBack = config.getIHandlerCallBack();
        callBack.onStart();

        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            takePhoto();
            return;
        }

        // Walks the Pictures and DCIM folders on disk; GalleryPick's activity lists the pictures
        // from the MediaStore.
        collectPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pictures);
        collectPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), pictures);
        sortNewestFirst(pictures);

        thumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        adapter = new PictureAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(itemClickListener);
        doneButton = (Button) findViewById(R.id.gallery_done);
        doneButton.setOnClickListener(doneListener);
        findViewById(R.id.gallery_empty).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (config.isShowCamera()) {
                if (position == 0) {
                    takePhoto();
                    return;
                }
                position--;
            }
            String path = pictures.get(position).getPath();
            if (!config.isMultiSelect()) {
                deliver(Collections.singletonList(path));
                return;
            }
            // several pictures: each tap marks or unmarks one, Done hands them back
            if (!chosen.remove(path)) {
                chosen.add(path);
            }
            doneButton.setVisibility(chosen.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deliver(new ArrayList<>(chosen));
        }
    };

    @Override
    public void onBackPressed() {
        callBack.onCancel();
        close();
    }

    /** The camera is a device: its picture is the newest one in the config's folder. */
    private void takePhoto() {
        List<File> photos = new ArrayList<>();
        collectPictures(new File(Environment.getExternalStorageDirectory(), config.getFilePath()), photos);
        if (photos.isEmpty()) {
            Toast.makeText(this, R.string.gallery_no_photo, Toast.LENGTH_SHORT).show();
            callBack.onError();
            close();
            return;
        }
        sortNewestFirst(photos);
        deliver(Collections.singletonList(photos.get(0).getPath()));
    }

    private void deliver(List<String> paths) {
        callBack.onSuccess(paths);
        close();
    }

    private void close() {
        callBack.onFinish();
        finish();
    }

    /** Picture files in dir and its folders, hidden folders left out. */
    private static void collectPictures(File dir, List<File> result) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collectPictures(file, result);
            } else {
                String name = file.getName().toLowerCase();
                for (String suffix : SUFFIXES) {
                    if (name.endsWith("." + suffix)) {
                        result.add(file);
                        break;
                    }
                }
            }
        }
    }

    private static void sortNewestFirst(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
    }

    private class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures.size() + (config.isShowCamera() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.gallery_item_image);
            TextView label = (TextView) view.findViewById(R.id.gallery_item_label);
            if (config.isShowCamera() && position == 0) {
                image.setImageDrawable(null);
                label.setText(R.string.gallery_camera);
                return view;
            }
            String path = pictures.get(config.isShowCamera() ? position - 1 : position).getPath();
            config.getImageLoader().displayImage(GalleryActivity.this, path, image, thumbSize, thumbSize);
            label.setText(chosen.contains(path) ? getString(R.string.gallery_chosen) : null);
            return view;
        }
    }
}
