/*
 * Creates a new pill or edits the one passed in the "selected_pill" extra. When a pill is given,
 * its name and hidden flag fill the form and the delete button is shown. The switch reads "shown"
 * when checked, so its state is kept inverted in isHidden. Saving first looks up the name with
 * Pill.getPillWithName to reject duplicates, then inserts or updates through the database
 * utilities. Deleting asks for confirmation, removes the pill's references from notes, then
 * deletes the pill.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;

public class ActivityEditPill extends SuperActivity {

    /**
     * The pill being edited, or null when a new one is being created; saveClick and deleteClick
     * both branch on or depend on it.
     */
    Pill pill;
    /**
     * Hidden flag as an int, 0 for shown and 1 for hidden; it follows the switch and is only
     * written into a pill when saving.
     */
    int isHidden;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pill);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            pill = extras.getParcelable("selected_pill");
        }

        // The label text gets a trailing colon appended at runtime.
        String showPillString = getString(R.string.show_pill_text) + ":";
        TextView hide = ((TextView) findViewById(R.id.hide_pill_text_view));
        hide.setText(showPillString);

        if (null != pill) {
            TextView editText = ((TextView) findViewById(R.id.edit_pill_edittext));
            editText.setText(pill.name);
            isHidden = pill.getHidden();
            Button deletePill = (Button) findViewById(R.id.button_edit_pill_delete);
            deletePill.setVisibility(View.VISIBLE);
        } else {
            isHidden = 0;
        }
        Switch switchButton = ((Switch) findViewById(R.id.switch_hide_pill));
        // Checked means shown, so a stored hidden value of 1 leaves the switch off and a new pill
        // starts with it on.
        switchButton.setChecked(0 == isHidden);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isHidden = isChecked ? 0 : 1;
            }
        });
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
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_edit_pill_titlebar);
        setBackgroundById(R.id.button_edit_pill_back);
        setBackgroundById(R.id.button_edit_pill_save);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backClick(View v) {
        onBackPressed();
    }

    public void saveClick(View v) {
        TextView editText = ((TextView) findViewById(R.id.edit_pill_edittext));
        // An empty name does nothing: no save and no message.
        if (0 < editText.getText().length()) {
            // Any other pill already stored under this exact name blocks both insert and update, and
            // the error dialog is shown instead.
            Pill existingPill = Pill.getPillWithName(editText.getText().toString());
            // A match on the pill's own id is not a conflict, so saving an edited pill under its
            // unchanged name still updates it.
            if (null == existingPill || (null != pill && existingPill.getId() == pill.getId())) { // Save or update.
                if (null == pill) { // Save.
                    // The entered text is passed for two of the constructor's arguments, along
                    // with the current switch state.
                    pill = new Pill(0, editText.getText().toString(), isHidden,
                            editText.getText().toString());
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPill(pill);
                } else { // Update.
                    pill.setHidden(isHidden);
                    pill.setName(editText.getText().toString());
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePill(pill);
                }
                // Leaves the screen only after a successful insert or update.
                ActivityEditPill.this.onBackPressed();
            } else {
                AlertDialog alertDialogInfo = getDialogNeutral(getString(R.string.error),
                        getString(R.string.pill_exist_text),
                        getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                alertDialogInfo.show();
            }
        }
    }

    public void deleteClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Uses the pill's name and id, so this needs an edited pill; onCreate makes the button
        // visible only in that case.
        String text = String.format(getString(R.string.delete_pill_message),pill.name);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Note references are cleared before the pill row is deleted, and the activity
                // then finishes.
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePillFromNotes(pill.getId());
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePill(pill);
                ActivityEditPill.this.finish();
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
