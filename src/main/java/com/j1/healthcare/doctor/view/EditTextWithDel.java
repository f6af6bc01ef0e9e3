/*
 * Inflates edittext_with_del into this layout and keeps its et_set_value EditText. It wires
 * btn_clear to empty that EditText. The public setters, the click listener and the enabled state
 * are passed on to that inner field.
 */
package com.j1.healthcare.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.j1.healthcare.doctor.R;

/**
 * An EditText with a clear button (layout edittext_with_del). Text, hint, input type, click
 * listener and enabled state go to the inner EditText.
 */
public class EditTextWithDel extends LinearLayout {

    private EditText editText;

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the inflated views children of this layout, so findViewById on
        // this view finds them.
        LayoutInflater.from(context).inflate(R.layout.edittext_with_del, this, true);
        editText = (EditText) findViewById(R.id.et_set_value);
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing goes through setText, so any TextWatcher on the inner field sees the
                // change.
                editText.setText("");
            }
        });
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    /**
     * Returns "" rather than null when the field is empty.
     */
    public String getEditTextValue() {
        return editText.getText().toString();
    }

    /**
     * The listener receives the inner EditText as its View, so an id check sees et_set_value's id,
     * not this layout's.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        editText.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // btn_clear is not disabled here, so it still empties the text while the field is
        // disabled.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }
}
