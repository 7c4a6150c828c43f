/*
 * Carries one balance reading: credit, main bundle data and validity, and the time of the reading.
 * It can also carry a second bundle, the "o" fields. The "active" getters prefer the second
 * bundle's values whenever they are nonzero or non-empty and otherwise fall back to the main ones.
 */
package bf.airtel.airbalance.events;

import android.text.TextUtils;

public class BalanceCheckedEvent {

    /**
     * getDataInBytes multiplies by 1024, so this count is treated as kilobytes.
     */
    public long data = 0;
    public long validity = 0;
    public long lastUpdate = 0;
    public long solde = 0;

    public long oData = 0;
    public long oValidity = 0;
    public String oBundleName = null;
    public String phoneNumber = null;


    public BalanceCheckedEvent(){

    }

    public BalanceCheckedEvent(long data, long validity, long lastUpdate) {
        // The shorter constructors chain down to the full one, leaving credit at 0 and the
        // second-bundle fields at 0 or null.
        this(data, validity, lastUpdate, 0);
    }

    public BalanceCheckedEvent(long data, long validity, long lastUpdate, long solde) {
        this(data, validity, lastUpdate, solde, 0, 0, null, null);
    }

    public BalanceCheckedEvent(long data, long validity, long lastUpdate,
                               long solde, long oData, long oValidity,
                               String oBundleName, String phoneNumber) {
        this.solde = solde;
        this.data = data;
        this.validity = validity;
        this.lastUpdate = lastUpdate;
        this.oData = oData;
        this.oValidity = oValidity;
        this.oBundleName = oBundleName;
        this.phoneNumber = phoneNumber;
    }

    public long getDataInBytes(){
        return data * 1024;
    }

    public long getActiveDataInBytes(){
        return getActiveData() * 1024;
    }

    public boolean hasExtraBundle(){
        // True if any one of the three second-bundle fields is set, even if the other two are not.
        return oData != 0 || oValidity != 0 || oBundleName != null;
    }

    /**
     * Drops the first three characters without checking that they match the prefix; a non-empty
     * number shorter than three characters throws StringIndexOutOfBoundsException, and a null or
     * empty number gives null.
     */
    public String getPhoneNumber(){
        // Strip the country code prefix
        return TextUtils.isEmpty(phoneNumber) ? null : phoneNumber.substring("226".length());
    }

    public long getActiveData(){
        // For example, data 500 and oData 0 gives 500, while oData 200 gives 200 whatever data
        // holds.
        return oData == 0 ? this.data : oData;
    }

    public long getActiveDataValidity(){
        return oValidity == 0 ? this.validity : oValidity;
    }

    public String getActiveDataName(){
        // An empty name becomes null, so callers only need to test for null.
        return TextUtils.isEmpty(oBundleName) ? null : oBundleName;
    }
}
