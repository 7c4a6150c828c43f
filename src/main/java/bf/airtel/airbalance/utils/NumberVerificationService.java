/*
 * Verifies a phone number against a remote API in two steps: requestCode asks the server for a
 * code, then validateCode sends the code back. Each call builds a NumberVerificationRequest, an
 * AsyncTask that sends a GET request on a background thread. The URL is built from the API root,
 * the context's package name and an endpoint. On the main thread, the outcome goes to the
 * listener, tagged with the task type, as parsed JSON or as a status and an error. Calls with an
 * empty number only toast a prompt.
 */
package bf.airtel.airbalance.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberVerificationService {

    private static final String TAG = NumberVerificationService.class.getSimpleName();
    // The setting "airbalance.verification.root" points it at another server (tests, the start).
    private String API_ROOT = System.getProperty("airbalance.verification.root", "https://203.0.113.10:10000/airapps/api/");
    /**
     * Passed back to the listener so it can tell which of the two requests finished.
     */
    public static final int TASK_TYPE_REQUEST_CODE = 51;
    public static final int TASK_TYPE_VALIDATE_CODE = 15;
    private String requestCodeUrl, validateCodeUrl;
    private Context context;
    /**
     * Bound to the main looper, so toast can be called from any thread.
     */
    private Handler handler;

    /**
     * The callback used when task returns
     */
    public interface OnTaskFinishedListener {
        abstract public void onTaskCompleted(final int taskType, final JSONObject result);

        /**
         * statusCode is the HTTP status, or 0 when no response arrived, the body couldn't be read,
         * or a 200 body wasn't a JSON object. For a non-200 status, error is null, because the
         * body is read only on 200.
         */
        abstract public void onTaskError(final int taskType, final int statusCode, final String error);
    }

    /**
     * Read only when a task finishes, so a listener set after execute still receives that result.
     * With none set, results are dropped.
     */
    private OnTaskFinishedListener mOnTaskFinishedListener;

    public void setOnTaskFinishedListener(OnTaskFinishedListener listener) {
        this.mOnTaskFinishedListener = listener;
    }

    public NumberVerificationService(Context context) {
        this.context = context;
        // getMainLooper is called on the context, so the context must not be null.
        handler = new Handler(context.getMainLooper());
        //construct urls
        requestCodeUrl = API_ROOT + context.getPackageName() + "/request_code";
        validateCodeUrl = API_ROOT + context.getPackageName() + "/validate_code";
    }

    public void requestCode(final String number) {
        if (TextUtils.isEmpty(number)) {
            toast("Veuillez saisir un numéro de téléphone");
            return;
        }
        NumberVerificationRequest request = new NumberVerificationRequest(context);
        request.url = requestCodeUrl;
        request.msisdn = number;
        // A new task per call, because an AsyncTask instance can be executed only once.
        request.execute();
    }

    public void validateCode(final String code, final String number) {

        // The code itself isn't checked here. An empty code is sent without its parameter, as the
        // background step shows.
        if (TextUtils.isEmpty(number)) {
            toast("Veuillez saisir un numéro de téléphone");
            return;
        }

        NumberVerificationRequest request = new NumberVerificationRequest(context, TASK_TYPE_VALIDATE_CODE);
        request.url = validateCodeUrl;
        request.msisdn = number;
        request.code = code;
        request.execute();
    }


    private void toast(final String message) {
        // Posted to the main handler, because toasts must be shown from a thread with a looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                KitkatToast.show(context.getApplicationContext(), message);
            }
        });
    }

    /**
     * Non-static so that onPostExecute can reach the outer listener. The url, msisdn and code
     * fields must be set before execute, because the varargs parameter is ignored.
     */
    class NumberVerificationRequest extends AsyncTask<String, Void, String> {


        Context context;
        String url, msisdn, code;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes writes from the
         * background step visible to the post step.
         */
        int statusCode;
        int taskType = TASK_TYPE_REQUEST_CODE;


        public NumberVerificationRequest(Context context, int taskType) {
            this.context = context;
            this.taskType = taskType;
        }

        public NumberVerificationRequest(Context context) {
            this(context, TASK_TYPE_REQUEST_CODE);
        }

        @Override
        protected String doInBackground(String... uri) {

            Log.e(TAG, "Checking... " + url);

            DefaultHttpClient httpclient = Utils.createHttpClient(context);

            ByteArrayOutputStream out = null;
            String contents = null;


            try {
                List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                // The number is sent with "226" put in front, so msisdn "12345678" goes out as
                // "22612345678".
                nameValuePairs.add(new BasicNameValuePair("msisdn", "226" + msisdn));
                if (taskType == TASK_TYPE_VALIDATE_CODE) {
                    if (!TextUtils.isEmpty(code))
                        nameValuePairs.add(new BasicNameValuePair("code", code));
                }
                // The parameters are form-encoded as UTF-8, giving for example
                // url?msisdn=22612345678&code=1234.
                HttpGet httpget = new HttpGet(url + "?" + URLEncodedUtils.format(nameValuePairs, "utf-8"));
                HttpResponse response = httpclient.execute(httpget);
                statusCode = response.getStatusLine().getStatusCode();

                // Only a 200 response has its body read, so contents stays null for any other
                // status.
                if (statusCode == HttpStatus.SC_OK) {
                    out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    contents = out.toString();
                }


            } catch (Exception e) {
                Log.e(TAG, e != null ? e.toString() : "Unknown error occurred!");
                // A body that couldn't be read is no answer
                statusCode = 0;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, e != null ? e.toString() : "Unknown error occurred!");
                    }
                }
                // Each task creates its own client, so it is shut down here, whether the request
                // succeeded or failed.
                httpclient.getConnectionManager().shutdown();
            }
            return contents;
        }


        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread. Status 0 here means the request failed before any response
            // arrived, or its body couldn't be read.
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "Response invalid. status code = " + statusCode);
                if (mOnTaskFinishedListener != null) {
                    mOnTaskFinishedListener.onTaskError(taskType, statusCode, result);
                }
            } else {
                Log.e(TAG, "Result: " + result);
                try {
                    if (mOnTaskFinishedListener != null) {
                        // A 200 response whose body isn't a JSON object throws here and is
                        // reported through the catch below.
                        mOnTaskFinishedListener.onTaskCompleted(taskType, new JSONObject(result));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mOnTaskFinishedListener != null) {
                        // Reported with status 0 even though the server answered 200, so status 0
                        // alone doesn't mean no response arrived.
                        mOnTaskFinishedListener.onTaskError(taskType, 0, e.getMessage());
                    }
                }
            }
        }

    }

}
