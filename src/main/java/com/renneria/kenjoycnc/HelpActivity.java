/*
 * Shows the help screen: the app's version name formatted into the version string, and the text of
 * the help.txt asset read as UTF-8. clickHome opens a fixed web address with an ACTION_VIEW
 * intent.
 */
package com.renneria.kenjoycnc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

public class HelpActivity extends AppCompatActivity {

    public void clickHome(View view) {
        Uri uri = Uri.parse("http://cnc-maker.example");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        TextView version = (TextView) findViewById(R.id.tvVersion);
        String versionFormat = getString(R.string.version);
        version.setText(MessageFormat.format(versionFormat, Utils.getVersionName(this)));

        TextView help = (TextView) findViewById(R.id.tvHelp);
        InputStream is = null;
        // Stays null if reading the asset fails, which leaves the help view without text.
        String str = null;
        try {
            is = getResources().getAssets().open("help.txt");
            str = IOUtils.readStreamAsString(is, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        help.setText(str);
    }
}
