/*
 * Gift card balance response that also acts as a checkout option; the balance stays the server's
 * string and is parsed only for the zero test.
 */
package com.oblelio.android.api.responses;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.utils.StringHelper;

/**
 * The account's gift card balance; checkout also offers it as an option.
 */
public class Balance extends BaseResponse implements CheckoutActivity.CheckoutOption {

    private static final long serialVersionUID = -8830567925012741187L;

    public String balance;

    /**
     * A missing balance counts as zero.
     */
    public boolean isNonZero() {
        // Example: "0.00" parses to 0 and gives false, while "12.50" gives true.
        return StringHelper.toFloatSafe(balance) != 0;
    }

    @Override
    public String getTitle() {
        // Fills the R.string.price format with the symbol from JTApp's currency and the raw
        // balance string, which is not reformatted.
        return JTApp.getInstance().getString(R.string.price, JTApp.getCurrency().getSymbol(), balance);
    }

    /**
     * A balance has no server id.
     */
    @Override
    public String getId() {
        return null;
    }
}
