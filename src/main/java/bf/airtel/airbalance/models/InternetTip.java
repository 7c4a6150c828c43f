/*
 * Builds a title and content tip from a JSON object.
 */
package bf.airtel.airbalance.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetTip {
    public String title;
    public String content;


    public static InternetTip fromJSONObject(JSONObject jsonObject){
        // A missing key returns a partly filled object, not null, because it is created before the
        // keys are read.
        InternetTip dataBundle = null;
        try {
            dataBundle = new InternetTip();
            dataBundle.title = jsonObject.getString("title");
            dataBundle.content = jsonObject.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataBundle;
    }
}
