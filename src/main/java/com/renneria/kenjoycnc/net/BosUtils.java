/*
 * Builds a client for the object store from the stored preferences on every call, so changed
 * settings take effect on the next client made.
 */
package com.renneria.kenjoycnc.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;

/**
 * The object store client for the font store and the cloud backup.
 */
public class BosUtils {

    /**
     * A client for the "oss_endpoint" setting signed with the "oss_access_key" and
     * "oss_secret_key" settings, or null when they are not set. Requests are path-style: the
     * bucket is the first segment of the path.
     */
    public static OSSClient getOssClient(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String endpoint = prefs.getString("oss_endpoint", "");
        String accessKey = prefs.getString("oss_access_key", "");
        String secretKey = prefs.getString("oss_secret_key", "");
        // A missing or empty setting gives null, so callers must check before using the client.
        if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey))
            return null;
        // A plain access key and secret pair.
        OSSCredentialProvider credentials = new OSSPlainTextAKSKCredentialProvider(accessKey, secretKey);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setPathStyleAccessEnable(true);
        // A failed request is retried at most once.
        conf.setMaxErrorRetry(1);
        // The application context keeps the client from holding on to an activity.
        return new OSSClient(context.getApplicationContext(), endpoint, credentials, conf);
    }
}
