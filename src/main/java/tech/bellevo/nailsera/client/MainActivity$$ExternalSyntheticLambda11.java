package tech.bellevo.nailsera.client;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener. It captures the activity, three text fields and a flag, and forwards them
 * with the dialog and button index to a static MainActivity handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda11 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ EditText f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda11(MainActivity mainActivity, EditText editText, EditText editText2, boolean z, EditText editText3) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = z;
        this.f$4 = editText3;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Arguments are passed by position, so their order must match the handler's parameters.
        MainActivity.$r8$lambda$0Q1vrhreNqlI6CLMgq_w_D1r100(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
