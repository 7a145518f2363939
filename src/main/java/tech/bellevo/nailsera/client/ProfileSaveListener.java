/*
 * Bridges a dialog button to MainActivity.saveProfile: the constructor captures the activity and
 * the six profile input views, and each click forwards them unchanged, together with the dialog
 * and the index of the pressed button.
 */
package tech.bellevo.nailsera.client;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ProfileSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameIn;
    public final EditText emailIn;
    public final EditText phoneIn;
    public final EditText usernameIn;
    public final EditText birthdayIn;
    public final EditText illnessIn;

    public ProfileSaveListener(MainActivity activity, EditText nameIn, EditText emailIn, EditText phoneIn, EditText usernameIn, EditText birthdayIn, EditText illnessIn) {
        this.activity = activity;
        this.nameIn = nameIn;
        this.emailIn = emailIn;
        this.phoneIn = phoneIn;
        this.usernameIn = usernameIn;
        this.birthdayIn = birthdayIn;
        this.illnessIn = illnessIn;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The EditText views themselves are handed on rather than their text, so no field is read
        // here and which is passed through as received.
        MainActivity.saveProfile(this.activity, this.nameIn, this.emailIn, this.phoneIn, this.usernameIn, this.birthdayIn, this.illnessIn, dialogInterface, which);
    }
}
