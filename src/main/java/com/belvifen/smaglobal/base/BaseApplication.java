package com.belvifen.smaglobal.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application. Keeps the application context for the static helpers below.
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    private static final int TIMEOUT_MS = 15000;

    private static Context sContext;

    /**
     * Downloads run one after another on this thread, so two downloads of the same file never
     * overlap.
     */
    private static final ExecutorService sDownloadExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * Downloads url into the app-private file fileName on a background thread. Only after a
     * complete download is the url stored under prefKey in the default preferences, so readers that
     * check the preference first always find a whole file. An empty url deletes the file and clears
     * the preference. A failed download leaves the old file and preference as they were.
     */
    public static void downloadFile(final String url, final String fileName, final String prefKey) {
        final Context context = sContext;
        if (context == null) {
            Log.w(TAG, "downloadFile: no context");
            return;
        }

        sDownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                if (url == null || "".equals(url)) {
                    context.deleteFile(fileName);
                    pref.edit().remove(prefKey).apply();
                    return;
                }

                String tempName = fileName + ".download";
                try {
                    download(context, url, tempName);

                    File tempFile = context.getFileStreamPath(tempName);
                    File targetFile = context.getFileStreamPath(fileName);
                    if (targetFile.exists() && !targetFile.delete()) {
                        throw new IOException("cannot replace " + fileName);
                    }
                    if (!tempFile.renameTo(targetFile)) {
                        throw new IOException("cannot rename to " + fileName);
                    }

                    pref.edit().putString(prefKey, url).apply();
                } catch (Exception e) {
                    Log.w(TAG, "downloadFile failed: " + url, e);
                    context.deleteFile(tempName);
                }
            }
        });
    }

    private static void download(Context context, String url, String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);

        InputStream in = null;
        FileOutputStream out = null;
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status);
            }

            in = connection.getInputStream();
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
    }

    /**
     * Records a screen view. No analytics service is connected, so the screen name is logged.
     */
    public static void sendAnalyticsWithActivityName(String name) {
        Log.d(TAG, "screen view: " + name);
    }

    /**
     * True when the installed app is a debuggable build.
     */
    public static boolean isDebug() {
        if (sContext == null) {
            return false;
        }
        return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
