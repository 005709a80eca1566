/*
 * Checks e-mail syntax with one precompiled regex and checks sign-up input, showing a toast for
 * the first failed check.
 */
package com.example.tyler.HomeLink.ajax;

import android.content.Context;
import android.widget.Toast;

import java.util.regex.Pattern;

public final class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile("^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * A valid e-mail, a non-empty password and a matching confirmation; on failure a toast tells why.
     */
    public static boolean validateRegistration(Context context, String email, String password, String confirmPassword) {
        String error = null;
        if (!isValidEmail(email))
            error = "Email invalid";
        else if (password == null || password.isEmpty())
            error = "Please input your password";
        else if (!password.equals(confirmPassword))
            error = "Confirm Password not matched.";
        // Checks run in order, so only the first failure is shown.
        if (error != null)
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
        return error == null;
    }
}
