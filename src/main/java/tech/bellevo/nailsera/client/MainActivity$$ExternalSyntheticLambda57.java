package tech.bellevo.nailsera.client;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener. It captures the activity, four text fields and an int array, and forwards
 * them with the dialog and button index to a static MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda57 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    /**
     * The array is held by reference, so element changes made before the click are what the
     * handler sees.
     */
    public final /* synthetic */ int[] f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda57(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, int[] iArr) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = iArr;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.$r8$lambda$kZmKwATkKHeW9u1iyB2P1s5dAms(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialogInterface, i);
    }
}
