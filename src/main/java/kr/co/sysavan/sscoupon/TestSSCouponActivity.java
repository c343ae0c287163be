/*
 * A test screen that fills a form from saved preferences, builds a coupon request config from it
 * and starts the coupon dialog. Pressing the test button first saves the form, then seeds the
 * config from the launch intent's data URI if there is one. It sets the form values afterwards and
 * shows the generated URL parameters in an alert. Confirming the alert passes the same config to
 * SSCouponManager.startSSCouponDialog.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import kr.co.sysavan.sspatcher.SSWebLog;

public class TestSSCouponActivity extends Activity {
    EditText met_URL;
    EditText met_APP_ID;
    EditText met_DEVICE_ID;
    EditText met_PARTNER;
    EditText met_COUPON_CODE;
    Spinner mspin_AUTO;
    CheckBox mcb_OVERVIEWMODE;
    CheckBox mcb_OVERWRITEUSERAGENT;

    /**
     * Holds the form's last values, under the preference file "settings".
     */
    SharedPreferences mPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sscoupon_test_activity);

        met_URL = (EditText) findViewById(R.id.et_url);
        met_APP_ID = (EditText) findViewById(R.id.et_app_id);
        met_DEVICE_ID = (EditText) findViewById(R.id.et_device_id);
        met_PARTNER = (EditText) findViewById(R.id.et_partner);
        met_COUPON_CODE = (EditText) findViewById(R.id.et_coupon_code);
        mspin_AUTO = (Spinner) findViewById(R.id.spin_view);
        mcb_OVERVIEWMODE = (CheckBox) findViewById(R.id.cb_overviewmode);
        mcb_OVERWRITEUSERAGENT = (CheckBox) findViewById(R.id.cb_overwriteuseragent);

        mPref = getSharedPreferences("settings", MODE_PRIVATE);

        met_URL.setText(mPref.getString("url",
                "http://api.coupon-service.example/coupon/webview/v1/"));
        met_APP_ID.setText(mPref.getString("app_id",
                "YOUR_APP_ID"));
        // With no saved device id, the field defaults to the value from SSWebLog.getUDID.
        met_DEVICE_ID.setText(mPref.getString("device_id",
                SSWebLog.getUDID(this)));
        met_PARTNER.setText(mPref.getString("partner", "samplepartner"));
        met_COUPON_CODE.setText(mPref.getString("coupon_code",
                "A234B223C322D111"));
        // The spinner is restored by saved position, while the config receives the selected item's
        // text.
        mspin_AUTO.setSelection(mPref.getInt("auto", 0));
        mcb_OVERVIEWMODE.setChecked(mPref.getBoolean("overviewmode", false));
        mcb_OVERWRITEUSERAGENT.setChecked(mPref.getBoolean(
                "overwriteuseragent", false));

        
        findViewById(R.id.btn_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
                
                final SSCouponRequestConfig config = new SSCouponRequestConfig(); 

                Intent dataIntent = getIntent();
                // Values from the launch URI are put into the config before the form values are
                // set.
                if (  dataIntent != null && dataIntent.getData() != null  ){
                    config.put(dataIntent.getData());
                }
                
                config.setUrl(met_URL.getText().toString())
                      .setAppId(met_APP_ID.getText().toString())
                      .setDeviceId(met_DEVICE_ID.getText().toString())
                      .setPublisher(met_PARTNER.getText().toString());
                
                String coupon_code = met_COUPON_CODE.getText().toString();
                // An empty coupon code field adds no coupon_code entry at all.
                if (coupon_code.length() > 0) {
                    config.put("coupon_code", coupon_code);
                }
                
                config.put("auto", mspin_AUTO.getSelectedItem().toString());
                // The checkboxes become the "true" or "false" strings that initializeWebView
                // compares against.
                config.put("overview", mcb_OVERVIEWMODE.isChecked() ? "true" : "false");
                config.put("overwriteuseragent", mcb_OVERWRITEUSERAGENT.isChecked() ? "true" : "false");                
                
                // Builds the same parameter string that the web view appends to the start URL, so
                // it can be checked before loading.
                String debugMsg = config.makeURLParameters(TestSSCouponActivity.this);                
                
                new AlertDialog.Builder(TestSSCouponActivity.this)
                    .setMessage(debugMsg)
                    .setPositiveButton("DO!", new DialogInterface.OnClickListener() {                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SSCouponManager.startSSCouponDialog(TestSSCouponActivity.this, config);
                        }
                    }).show();
            }
        });
    }

    /**
     * Saves every field so the next launch restores it; commit writes synchronously before the
     * request is built.
     */
    void commit() {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putString("url", met_URL.getText().toString());
        edit.putString("app_id", met_APP_ID.getText().toString());
        edit.putString("device_id", met_DEVICE_ID.getText().toString());
        edit.putString("partner", met_PARTNER.getText().toString());
        edit.putString("coupon_code", met_COUPON_CODE.getText().toString());
        edit.putInt("auto", mspin_AUTO.getSelectedItemPosition());
        edit.putBoolean("overviewmode", mcb_OVERVIEWMODE.isChecked());
        edit.putBoolean("overwriteuseragent", mcb_OVERWRITEUSERAGENT.isChecked());
                
        edit.commit();
    }
}
