package com.oblelio.android.admin;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseObleLioActivity;

import retrofit.RestAdapter;

/**
 * Admin screen: turns admin mode on and offers the API server override, a fake locale, the
 * Retrofit log level and the admin challenge flag.
 */
public class AdminActivity extends BaseObleLioActivity {

    private TextView txtApiServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JTApp.getInstance().setAdminMode(true);
        setContentView(R.layout.activity_admin, true, true, savedInstanceState);

        txtApiServer = (TextView) findViewById(R.id.txtApiServer);
        showApiServer();

        final EditText editApiServer = (EditText) findViewById(R.id.editApiServer);
        editApiServer.setText(JTApp.DEBUG_API_SERVER);
        findViewById(R.id.btnApplyApiServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String server = editApiServer.getText().toString().trim();
                JTApp.getInstance().changeAPIBaseURL(server.length() > 0 ? server : null);
                showApiServer();
            }
        });

        final EditText editFakeLocale = (EditText) findViewById(R.id.editFakeLocale);
        editFakeLocale.setText(JTApp.getInstance().getFakeLocale());
        findViewById(R.id.btnApplyFakeLocale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JTApp.getInstance().setFakeLocale(editFakeLocale.getText().toString());
            }
        });

        CheckBox checkRetrofitLog = (CheckBox) findViewById(R.id.checkRetrofitLog);
        checkRetrofitLog.setChecked(JTApp.RETROFIT_LOG_LEVEL == RestAdapter.LogLevel.FULL);
        checkRetrofitLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JTApp.setRetrofitDebugMode(isChecked ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.BASIC);
            }
        });

        CheckBox checkAdminChallenge = (CheckBox) findViewById(R.id.checkAdminChallenge);
        checkAdminChallenge.setChecked(JTApp.getInstance().adminRequiresChallenge());
        checkAdminChallenge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JTApp.getInstance().setAdminRequiresChallenge(isChecked);
            }
        });
    }

    private void showApiServer() {
        txtApiServer.setText(getString(R.string.admin_api_server, JTApp.API_URL));
    }
}
