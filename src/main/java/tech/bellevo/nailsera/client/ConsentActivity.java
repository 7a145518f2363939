/*
 * Shows a fixed consent text with a tick box and records acceptance as one boolean in private
 * preferences. Accept saves only when the box is ticked, then closes the screen; back closes
 * without saving. A stored acceptance pre-ticks the box on later visits.
 */
package tech.bellevo.nailsera.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ConsentActivity extends Activity {

    private static final String PREF = "consent";
    /**
     * Only this key is read and written, so renaming it would make earlier acceptances unread.
     */
    private static final String KEY_ACCEPTED = "accepted_v1";

    private static final String CONSENT_TEXT =
            "Brightpetal Salon — Client Consent\n\n"
            + "1. Treatments\n"
            + "I understand that nail and beauty services (manicure, pedicure, gel, acrylic, extensions, nail art, waxing, and related services) involve chemicals, tools, and products that may cause mild skin sensitivity, allergic reaction, or temporary discomfort. I will tell staff about allergies, skin conditions, pregnancy, or recent medical treatments before my service.\n\n"
            + "2. Aftercare\n"
            + "I agree to follow aftercare advice given by the studio. Results and wear time depend on lifestyle, aftercare, and nail/skin condition.\n\n"
            + "3. Photos\n"
            + "I allow the studio to take photos of my service for records and portfolio unless I ask staff not to before the appointment.\n\n"
            + "4. Appointments\n"
            + "I will arrive on time. Late arrival may shorten my service. "
            + "Cancellations should be made as early as possible so another client can book the slot.\n\n"
            + "5. Health & safety\n"
            + "I confirm the information I provide is accurate. I will not hold the studio responsible for issues arising from undisclosed allergies or conditions.\n\n"
            + "By tapping “I Agree”, I confirm I have read and accept these terms for my visits to Brightpetal Salon.";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consent);

        // Each view lookup is null-checked, so a layout missing a view just skips that wiring.
        ImageView back = findViewById(R.id.consent_back);
        if (back != null) back.setOnClickListener(v -> finish());

        TextView body = findViewById(R.id.consent_body);
        if (body != null) body.setText(CONSENT_TEXT);

        CheckBox check = findViewById(R.id.consent_check);
        TextView accept = findViewById(R.id.consent_accept);
        SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        // The box starts ticked when acceptance was stored before.
        if (prefs.getBoolean(KEY_ACCEPTED, false) && check != null) {
            check.setChecked(true);
        }

        if (accept != null) {
            accept.setOnClickListener(v -> {
                // With no tick box in the layout, the check is skipped and accept saves at once.
                if (check != null && !check.isChecked()) {
                    Toast.makeText(this, "Please tick the consent box first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // apply() writes the preference asynchronously, so finish() below does not wait
                // for the disk write.
                prefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
                Toast.makeText(this, "Consent recorded on this device", Toast.LENGTH_SHORT).show();
                finish();
            });
        }
    }
}
