/*
 * Stand-in for android-form-edittext's FormEditText (com.andreabaccega.widget.FormEditText,
 * Andrea Baccega). A small replacement written from the app's callers (add_object_layout,
 * AddObjectActivity), not the library's code. Unlike the served library it extends
 * AutoCompleteTextView, because the app gives these fields suggestion adapters and casts them to
 * AutoCompleteTextView. testValidity() runs the added validators in order and shows the first
 * failing one's message as the field's error.
 */
package com.andreabaccega.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class FormEditText extends AutoCompleteTextView {

    // Named in full: inside this class the simple name Validator is AutoCompleteTextView.Validator.
    private final List<com.andreabaccega.formedittextvalidator.Validator> mValidators =
            new ArrayList<com.andreabaccega.formedittextvalidator.Validator>();

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addValidator(com.andreabaccega.formedittextvalidator.Validator validator) {
        mValidators.add(validator);
    }

    /** True when every validator accepts the text; else shows the first failure as the error. */
    public boolean testValidity() {
        for (com.andreabaccega.formedittextvalidator.Validator validator : mValidators) {
            if (!validator.isValid(this)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        setError(null);
        return true;
    }
}
