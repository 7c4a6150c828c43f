/*
 * Holds one purchasable offer, filled from a JSON object with the keys name, data, price, validity
 * and ussd; the type field is never set there.
 */
package bf.airtel.airbalance.models;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBundle {
    public String name;
    public long data;
    public long price;
    public String validity;
    public String type;
    public String ussd;

    public static DataBundle fromJSONObject(JSONObject jsonObject){
        // The object is created before any key is read, so a missing or mistyped key returns a
        // partly filled bundle, not null. The fields after the failing key keep their defaults.
        DataBundle dataBundle = null;
        try {
            dataBundle = new DataBundle();
            dataBundle.name = jsonObject.getString("name");
            dataBundle.data = jsonObject.getLong("data");
            dataBundle.price = jsonObject.getLong("price");
            dataBundle.validity = jsonObject.getString("validity");
            dataBundle.ussd = jsonObject.getString("ussd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataBundle;
    }

    public String getPrice(){
        // Uses the default locale's grouping, so 15000 becomes "15,000 F" in English and uses a
        // different separator in other locales.
        return String.format("%s F", NumberFormat.getInstance().format(price));
    }
}
