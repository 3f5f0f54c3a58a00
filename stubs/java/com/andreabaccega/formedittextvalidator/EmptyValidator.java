/*
 * Stand-in for android-form-edittext's EmptyValidator
 * (com.andreabaccega.formedittextvalidator.EmptyValidator, Andrea Baccega).
 * A small replacement written from the app's callers (AddObjectActivity): fails when the field's
 * text is empty (blanks only count as empty). A null message falls back to a default text.
 */
package com.andreabaccega.formedittextvalidator;

import android.text.TextUtils;
import android.widget.EditText;

public class EmptyValidator extends Validator {

    private static final String DEFAULT_MESSAGE = "This field must not be empty";

    public EmptyValidator(String message) {
        super(message != null ? message : DEFAULT_MESSAGE);
    }

    @Override
    public boolean isValid(EditText et) {
        return TextUtils.getTrimmedLength(et.getText()) > 0;
    }
}
