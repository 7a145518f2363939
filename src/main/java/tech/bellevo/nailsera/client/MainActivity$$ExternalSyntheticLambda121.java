package tech.bellevo.nailsera.client;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener. It captures the activity and six text fields and forwards them with the
 * dialog and button index to a static MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda121 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda121(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
        this.f$6 = editText6;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Arguments are passed by position; swapping two EditText fields would silently swap the
        // inputs the handler reads.
        MainActivity.$r8$lambda$ZgeoCXebtLmRuesQenj1D_px6Lk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface, i);
    }
}
