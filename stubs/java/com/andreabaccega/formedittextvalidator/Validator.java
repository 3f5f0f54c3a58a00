/*
 * Stand-in for android-form-edittext's Validator
 * (com.andreabaccega.formedittextvalidator.Validator, Andrea Baccega).
 * A small replacement written from the app's callers (AddObjectActivity via EmptyValidator and
 * FormEditText): a check of an EditText's content with the error message shown when it fails.
 */
package com.andreabaccega.formedittextvalidator;

import android.widget.EditText;

public abstract class Validator {

    protected String errorMessage;

    public Validator(String customErrorMessage) {
        errorMessage = customErrorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract boolean isValid(EditText et);
}
