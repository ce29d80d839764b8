/*
 * Currency details with a fallback for a missing symbol and a check against the default code.
 */
package com.oblelio.android.api.responses;

import com.oblelio.android.utils.StringHelper;

import java.io.Serializable;

/**
 * Kept in the app preferences as JSON under KEY_PREFERENCES.
 */
public class Currency implements Serializable {

    private static final long serialVersionUID = -6337201925174430716L;

    public static final String KEY_PREFERENCES = "key_currency";

    private static final String DEFAULT_CURRENCY_CODE = "USD";

    public String code;

    public String name;

    private String symbol;

    public String getSymbol() {
        return getSymbol(false);
    }

    /**
     * Without a symbol this gives the code when orCode is true, else an empty string.
     */
    public String getSymbol(boolean orCode) {
        // Example: with a null symbol and code "EUR", getSymbol(true) gives "EUR" and getSymbol()
        // gives "".
        if (!StringHelper.isNullOrEmpty(symbol)) {
            return symbol;
        }
        return orCode ? code : "";
    }

    public boolean isDefaultCurrency() {
        // The constant is on the left, so a null code returns false instead of throwing; the match
        // is case-sensitive.
        return DEFAULT_CURRENCY_CODE.equals(code);
    }
}
