/*
 * Runs account sign-up as a three-page ViewPager: email, then password, then password confirmation
 * with a terms checkbox. The right button reads all three text fields, checks the current page and
 * either advances or, on the last page, validates everything and calls ApiClient.register. The
 * left button clears the current page's input and steps back, or on the first page hands over to
 * LoginActivity. A successful registration stores the email as USERNAME, returns it as the
 * activity result and finishes once the confirmation dialog is closed.
 */
package com.example.tyler.HomeLink.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.tyler.HomeLink.Layout_Tools.PagerContainer;
import com.example.tyler.HomeLink.ajax.EmailValidator;
import com.example.tyler.HomeLink.ajax.ProgressDialogs;
import com.example.tyler.HomeLink.common.ApiClient;
import com.example.tyler.HomeLink.prefs.Prefs;
import com.viewpagerindicator.CirclePageIndicator;

import hk.com.hundredpercent.HomeLink.R;


import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private PagerContainer pagerContainer;
    ViewPager pager;
    ImageButton rightButton, leftButton;
    /**
     * Refreshed from pager.getCurrentItem() at each button click rather than tracked by a page
     * listener.
     */
    int currentPage;
    /**
     * Copied from the edit texts on every button click; the registration callback reads email from
     * this field.
     */
    String email, password, confirmPassword;
    EditText emailEditText, passwordEditText, confirmPasswordEditText;

    boolean termsAgreed;

    AQuery query;
    Context context;
    PagerAdapter pagerAdapter;
    CirclePageIndicator pageIndicator;

    int pageSpacing;

    /**
     * Delegates to EmailValidator; the first page uses it, while the last page relies on
     * validateRegistration.
     */
    public static boolean isValidEmail(String email) {
        return EmailValidator.isValidEmail(email);
    }

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack.
     */
    public final void goToLogin () {
        Intent i = new Intent(context, LoginActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_register);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float logicalDensity = metrics.density;

        pageSpacing = (int) logicalDensity * 80;

        // context is the activity itself, which AlertDialog.Builder in the success callback needs
        // in order to show a window.
        context = this;
        query = new AQuery(context);
        pagerContainer = (PagerContainer) findViewById(R.id.register_pager_container);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.register_circlePageIndicator);

        leftButton = (ImageButton) findViewById(R.id.button_left);
        rightButton = (ImageButton) findViewById(R.id.button_right);

        pager = pagerContainer.getViewPager();
        pagerAdapter = new RegisterPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // Keeping every page alive keeps the edit texts and the agree button of all pages in the
        // view tree, so pager.findViewById and the text reads work from any page.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setPageMargin(15);
        pager.setClipChildren(false);

        pageIndicator.setViewPager(pager);
        // the indicator only displays the position, it must not be dragged
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
                                             @Override
                                             public boolean onTouch(View view, MotionEvent motionEvent) {
                                                 return true;
                                             }
                                         }
        );

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three inputs are read on every click, whichever page is showing.
                currentPage = pager.getCurrentItem();
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();
                confirmPassword = confirmPasswordEditText.getText().toString();

                // The agree button is looked up inside the pager on each click; only the last
                // page's checks use it.
                AppCompatRadioButton agree = (AppCompatRadioButton) pager.findViewById(R.id.agree);

                switch (currentPage) {
                    // Page 0: an empty email shows the input toast and, if the validator also
                    // rejects it, the invalid toast too; only a valid email moves on and focuses
                    // the password field.
                    case 0:
                        if (email.isEmpty()) {
                            Toast.makeText(RegisterActivity.this, "Please input your email", Toast.LENGTH_SHORT).show();
                        }
                        if (isValidEmail(email) == false) {
                            Toast.makeText(RegisterActivity.this, "Email invalid", Toast.LENGTH_SHORT).show();
                        }
                        if (isValidEmail(email) && email != null) {
                            pager.setCurrentItem(currentPage + 1);
                            passwordEditText.requestFocus();
                        }
                        break;
                    case 1:
                        // Page 1 accepts any non-empty password; matching and the remaining checks
                        // happen on the last page.
                        if (password.isEmpty()) {
                            Toast.makeText(RegisterActivity.this, "Please input your password", Toast.LENGTH_SHORT).show();
                        }
                        if (!password.isEmpty() && password != null) {
                            pager.setCurrentItem(currentPage + 1);
                            // Reaching the last page swaps the right button's image, since the
                            // next press there submits instead of advancing.
                            rightButton.setImageResource(R.drawable.ic_menu_camera);
                        }
                        break;
                    case 2:
                        // Example: agree unchecked with a confirmation typed gives the terms
                        // toast; unchecked and empty gives the fill-in toast; checked and empty
                        // gives the password toast. Only a checked box with non-empty email and
                        // confirmation reaches the submit checks below.
                        if (agree.isChecked() == false && !confirmPassword.isEmpty()) {
                            Toast.makeText(RegisterActivity.this, "Please agree terms & conditions.", Toast.LENGTH_SHORT).show();
                        }
                        if (agree.isChecked() == false && confirmPassword.isEmpty()) {
                            Toast.makeText(RegisterActivity.this, "Please fill in your information.", Toast.LENGTH_SHORT).show();
                        }
                        if (agree.isChecked() && confirmPassword.isEmpty()) {
                            Toast.makeText(RegisterActivity.this, "Please fill in your password.", Toast.LENGTH_SHORT).show();
                        }
                        if (!email.isEmpty() && !confirmPassword.isEmpty() && agree.isChecked()) {
                            // Submission then needs, in order, a matching confirmation and a
                            // passing EmailValidator.validateRegistration, and only then is the
                            // network call made.
                            if (confirmPassword.equals(password)) {
                                if (EmailValidator.validateRegistration(context, email, password, confirmPassword)) {
                                    AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject json, AjaxStatus status) {
                                            try {
                                                // The result and the USERNAME preference are set
                                                // before the dialog appears, so the caller receives
                                                // the email however the dialog is closed.
                                                if (ApiClient.checkResponse(json)) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("USERNAME", email);
                                                    RegisterActivity.this.setResult(RESULT_OK, intent);

                                                    Prefs.putString(context, "USERNAME",
                                                            email);
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                                    dialog.setIcon(android.R.drawable.ic_dialog_info);
                                                    dialog.setTitle("Success");
                                                    dialog.setMessage("Account : " + email +
                                                            "\nPlease check your email to complete the registration processs");
                                                    // The OK button cancels rather than dismisses so the
                                                    // cancel listener below runs; back also cancels the
                                                    // dialog, so both paths finish the activity.
                                                    dialog.setPositiveButton(R.string.sure, new DialogInterface
                                                            .OnClickListener() {

                                                        @Override
                                                        public void onClick(final DialogInterface dialog,
                                                                            final int which) {
                                                            dialog.cancel();
                                                        }

                                                    });
                                                    dialog.setOnCancelListener(new DialogInterface
                                                            .OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            RegisterActivity.this.finish();
                                                        }
                                                    });
                                                    dialog.create().show();
                                                }
                                            } catch (JSONException e) {
                                                // A JSONException is reported as a toast and the
                                                // user stays on the last page.
                                                Toast.makeText(context, e.getLocalizedMessage(), Toast
                                                       .LENGTH_SHORT).show();
                                            }
                                        }
                                    };
                                    // Show progress dialog
                                    ApiClient.register(query, email, password,
                                            cb.progress(ProgressDialogs.create(context)));
                                }
                            } else {
                                // A mismatch stops here, before validateRegistration or the
                                // network call.
                                Toast.makeText(RegisterActivity.this, "Confirm Password not matched.", Toast.LENGTH_SHORT).show();
                            }
                         }
                        break;
                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentPage = pager.getCurrentItem();
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();
                confirmPassword = confirmPasswordEditText.getText().toString();

                switch (currentPage) {
                    case 0:
                        // On the first page, back means leaving sign-up for the login screen.
                        goToLogin();
                        break;
                    case 1:
                        // Going back clears the page being left, so the password must be typed
                        // again on return.
                        passwordEditText.setText("");
                        pager.setCurrentItem(currentPage - 1);
                        break;
                    case 2:
                        // Leaving the last page clears the confirmation and unchecks agree, so its
                        // checks start over on return.
                        confirmPasswordEditText.setText("");
                        AppCompatRadioButton agree = (AppCompatRadioButton) pager.findViewById(R.id.agree);
                        if (agree != null) {
                            agree.setChecked(false);
                        }
                        termsAgreed = false;
                        pager.setCurrentItem(currentPage - 1);
                        break;
                    default:
                        // Reached only if the pager reports a position other than 0, 1 or 2.
                        Toast.makeText(RegisterActivity.this, "Page not correct", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }
}
