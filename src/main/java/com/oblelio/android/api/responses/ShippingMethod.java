/*
 * A selectable shipping option with a name, a mode code, a country and a rate string. It sorts by
 * numeric rate and builds its title from a string resource using the app currency symbol.
 */
package com.oblelio.android.api.responses;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.utils.StringHelper;

public class ShippingMethod implements CheckoutActivity.CheckoutOption, Comparable {
    private static final long serialVersionUID = -5898598715137658394L;

    public String name;

    public String shipmode;

    public String country;

    public String rate;

    @Override
    public int compareTo(Object obj) {
        int returnValue = 0;
        if (obj instanceof ShippingMethod) {
            ShippingMethod shippingMethod = (ShippingMethod) obj;

            Double rate1 = StringHelper.toDoubleSafe(this.rate);
            Double rate2 = StringHelper.toDoubleSafe(shippingMethod.rate);

            if (rate1 != null || rate2 != null) {
                if (rate1 == null) {
                    returnValue = -1;
                } else if (rate2 == null) {
                    returnValue = 1;
                } else {
                    returnValue = rate1.compareTo(rate2);
                }
            }
        }

        return returnValue;
    }

    /**
     * Fills the checkout_shipping_method_item resource with name, currency symbol and rate in that
     * order, so it depends on the app instance being available.
     */
    @Override
    public String toString() {
        return JTApp.getInstance().getString(R.string.checkout_shipping_method_item,
                name, JTApp.getCurrency().getSymbol(), rate);
    }

    @Override
    public String getTitle() {
        return toString();
    }

    /**
     * The shipmode code is the key for this option, matching the form of
     * FullCartResponse.activeShippingMode.
     */
    @Override
    public String getId() {
        return shipmode;
    }
}
