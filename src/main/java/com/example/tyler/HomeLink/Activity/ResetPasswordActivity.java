/*
 * Lets the user request a password reset (or a password change) for an email address. It checks
 * the input, checks connectivity, sends the request through ApiClient.resetPassword and shows one
 * toast per response code. onCreate binds the views and wires the two click listeners. If the
 * launching intent carries an "Activity" extra equal to "Menu", the button and title switch to the
 * change-password text. A non-cancelable progress dialog opens at each reset click and is closed
 * on every outcome; a successful reply also closes the screen.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import com.example.tyler.HomeLink.ajax.EmailValidator;
import com.example.tyler.HomeLink.common.StringUtils;
import com.example.tyler.HomeLink.common.ApiClient;

import hk.com.hundredpercent.HomeLink.R;


import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

    private TextView titleText;
    private Button resetButton;
    ImageView backButton;
    EditText emailField;
    ProgressDialog progressDialog;
    /**
     * Holds this activity, assigned in onCreate, so the anonymous click listener can pass an
     * Activity context to ProgressDialog.show.
     */
    Context context;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        context = this;

        emailField = (EditText)findViewById(R.id.tfResetEmail);
        backButton = (ImageView)findViewById(R.id.reset_password_back);
        resetButton = (Button)findViewById(R.id.forgot_password_resetBtn);
        titleText = (TextView)findViewById(R.id.forgot_password_text);

        resetButton.setOnClickListener(resetClickListener);
        backButton.setOnClickListener(backClickListener);
        try {

            // With no "Activity" extra, getStringExtra returns null and equalsIgnoreCase throws a
            // NullPointerException; the catch below absorbs it, so the default reset texts stay.
            String previousActivity = getIntent().getStringExtra("Activity");
            if(previousActivity.equalsIgnoreCase("Menu")){
                resetButton.setText(R.string.changePassword);
                titleText.setText(R.string.changePassword);

            }
        }catch (Exception ex){
            //no activity found
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // setStatusBarColor exists only from API 21 and only takes effect with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so the flag is added before the color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Do something for lollipop and above versions
           int color = ContextCompat.getColor(this, R.color.accentDark);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
        // Runs on every resume and on all API levels, unlike the status bar color above.
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));
    }


    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

            // The dialog opens before the input is checked, so every path below cancels it: bad
            // email, no network, null response, JSON error, and after the resCode switch.
            // setCancelable(false) stops the back key from dismissing it.
            progressDialog = ProgressDialog.show(context, null, null, true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(null);
            // ColorDrawable(0) is fully transparent ARGB, so only the content of the
            // progressdialog_trans layout is visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            progressDialog.setContentView(R.layout.progressdialog_trans);

            String email = emailField.getText().toString();
            // An empty field short-circuits before EmailValidator is called; both checks must pass
            // to reach the network check.
            if(!StringUtils.isEmpty(email) && EmailValidator.isValidEmail(email)) {

                //check internet connection
                ConnectivityManager cm =
                        (ConnectivityManager) ResetPasswordActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, hence the null
                // check; a network still connecting counts as connected.
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();

                if(!isConnected) {
                    Toast.makeText(getApplicationContext(), R.string.network_not_connected, Toast.LENGTH_LONG).show();
                    progressDialog.cancel();
                }
                else {
                    AQuery aq =  new AQuery(getApplicationContext());
                    ApiClient.resetPassword(aq, email, new AjaxCallback<JSONObject>(){


                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            super.callback(url, object, status);
                            // no response body, e.g. when the request failed
                            if (object == null) {
                                Toast.makeText(getApplicationContext(),R.string.change_password_fail, Toast.LENGTH_LONG)
                                        .show();
                                progressDialog.cancel();
                                return;
                            }
                            try {
                                // getString throws JSONException if "resCode" is absent, which
                                // leads to the generic failure toast. A code outside the four
                                // cases shows no toast, but the dialog is still cancelled after
                                // the switch.
                                switch (object.getString("resCode")) {
                                    case "200":
                                        Toast.makeText(getApplicationContext(),R.string.resetPassword_body, Toast.LENGTH_LONG)
                                                .show();

                                        // performClick runs backClickListener, which calls
                                        // finish(), so a successful request closes this screen
                                        // after the toast.
                                        backButton.performClick();
                                        break;
                                    case "429":
                                        Toast.makeText(ResetPasswordActivity.this,R.string.reset_password_duplicate, Toast.LENGTH_LONG).show();
                                        break;
                                    case "403":
                                        Toast.makeText(ResetPasswordActivity.this,R.string.change_password_user_not_found, Toast.LENGTH_LONG).show();
                                        break;
                                    case "500":
                                        Toast.makeText(getApplicationContext(),R.string.change_password_fail, Toast.LENGTH_LONG)
                                                .show();
                                        break;
                                }

                                progressDialog.cancel();
                            }
                            catch (JSONException e) {
                                Toast.makeText(getApplicationContext(),R.string.change_password_fail, Toast.LENGTH_LONG)
                                        .show();
                                progressDialog.cancel();
                                e.toString();
                            }
                        }
                    });
                }
            }
            else {
                Toast.makeText(getApplicationContext(),R.string.login_email_error, Toast.LENGTH_SHORT)
                        .show();
                progressDialog.cancel();
            }

        }
    };

}
