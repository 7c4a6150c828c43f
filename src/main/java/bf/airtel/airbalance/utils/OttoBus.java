/*
 * Holds one process-wide Otto event bus, which getIt returns to every caller.
 */
package bf.airtel.airbalance.utils;

import com.squareup.otto.Bus;

public class OttoBus {

    private final static Bus BUS = new Bus();

    public static Bus getIt() {
        return BUS;
    }
}
