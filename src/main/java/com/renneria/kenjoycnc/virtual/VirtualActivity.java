/*
 * Screen that previews a G-code file in 3D. It takes the file path from the "file" intent extra
 * and hands an open stream to the view's renderer, which parses it in the background. When the
 * renderer reports it is done, the processing message is replaced with the model's extents.
 */
package com.renneria.kenjoycnc.virtual;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;

import java.io.FileInputStream;
import java.io.IOException;

public class VirtualActivity extends AppCompatActivity implements VirtualRender.ProcessListener {
    private VirtualView renderView;
    private TextView infoText;

    private void setInfoText(String text) {
        infoText.setText(text);
    }

    /**
     * Called from AsyncTask.onPostExecute on the main thread, so the TextView can be updated
     * directly.
     */
    @Override
    public void onProcessFinished() {
        setInfoText(renderView.getInfo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_virtual);
        renderView = (VirtualView)findViewById(R.id.virtualView);
        infoText = (TextView)findViewById(R.id.textViewInfo);
        setInfoText(getString(R.string.processing_file));
        Intent intent = getIntent();
        String fileName = intent.getStringExtra("file");
        // A file that cannot be opened is only logged; no parse starts and the processing message
        // stays on screen.
        try {
            renderView.getRender().setProcessListener(this);
            renderView.getRender().setInputStream(new FileInputStream(fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running parse and drops the renderer's buffers so the GL thread stops drawing
        // them.
        renderView.release();
    }
}
