/*
 * Text field with white text and hint whose validity comes from isValid passing the current text
 * to an overridable validate hook. The subclasses here tighten the rule and chain to super, so the
 * empty check stays in force for them.
 */
package com.misalio.custom_views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.misalio.R;

public class FormInputEditText extends AppCompatEditText {

    public FormInputEditText(Context context) {
        super(context);
        init(context);
    }

    public FormInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FormInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public boolean isValid() {
        return validate(getInput());
    }

    public String getInput() {
        return getText().toString();
    }

    /**
     * Base rule: any non-empty string is valid, so a field holding only spaces passes.
     */
    protected boolean validate(String input) {
        return !TextUtils.isEmpty(input);
    }

    private void init(Context context) {
        setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        setTextColor(ContextCompat.getColor(context, R.color.white));
        setHintTextColor(ContextCompat.getColor(context, R.color.white));
    }
}
