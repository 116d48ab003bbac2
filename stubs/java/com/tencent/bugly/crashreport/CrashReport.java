// Stand-in for the Bugly crash-report service (com.tencent.bugly.crashreport.CrashReport).
// There is no crash-report server here: initCrashReport stays callable and sends nothing,
// so crashes go to the default handler as before.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
