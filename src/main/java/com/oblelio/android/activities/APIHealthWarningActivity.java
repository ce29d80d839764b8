/*
 * Shows a server maintenance screen. It reads a HealthResponse passed in the launching intent
 * under "maintenance_mode_status", shows that response's message, and loads an image whose address
 * is a fixed base URL followed by the response's artemisId. Views are bound right after the layout
 * is set, so both fields can be used before the intent is read. The screen is registered with the
 * shared bus only while it is resumed.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.HealthResponse;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.PicassoHelper;

public class APIHealthWarningActivity extends FragmentActivity {

    private static final String TAG = "HelpActivity";
    public static final String ARTEMIS_BASE_URL = "http://artemis-admin.example/v1/";
    @InjectView(R.id.imageMaintenance) ImageView imageMaintenance;
    @InjectView(R.id.textViewServerMessage) TextView textViewServerMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_health_warning);
        // This must follow setContentView, because binding looks up the views in the inflated
        // layout.
        ButterKnife.inject(this);

        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "Missing intent");
            finish();
            return;
        }

        HealthResponse response = (HealthResponse)intent.getSerializableExtra("maintenance_mode_status");
        textViewServerMessage.setText(response.message);
        PicassoHelper.with(this).load(ARTEMIS_BASE_URL + response.artemisId).into(imageMaintenance);
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }
}
