package tech.bellevo.nailsera.client;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener. It captures the activity, four text fields and an int array, and forwards
 * them with the dialog and button index to a static MainActivity handler.
 */
public final class BookingRequestListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameIn;
    public final EditText phoneIn;
    public final EditText dateIn;
    public final EditText notesIn;
    /**
     * The array is held by reference, so element changes made before the click are what the
     * handler sees.
     */
    public final int[] slot;

    public BookingRequestListener(MainActivity activity, EditText nameIn, EditText phoneIn, EditText dateIn, EditText notesIn, int[] slot) {
        this.activity = activity;
        this.nameIn = nameIn;
        this.phoneIn = phoneIn;
        this.dateIn = dateIn;
        this.notesIn = notesIn;
        this.slot = slot;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.requestBooking(this.activity, this.nameIn, this.phoneIn, this.dateIn, this.notesIn, this.slot, dialogInterface, which);
    }
}
