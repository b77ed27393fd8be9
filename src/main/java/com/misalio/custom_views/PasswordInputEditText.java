/*
 * Password field whose input is masked and valid only when it is non-empty and at least four
 * characters long.
 */
package com.misalio.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import com.misalio.R;

public class PasswordInputEditText extends FormInputEditText {

    private static final int MIN_LENGTH = 4;

    public PasswordInputEditText(Context context) {
        super(context);
        init();
    }

    public PasswordInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected boolean validate(String input) {
        // Length is counted in chars: "abc" fails and "abcd" passes.
        return super.validate(input) && input.length() >= MIN_LENGTH;
    }

    private void init() {
        setHint(R.string.password);
        setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // Set after the password input type, which switches TextView to a monospace face, so the
        // field keeps the default typeface.
        setTypeface(Typeface.DEFAULT);
        setTransformationMethod(new PasswordTransformationMethod());
    }
}
