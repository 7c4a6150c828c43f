/*
 * Stand-in for the version manager library that HomeActivity calls, which no package registry
 * serves. Written for this project from its caller: only the members HomeActivity uses.
 * checkVersion() reads {"version_code": n, "content": "..."} from the version content URL in the
 * background and, when n is above the app's versionCode, shows a dialog with the three choices.
 */
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class WVersionManager {

    private static final String TAG = "WVersionManager";
    private static final String PREFS = "wversionmanager";
    private static final String PREF_REMINDER_TIME = "reminder_time";
    private static final String PREF_IGNORED_VERSION = "ignored_version";

    private final Activity activity;
    private final SharedPreferences prefs;
    private String title, versionContentUrl, updateNowLabel, remindMeLaterLabel, ignoreThisVersionLabel;
    private int reminderTimer;

    public WVersionManager(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public void setTitle(String title) { this.title = title; }

    public void setVersionContentUrl(String url) { this.versionContentUrl = url; }

    public void setUpdateNowLabel(String label) { this.updateNowLabel = label; }

    public void setRemindMeLaterLabel(String label) { this.remindMeLaterLabel = label; }

    public void setIgnoreThisVersionLabel(String label) { this.ignoreThisVersionLabel = label; }

    /** Minutes to stay quiet after "remind me later". */
    public void setReminderTimer(int minutes) { this.reminderTimer = minutes; }

    public void checkVersion() {
        if (System.currentTimeMillis() < prefs.getLong(PREF_REMINDER_TIME, 0)) {
            return;
        }
        new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... urls) {
                try {
                    InputStream in = new URL(urls[0]).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    in.close();
                    return new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    Log.e(TAG, "Version check failed: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (json != null && !activity.isFinishing()) {
                    showDialogIfNewer(json.optInt("version_code", 0), json.optString("content"));
                }
            }
        }.execute(versionContentUrl);
    }

    private void showDialogIfNewer(final int versionCode, String content) {
        int current;
        try {
            current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return;
        }
        if (versionCode <= current || versionCode == prefs.getInt(PREF_IGNORED_VERSION, 0)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(updateNowLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(remindMeLaterLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(PREF_REMINDER_TIME,
                                System.currentTimeMillis() + reminderTimer * 60000L).apply();
                    }
                })
                .setNegativeButton(ignoreThisVersionLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(PREF_IGNORED_VERSION, versionCode).apply();
                    }
                })
                .show();
    }
}
