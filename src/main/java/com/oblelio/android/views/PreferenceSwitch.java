/*
 * A labelled on/off switch that inflates its own layout, applies its XML attributes, and, once
 * given a preference key, mirrors a boolean in the app preferences returned by JTApp. The stored
 * value sets the initial state, and each change writes back before reaching any caller listener.
 * Margins go on the label's left side and the switch's right side, with top and bottom shared by
 * both.
 */
package com.oblelio.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;

public class PreferenceSwitch extends RelativeLayout {

    /**
     * While null, toggles are not persisted; only the internal listener reads it.
     */
    String preferenceKey;
    Switch switchButton;
    CustomTextView textView;
    private CompoundButton.OnCheckedChangeListener additionalListener;

    public PreferenceSwitch(Context context) {
        this(context, null);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_preference_switch, this, true);

        textView = (CustomTextView) findViewById(R.id.text_view_preference_switch);
        switchButton = (Switch) findViewById(R.id.switch_preference_switch);

        // Must follow the findViewById calls, because applying the attributes uses textView and
        // switchButton.
        setStyleables(attrs, defStyle);
    }

    private void setStyleables(AttributeSet attrs, int defStyle) {

        // default vertical margins are 3/4 of the standard padding
        float marginTop = getResources().getDimension(R.dimen.standard_padding_3_4);
        float marginBottom = getResources().getDimension(R.dimen.standard_padding_3_4);
        float marginRight = getResources().getDimension(R.dimen.view_extra_margin);
        float marginLeft = getResources().getDimension(R.dimen.view_extra_margin);

        TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.com_oblelio_android_view_PreferenceSwitch, defStyle, 0);

        String text = tArray.getString(0);
        // In the layout editor nothing is applied, so the inflated defaults show.
        if (!isInEditMode() && text != null) {
            setText(text);
        }

        // Index 1 defaults to true, so the switch stays enabled unless the XML turns it off.
        boolean enableSwitch = tArray.getBoolean(1, true);
        if (!isInEditMode()) {
            setSwitchEnabled(enableSwitch);
        }

        boolean checked = tArray.getBoolean(3, false);
        if (!isInEditMode()) {
            setChecked(checked);
        }

        // Read after checked so the checked attribute becomes the fallback; a value already stored
        // under the key overrides it.
        String key = tArray.getString(2);
        if (!isInEditMode() && key != null) {
            setPreferenceKey(key, checked);
        }

        // Index 4 defaults to 0, meaning unset; e.g. a margin of 8 with a marginTop of 12 still
        // gives a top of 8, and the int casts below truncate 10.5 to 10.
        float margin = tArray.getDimension(4, 0);
        marginTop = tArray.getDimension(5, marginTop);
        marginBottom = tArray.getDimension(6, marginBottom);
        marginRight = tArray.getDimension(8, marginRight);
        marginLeft = tArray.getDimension(7, marginLeft);
        if (!isInEditMode() && margin != 0) {
            setMargin((int) margin); // this overrides marginTop, ..Bottom, ...; all set to margin
        }
        else if (!isInEditMode()) {
            setMargin((int) marginLeft, (int) marginTop, (int) marginRight, (int) marginBottom);
        }

        // Installed only after the initial setChecked and setPreferenceKey calls, so applying XML
        // values never writes to the preferences.
        setInterOnCheckedChangeListener();

        tArray.recycle();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setSwitchEnabled(boolean enable) {
        switchButton.setEnabled(enable);
    }

    public void setPreferenceKey(String key, boolean defaultValue) {
        this.preferenceKey = key;
        boolean checked = JTApp.getInstance().getAppPrefs().getBoolean(key, defaultValue);
        switchButton.setChecked(checked);
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    private void setInterOnCheckedChangeListener() {
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (preferenceKey != null) {
                    // Committed before the extra listener runs, so that listener already sees the
                    // new value stored.
                    JTApp.getInstance().getAppPrefs().edit().putBoolean(preferenceKey, isChecked).commit();
                }
                if (additionalListener != null) {
                    additionalListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Stored beside the internal listener rather than replacing it, so persistence keeps
        // working.
        this.additionalListener = listener;
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    public void setChecked(boolean checked) {
        // Goes through the switch, so a state change here fires the internal listener and is saved
        // when a key is set.
        switchButton.setChecked(checked);
    }

    public void setMargin(int margin) {
        setMargin(margin, margin, margin, margin);
    }

    /**
     * The label's right margin and the switch's left margin are always forced to 0.
     */
    public void setMargin(int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams textLp = (LayoutParams) textView.getLayoutParams();
        RelativeLayout.LayoutParams switchButtonLp = (LayoutParams) switchButton.getLayoutParams();

        if (textLp instanceof MarginLayoutParams) {
            textLp.setMargins(left, top, 0, bottom);
        }

        if (switchButtonLp instanceof MarginLayoutParams) {
            switchButtonLp.setMargins(0, top, right, bottom);
        }
    }

}
