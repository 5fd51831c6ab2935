/*
 * Provides an in-page search bar over a WebView, hidden until open is called. Typing cancels any
 * pending search and schedules a new findAllAsync 160 ms later, and the WebView's find listener
 * fills in the "current/total" counter. A PortalFindState generation number makes the counter
 * ignore callbacks from an older search or from after close. Views and the Handler belong to the
 * main thread, so calls are expected there.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PortalFindBar extends LinearLayout {
    private final WebView webView;
    private final EditText query;
    private final TextView count;
    /**
     * One shared Runnable instance, so removeCallbacks(search) reliably cancels a pending
     * debounce.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PortalFindState state = new PortalFindState();
    private final Runnable search = this::find;

    PortalFindBar(Context context, WebView webView) {
        super(context);
        this.webView = webView;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(5), 0, dp(5), 0);
        setBackgroundColor(Color.rgb(241, 247, 243));
        query = new EditText(context);
        query.setSingleLine(true);
        query.setTextSize(13f);
        query.setHint("Buscar en esta pagina");
        addView(query, new LayoutParams(0, dp(46), 1));
        count = new TextView(context);
        count.setTextSize(11f);
        count.setText("0/0");
        addView(count, new LayoutParams(dp(49), LayoutParams.WRAP_CONTENT));
        // The arrows step through the matches of the most recent findAllAsync.
        button("\u2191", "Coincidencia anterior", () -> webView.findNext(false));
        button("\u2193", "Coincidencia siguiente", () -> webView.findNext(true));
        button("\u00d7", "Cerrar busqueda", this::close);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit cancels the pending search and invalidates in-flight counts. When
                // close clears the text, the bar is already GONE, so nothing is rescheduled.
                handler.removeCallbacks(search);
                state.close();
                if (getVisibility() == VISIBLE) handler.postDelayed(search, 160);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        setVisibility(GONE);
    }

    void open() {
        setVisibility(VISIBLE);
        query.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
        // Close empties the query, so reopening normally clears matches and shows "0/0".
        find();
    }

    boolean close() {
        // Pending work and the state are invalidated even when the bar is already hidden. Returns
        // true only when this call hid the bar, so a caller can tell whether anything was closed.
        boolean wasClosed = getVisibility() != VISIBLE;
        handler.removeCallbacks(search);
        state.close();
        if (wasClosed) return false;
        setVisibility(GONE);
        webView.setFindListener(null);
        webView.clearMatches();
        query.setText("");
        query.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(query.getWindowToken(), 0);
        return true;
    }

    private void find() {
        if (getVisibility() != VISIBLE) return;
        String value = query.getText().toString();
        // The generation advances even for an empty query, so callbacks from the previous search
        // are rejected.
        long id = state.start();
        if (value.isEmpty()) {
            webView.clearMatches();
            count.setText("0/0");
            return;
        }
        count.setText("\u2026");
        // The listener captures this search's id and is replaced on every search, so only the
        // latest search updates the counter.
        webView.setFindListener((active, total, full) -> {
            if (state.accepts(id)) count.setText(PortalFindState.countLabel(active, total));
        });
        webView.findAllAsync(value);
    }

    private void button(String symbol, String description, Runnable action) {
        Button button = new Button(getContext());
        button.setText(symbol);
        button.setContentDescription(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(v -> action.run());
        addView(button, new LayoutParams(dp(42), dp(46)));
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, 46 dp at density 2.0 gives 92 px, and
        // 5 dp at 2.625 gives 13 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
