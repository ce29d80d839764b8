/*
 * Carries an account balance as a nullable Float, plus a flag telling the receiver whether to
 * clear its views.
 */
package com.oblelio.android.events;

import com.oblelio.android.utils.StringHelper;

public class BalanceEvent {
    private final Float balance;
    private final boolean clearViews;

    public BalanceEvent(Float balance, boolean clearViews) {
        this.balance = balance;
        this.clearViews = clearViews;
    }

    /**
     * Text input is converted through StringHelper.toFloatSafe, so both constructors end up
     * storing the same Float field.
     */
    public BalanceEvent(String balance, boolean clearViews) {
        this.balance = StringHelper.toFloatSafe(balance);
        this.clearViews = clearViews;
    }

    public Float getBalance() {
        return balance;
    }

    public boolean isClearViews() {
        return clearViews;
    }
}
