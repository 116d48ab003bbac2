package com.renneria.kenjoycnc.virtual;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview parses a file with a full circle and shows its X and Y extents.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualActivityTest {

    @Test
    public void infoShowsExtentsWithArcs() throws Exception {
        File file = File.createTempFile("circle", ".gcode");
        FileWriter writer = new FileWriter(file);
        writer.write("(circle of radius 5 around X15)\nG21 G90\n\nG0 X10 Y0\nG2 X10 Y0 I5 J0\n"
                + "G1 X12.000000001 Y0 ; back in\nM30\n");
        writer.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualActivity.class);
        intent.putExtra("file", file.getPath());
        ActivityController<VirtualActivity> controller =
                Robolectric.buildActivity(VirtualActivity.class, intent).setup();
        VirtualActivity activity = controller.get();
        TextView info = (TextView) activity.findViewById(R.id.textViewInfo);
        String processing = activity.getString(R.string.processing_file);
        // The parse runs on the executor; its result comes back through the main looper
        for (int i = 0; i < 250 && processing.contentEquals(info.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // From the origin to the circle's far side: 20 wide, 10 high
        assertEquals(MessageFormat.format(activity.getString(R.string.virtual_info), "20.00", "10.00"),
                info.getText().toString());
        controller.pause().stop().destroy();
    }
}
