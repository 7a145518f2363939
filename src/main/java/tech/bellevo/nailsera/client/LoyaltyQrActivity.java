/*
 * Shows a QR code full-screen from a "qr_payload" extra under a "label" extra, or a default label
 * when none is given; the close button finishes the activity. A missing payload or a failed encode
 * hides the image.
 */
package tech.bellevo.nailsera.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoyaltyQrActivity extends AppCompatActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_qr);
        String payload = getIntent().getStringExtra("qr_payload");
        String label   = getIntent().getStringExtra("label");
        if (label == null) label = "Show this code at the studio";
        ((TextView) findViewById(R.id.qr_label)).setText(label);
        findViewById(R.id.qr_close).setOnClickListener(v -> finish());
        ImageView img = findViewById(R.id.qr_image);
        if (payload == null || payload.isEmpty()) { img.setVisibility(View.GONE); return; }
        // The code is the screen width less 96 px, capped at 720 px; a 600 px screen gives 504, a
        // 1080 px screen gives 720.
        int size = Math.min(getResources().getDisplayMetrics().widthPixels - 96, 720);
        Bitmap bmp = QrBitmap.encode(payload, size);
        if (bmp != null) img.setImageBitmap(bmp); else img.setVisibility(View.GONE);
    }
}
