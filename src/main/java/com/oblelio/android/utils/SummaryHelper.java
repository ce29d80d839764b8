/*
 * Fills a LinearLayout with one inflated row per SummaryItem, showing the label and the value,
 * after removing any rows already there. Values of items flagged neg are colored with the maroon
 * resource and all others with black. Both colors are resolved once from the application's
 * resources and cached in static fields.
 */
package com.oblelio.android.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.responses.SummaryItem;

import java.util.List;

public final class SummaryHelper {
    /**
     * Cached color ints, where 0 means not resolved yet; getBlack and getRed fill them on first
     * use.
     */
    private static int black = 0;
    private static int red = 0;

    private SummaryHelper() {
    }

    public static void addSummaryToLayout(List<SummaryItem> summaries, LinearLayout llMainContainer, boolean excludeTotals) {
        // A null list or container returns before removeAllViews, so earlier rows stay visible.
        if (summaries == null || llMainContainer == null) {
            return;
        }

        llMainContainer.removeAllViews();

        for (SummaryItem summary : summaries) {
            if (summary == null) {
                continue;
            }

            if (excludeTotals) {
                // The label is lowercased before the check, so "Total" and "TOTAL" are skipped
                // while "Subtotal" is kept.
                String label = StringHelper.toLowerCaseSafe(summary.label);
                if ("total".equals(label)) {
                    continue;
                }
            }

            View v = LayoutInflater.from(llMainContainer.getContext()).inflate(R.layout.item_order_total, null, false);

            TextView txtLabel = (TextView) v.findViewById(R.id.txtLabel);
            txtLabel.setText(summary.label);

            TextView txtValue = (TextView) v.findViewById(R.id.txtValue);
            if (summary.neg) {
                txtValue.setTextColor(getRed());
            } else {
                txtValue.setTextColor(getBlack());
            }
            txtValue.setText(summary.value);

            llMainContainer.addView(v);
        }
    }

    private static int getBlack() {
        if (black == 0) {
            black = JTApp.getInstance().getResources().getColor(R.color.jt_black);
        }
        return black;
    }

    private static int getRed() {
        if (red == 0) {
            red = JTApp.getInstance().getResources().getColor(R.color.jt_maroon);
        }
        return red;
    }
}
