/*
 * Edits one number passed in the intent extras and returns it to the caller in that same intent
 * with RESULT_OK. onCreate uses input_value_number_decimal to pick the integer or decimal field,
 * prefills the field and opens the keyboard after a short delay. saveChanges parses the text back
 * as the same type.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.Locale;

public class ActivityCommonNumberInput extends SuperActivity {

    public static final int LIFESTYLE_INPUT_INT = 1000;
    public static final int LIFESTYLE_INPUT_FLOAT = 2000;
    private boolean isUsingFloatValue;
    private boolean isDoneButtonHidden;
    private EditText valueEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_number_input);
        isUsingFloatValue = false;
        // Stays 0 when there are no extras, which leaves the field empty.
        float value = 0;
        isDoneButtonHidden = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ((TextView) findViewById(R.id.textview_common_number_input_title)).setText(extras.getString("title"));
            ((TextView) findViewById(R.id.textview_common_number_input_label)).setText(extras.getString("input_label"));
            // A missing boolean extra reads as false, so integer mode and a visible done button
            // are the defaults.
            isUsingFloatValue = extras.getBoolean("input_value_number_decimal");
            if (isUsingFloatValue)
                value = extras.getFloat("input_value");
            else
                value = extras.getInt("input_value");

            // With the done button hidden, backClick becomes the only way to save.
            isDoneButtonHidden = extras.getBoolean("input_hide_done_button");
        }

        if (isDoneButtonHidden)
            findViewById(R.id.button_common_number_input_done).setVisibility(View.GONE);

        if (isUsingFloatValue)
            valueEditText = (EditText) findViewById(R.id.edittext_common_number_input_decimal_value);
        else
            valueEditText = (EditText) findViewById(R.id.edittext_common_number_input_value);
        valueEditText.setVisibility(View.VISIBLE);

        // Zero or negative values leave the field empty. Decimal mode keeps the fraction ("%s" of
        // 7.5 is "7.5"); "%.0f" writes a whole number. Locale.ENGLISH keeps the digits ASCII with no
        // grouping, so the text parses back with valueOf().
        if (value > 0)
            valueEditText.setText(String.format(Locale.ENGLISH, isUsingFloatValue ? "%s" : "%.0f", value));
        // place the cursor at the end of the text
        valueEditText.setSelection(valueEditText.getText().toString().length());

        Runnable showKeyboardDelayRunnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(valueEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        Handler handler = new Handler();
        // The 50 ms delay gives the field time to be laid out and focused, so the soft keyboard
        // request can take effect.
        handler.postDelayed(showKeyboardDelayRunnable, 50);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_common_number_input_titlebar);
        setBackgroundById(R.id.button_common_number_input_back);
    }

    public void backClick(View v) {
        // Back saves only when there is no done button; otherwise it leaves without setting a
        // result.
        if (isDoneButtonHidden)
            saveChanges();
        super.onBackPressed();
    }

    public void saveClick(View v) {
        // The done button always saves before leaving.
        saveChanges();
        super.onBackPressed();
    }

    private void saveChanges() {
        // An empty field saves 0. Otherwise the text is parsed with Float.valueOf in decimal mode
        // and Integer.valueOf in integer mode, so "7.5" becomes 7.5f. The launching intent is
        // reused as the result, so its other extras return unchanged next to the new input_value.
        if (isUsingFloatValue)
            getIntent().putExtra("input_value", valueEditText.getText().length() > 0 ? Float.valueOf(valueEditText.getText().
                    toString()) : 0);
        else
            getIntent().putExtra("input_value", valueEditText.getText().length() > 0 ? Integer.valueOf(valueEditText.getText().
                    toString()) : 0);
        setResult(Activity.RESULT_OK, getIntent());
    }
}
