/*
 * Bridges a dialog button to MainActivity.verifySignIn, forwarding the captured activity, phone,
 * code and name inputs, the whatsapp flag, the dialog and the pressed button on each click.
 */
package tech.bellevo.nailsera.client;

import android.content.DialogInterface;
import android.widget.EditText;

public final class SignInVerifyListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText phoneIn;
    public final EditText otpIn;
    /**
     * Fixed at construction, so every click on one listener passes the same channel choice it was
     * built with.
     */
    public final boolean whatsapp;
    public final EditText nameIn;

    public SignInVerifyListener(MainActivity activity, EditText phoneIn, EditText otpIn, boolean whatsapp, EditText nameIn) {
        this.activity = activity;
        this.phoneIn = phoneIn;
        this.otpIn = otpIn;
        this.whatsapp = whatsapp;
        this.nameIn = nameIn;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.verifySignIn(this.activity, this.phoneIn, this.otpIn, this.whatsapp, this.nameIn, dialogInterface, which);
    }
}
