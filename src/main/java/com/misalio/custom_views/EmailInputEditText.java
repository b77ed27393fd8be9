/*
 * Email field that adds a format check on top of its parent's non-empty check and sets its own
 * hint and keyboard type.
 */
package com.misalio.custom_views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Patterns;

import com.misalio.R;

public class EmailInputEditText extends FormInputEditText {

    public EmailInputEditText(Context context) {
        super(context);
        init();
    }

    public EmailInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmailInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected boolean validate(String input) {
        return super.validate(input) && Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    /**
     * Runs after the parent constructor's setup, so this input type replaces the parent's
     * capitalized-sentence type with an email keyboard that offers no suggestions.
     */
    private void init() {
        setHint(R.string.email);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
