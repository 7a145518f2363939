/*
 * Wires six single-character EditText cells, found by id inside a host, so typing moves focus
 * forward and backspace in an empty cell moves back and clears the previous one. Each text change
 * rebuilds an optional backing EditText from all cells joined in order. attach hides that backing
 * field and seeds the cells from its current text. value reads the cells again by id and works
 * without attach.
 */
package tech.bellevo.nailsera.client.ui;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.bellevo.nailsera.client.R;

/**
 * Shared six-digit OTP input — the layout's {@code otp_d0..otp_d5} cells
 * with auto-advance, backspace-back and single-digit filtering, plus an
 * optional hidden backing field kept in sync with the concatenated digits.
 */
public final class OtpDigits {

    private OtpDigits() {}

    /**
     * Wire the digit cells inside {@code host} to mirror {@code backing} (the
     * hidden field holding the full code).
     */
    public static void attach(ViewGroup host, @Nullable EditText backing) {
        if (host == null) return;
        final EditText[] cells = new EditText[]{
                host.findViewById(R.id.otp_d0), host.findViewById(R.id.otp_d1),
                host.findViewById(R.id.otp_d2), host.findViewById(R.id.otp_d3),
                host.findViewById(R.id.otp_d4), host.findViewById(R.id.otp_d5)
        };
        for (int i = 0; i < cells.length; i++) {
            final int idx = i;
            final EditText cell = cells[i];
            // Missing cells are skipped here and by every neighbour check below, so a layout with
            // fewer cells still works.
            if (cell == null) continue;
            // Caps each cell at one character.
            cell.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            cell.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    // Focus advances only when the cell holds a character and a next cell exists;
                    // clearing a cell leaves focus where it is.
                    if (s.length() == 1 && idx < cells.length - 1 && cells[idx + 1] != null) {
                        cells[idx + 1].requestFocus();
                    }
                    // Runs on every change, including the seeding and backspace clears below, so
                    // backing tracks the joined cells.
                    sync(backing, cells);
                }
            });
            cell.setOnKeyListener((v, keyCode, event) -> {
                // Only the key-down of delete in an already empty cell is handled. Deleting a
                // present character is left to the EditText, and returning true consumes the
                // handled event.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && cell.getText().length() == 0 && idx > 0 && cells[idx - 1] != null) {
                    cells[idx - 1].requestFocus();
                    cells[idx - 1].setText("");
                    return true;
                }
                return false;
            });
        }
        // Hide the backing field, then seed cells from any existing backing value.
        if (backing != null) {
            backing.setVisibility(View.GONE);
            String existing = backing.getText() != null ? backing.getText().toString() : "";
            // Copies one character per cell, up to six, and ignores the rest. Each setText fires
            // the watcher, which rewrites backing as cells fill, but existing was read first, so
            // seeding still uses the full original value.
            for (int i = 0; i < cells.length && i < existing.length(); i++) {
                if (cells[i] != null) cells[i].setText(String.valueOf(existing.charAt(i)));
            }
        }
    }

    /** The six digits concatenated and trimmed. */
    @NonNull
    public static String value(@Nullable ViewGroup host) {
        // A null host gives an empty string; missing cells are skipped, so fewer than six
        // characters can come back.
        if (host == null) return "";
        StringBuilder sb = new StringBuilder();
        int[] ids = {R.id.otp_d0, R.id.otp_d1, R.id.otp_d2,
                R.id.otp_d3, R.id.otp_d4, R.id.otp_d5};
        for (int id : ids) {
            EditText e = host.findViewById(id);
            if (e != null && e.getText() != null) sb.append(e.getText().toString());
        }
        return sb.toString().trim();
    }

    private static void sync(@Nullable EditText backing, EditText[] cells) {
        if (backing == null) return;
        StringBuilder sb = new StringBuilder();
        for (EditText c : cells) if (c != null && c.getText() != null) sb.append(c.getText());
        backing.setText(sb.toString());
    }
}
