/*
 * Keeps one shared JSON document and builds bundle and tip model lists from it. getInstance
 * creates the single instance on its first call. On every call it retries the load while no
 * document is held. The load reads the app-private copy, or the raw resource when no copy exists.
 * saveAppJsonFile replaces the private copy only with text that parses as JSON, then reloads it,
 * so later getters see the new content at once.
 */
package bf.airtel.airbalance.utils;

import android.content.Context;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.models.DataBundle;
import bf.airtel.airbalance.models.InternetTip;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    private static final String APP_JSON_FILE = "airtel_internet.json";
    /**
     * Stays null until a load parses successfully. Every getter reads it directly, so callers must
     * get the instance through getInstance.
     */
    private JSONObject appJson = null;

    private Context mContext;

    /**
     * A static instance lives for the whole process, so it holds only the application context and
     * never the caller's context.
     */
    private static DataUtils mDataUtils;

    private DataUtils(Context context) {
        this.mContext = context.getApplicationContext();

    }

    /**
     * This return a DataUtils Instance, or null when context is null
     */
    public static DataUtils getInstance(Context context) {
        if (context == null)
            return null;

        if (mDataUtils == null)
            mDataUtils = new DataUtils(context);

        // A failed load is not remembered, so it is tried again on the next getInstance call.
        if (!mDataUtils.isAppJsonLoaded()) {
            mDataUtils.loadAppJsonObject();
        }

        return mDataUtils;
    }

    private boolean isAppJsonLoaded() {
        return appJson != null;
    }

    public void saveAppJsonFile(String bundlesJsonString) {
        // only valid json is saved
        try {
            // Parsed only to validate the text, and the result is discarded. Invalid text returns
            // early and leaves both the stored file and appJson as they were.
            new JSONObject(bundlesJsonString);
        } catch (JSONException e) {
            return;
        }

        try {
            // MODE_PRIVATE truncates and overwrites any earlier copy.
            FileOutputStream fos = mContext.openFileOutput(APP_JSON_FILE, Context.MODE_PRIVATE);
            try {
                // Written in the platform default charset. The load decodes with
                // ByteArrayOutputStream.toString, which uses the same default.
                fos.write(bundlesJsonString.getBytes());
            } finally {
                fos.close();
            }

            // The reload does not clear appJson first, so if this parse failed the previous
            // document would stay in use.
            loadAppJsonObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved json file, or the one from raw folder when none was saved or the saved
     * one can't be read
     */
    private void loadAppJsonObject() {
        InputStream bundleFileInputStream = null;
        try {
            // Throws FileNotFoundException until saveAppJsonFile has written a copy, which routes
            // the first load to the raw resource.
            bundleFileInputStream = mContext.openFileInput(APP_JSON_FILE);
        } catch (FileNotFoundException e) {
            try {
                // Any failure here is swallowed, which leaves the stream null and appJson
                // unchanged.
                bundleFileInputStream = mContext.getResources().openRawResource(R.raw.airtel_internet);
            } catch (Exception e1) {
            }
        }

        if (bundleFileInputStream != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Copies one byte at a time until read returns -1 at the end of the stream.
                int n = bundleFileInputStream.read();
                while (n != -1) {
                    byteArrayOutputStream.write(n);
                    n = bundleFileInputStream.read();
                }
                bundleFileInputStream.close();
                appJson = new JSONObject(byteArrayOutputStream.toString());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A saved file that can't be read or parsed is dropped, and the raw one is read instead.
        if (appJson == null && mContext.deleteFile(APP_JSON_FILE)) {
            // Trace: a corrupt saved file fails to parse, is deleted, and the recursive call falls
            // back to the raw resource. If that also fails, deleteFile returns false because no
            // file is left, so the recursion stops after one extra pass.
            loadAppJsonObject();
        }
    }

    public List<DataBundle> getDailyBundles() {
        List<DataBundle> bundles = new ArrayList<DataBundle>();
        try {
            // Expects an object "bundles" holding an array "daily". A missing key, or a bad
            // element at index i, is caught, and the list returned holds only the i bundles added
            // before it.
            JSONArray dailyBundles = appJson.getJSONObject("bundles").getJSONArray("daily");
            for (int i = 0; i < dailyBundles.length(); i++) {
                bundles.add(DataBundle.fromJSONObject(dailyBundles.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundles;
    }

    public List<DataBundle> getClassicBundles() {
        List<DataBundle> bundles = new ArrayList<DataBundle>();
        try {
            // Same path and partial-result behaviour as getDailyBundles, under the array
            // "bundles.classic".
            JSONArray classicBundles = appJson.getJSONObject("bundles").getJSONArray("classic");
            for (int i = 0; i < classicBundles.length(); i++) {
                bundles.add(DataBundle.fromJSONObject(classicBundles.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bundles;
    }

    public List<InternetTip> getTipsAndTricks() {
        List<InternetTip> tips = new ArrayList<InternetTip>();
        try {
            // "tips" is read from the top level of the document, not from inside "bundles".
            JSONArray jsonTips = appJson.getJSONArray("tips");
            for (int i = 0; i < jsonTips.length(); i++) {
                tips.add(InternetTip.fromJSONObject(jsonTips.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tips;
    }
}
