package com.taltetro.am4aib.util;

import android.app.Activity;
import android.util.Patterns;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on form input.
 */
public class DataValidation {

    public static boolean isValidEmail(String email) {
        return StringUtils.isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * An empty or blank name shows the error on the layout and gives false; a valid one clears the
     * error. The caller moves the focus.
     */
    public static boolean validateName(TextInputLayout inputLayout, EditText editText, Activity activity) {
        if (StringUtils.isBlank(editText.getText().toString())) {
            inputLayout.setError("Enter Employee Name");
            return false;
        }
        inputLayout.setErrorEnabled(false);
        return true;
    }
}
