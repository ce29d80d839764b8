/*
 * One label and value line of an order summary; neg, set from the third constructor argument,
 * flags the line as negative.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class SummaryItem implements Serializable {

    private static final long serialVersionUID = -8698781089531639607L;

    public boolean neg;

    public String label;

    public String value;

    public SummaryItem(String label, String value, boolean isNSummary) {
        this.label = label;
        this.value = value;
        this.neg = isNSummary;
    }
}
