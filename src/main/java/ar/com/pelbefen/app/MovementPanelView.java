/*
 * Shows a case's movements, given as JSON objects, in a scrollable list that can be searched,
 * filtered and sorted, with bars for row selection, in-flight actions and background export jobs.
 * setMovements turns each object into a MovementEntry holding precomputed display text, sort key
 * and identity. applyFilter narrows `all` into `visible` and sorts it, and MovementAdapter binds
 * `visible` to rows. Toolbar and row actions go through sendAction to MovementPanelActions, which
 * reports back through actionFinished, exportQueued and updateExportProgress; actionBusy and
 * exportRequestId gate new actions meanwhile. Asynchronous results are dropped once the context
 * id, presentation revision, request id or job id they carry no longer matches.
 */
package ar.com.pelbefen.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vertical panel whose children appear in the order the constructor adds them: action bar, search
 * bar, selection bar, status bar, background export bar, result count, then the list. All mutable
 * state here is UI state, and the handler posts to the main looper.
 */
final class MovementPanelView extends LinearLayout {
    /**
     * Fired when a row that has a URL is tapped, after that row has been marked active and
     * rebound; receives the same JSONObject the entry was built from.
     */
    interface OnMovementOpenListener {
        void onOpen(JSONObject movement);
    }

    /**
     * accent() picks one of these three colours from a movement's source; blue is used for any
     * source other than the two that accent() names.
     */
    private static final int BLUE_ACCENT = Color.rgb(23, 75, 128);
    private static final int ORANGE_ACCENT = Color.rgb(242, 99, 0);
    private static final int RED_ACCENT = Color.rgb(181, 22, 53);
    /**
     * Both patterns are anchored at the start but not at the end, so trailing text such as a time
     * part still matches. ISO_DATE reads year-month-day with a four-digit year. LOCAL_DATE reads
     * day first, accepts '/', '.' or '-' as separators and a two- or four-digit year.
     */
    private static final Pattern ISO_DATE = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    private static final Pattern LOCAL_DATE = Pattern.compile("^(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{2}|\\d{4})");
    /**
     * Used only to debounce search typing through applyFilterRunnable, on the main thread where
     * the views live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so handler.removeCallbacks can find and cancel the pending
     * run; removeCallbacks matches by identity, so a new method reference at each call would not
     * be found.
     */
    private final Runnable applyFilterRunnable = this::applyFilter;
    private final RecyclerView recycler;
    private final LinearLayoutManager layoutManager;
    private final MovementAdapter adapter = new MovementAdapter();
    /**
     * The filtered and sorted subset of `all` that the adapter shows; applyFilter rebuilds it, and
     * adapter positions index it directly, so it must only change together with an adapter
     * notification.
     */
    private final List<MovementEntry> visible = new ArrayList<>();
    private final LinearLayout actionBar;
    private final LinearLayout searchBar;
    private final EditText search;
    private final LinearLayout statusBar;
    private final TextView actionStatus;
    private final TextView resultCount;
    private final Button orderButton;
    private final Button pinnedButton;
    private final Button filterButton;
    private final Button caseDownload;
    private final Button clearButton;
    private final Button undoButton;
    private final Button clearSearch;
    private OnMovementOpenListener openListener;
    /**
     * source is the lowercased default used by entries without their own source. activeIdentity is
     * the last opened row, locatedIdentity the row reached by a long press in search results, and
     * revealAfterFilter an identity that the next applyFilter scrolls to and then clears.
     */
    private String source = "", activeIdentity = "", locatedIdentity = "", revealAfterFilter = "";
    /**
     * Job id of a cancel, save or share request on a background export that was dispatched and not
     * yet answered; while non-empty those buttons are disabled and actOnDurableExport ignores
     * clicks.
     */
    private String durablePendingJobId = "";
    /**
     * undoToken comes from the last successful action and shows the undo button when non-empty.
     * exportRequestId is the request id of an export started by sendAction, empty when none is
     * running; progress, queued and cancel calls with any other id are ignored.
     */
    private String movementContextId = "", undoToken = "", exportRequestId = "";
    /**
     * ascending false means newest first. actionBusy blocks new actions from sendAction until
     * actionFinished or exportQueued clears it. exportCancelPending marks a cancel request that
     * has not been answered yet.
     */
    private boolean ascending, pinnedOnly, actionBusy, exportCancelPending;
    /**
     * Kinds unchecked in the filter dialog; entries without a kind are filed under "SIN TIPO" both
     * here and in applyFilter.
     */
    private final Set<String> excludedTypes = new HashSet<>();
    private final MovementPanelSelection selection = new MovementPanelSelection();
    /**
     * Every entry from the last setMovements call, in input order; it is the source for filtering,
     * export, snapshots and identity lookups.
     */
    private final List<MovementEntry> all = new ArrayList<>();
    /**
     * Queue handed to MovementPanelActions.refreshActionPresentation; the result comes back
     * through applyActionPresentation.
     */
    private final CoalescingSerialTaskQueue actionPresentationQueue = MovementPanelActions.actionPresentationQueue();
    /**
     * Bumped by invalidateActionPresentation; applyActionPresentation drops any result carrying an
     * older value.
     */
    private long actionPresentationRevision;
    /**
     * Whether the last accepted presentation allowed the route. It gates download, clear, undo,
     * selection continue and the row buttons, and goes back to false on each invalidation, so
     * those stay disabled until a fresh result arrives.
     */
    private boolean actionPresentationBound;
    /**
     * Passed to NativeLicenseUi.decorate in renderActions; null means no restriction is shown and
     * also selects the wider download button padding.
     */
    private NativeLicensePresentation.Denial actionPresentationRestriction;
    /**
     * Dialog currently open from chooseExport, kept so a context change, detach or new dialog can
     * dismiss it first.
     */
    private MovementPdfSelectorDialog exportSelector;
    private final LinearLayout selectionBar, durableExportBar;
    private final TextView selectionCount, durableExportStatus, durableExportMessage;
    private final ProgressBar durableExportProgress;
    /**
     * Last model given to setDurableExportProgress, reused to re-render when the pending job id
     * changes.
     */
    private MovementPanelExportProgress.Model durableModel;
    private final Button cancelExport, selectionContinue, selectionClear, durableCancel, durableSave, durableShare;

    /**
     * Builds every child view in display order and wires the listeners; the search, selection,
     * status and background export bars start GONE and are shown by later state changes.
     */
    MovementPanelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(247, 250, 248));

        actionBar = new LinearLayout(context);
        actionBar.setGravity(Gravity.CENTER_VERTICAL);
        actionBar.setPadding(0, 0, 0, dp(6));
        addView(actionBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The empty label makes toolbarAction build a 48dp icon button; the returned button is not
        // kept because nothing later changes it.
        toolbarAction("", "Buscar movimientos", "search", MovementPanelAppearance.Tone.NEUTRAL, this::openSearch);
        // Toggling only flips the flag; applyFilter re-sorts `visible`, and renderActions, reached
        // through updateActions, relabels this button.
        orderButton = toolbarAction("Recientes", "Cambiar el orden de los movimientos", "sort", MovementPanelAppearance.Tone.NEUTRAL, () -> {
            ascending = !ascending;
            applyFilter();
        });
        // pinnedOnly is applied in applyFilter and drawn as the selected state of this button in
        // renderActions.
        pinnedButton = toolbarAction("", "Mostrar sólo destacados", "pin", MovementPanelAppearance.Tone.PIN, () -> {
            pinnedOnly = !pinnedOnly;
            applyFilter();
        });
        caseDownload = toolbarAction("", "Elegir movimientos y descargar PDF", "download", MovementPanelAppearance.Tone.PRIMARY, () -> chooseExport(false));
        clearButton = toolbarAction("", "Limpiar el listado conservando notas y destacados", "trash", MovementPanelAppearance.Tone.DANGER, this::confirmClear);

        // The undo button is added to the status bar further down, not to the action bar, and
        // sends whatever undoToken holds at click time.
        undoButton = actionButton("Deshacer", "Deshacer el borrado de movimientos", "undo",
                MovementPanelAppearance.Tone.NEUTRAL);
        undoButton.setOnClickListener(v -> sendAction("undo", new JSONObject(), "undoToken", undoToken));
        undoButton.setVisibility(GONE);

        // Hidden until openSearch swaps it in for the action bar; clearFilterAndHideKeyboard swaps
        // them back.
        searchBar = new LinearLayout(context);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(0, 0, 0, dp(6));

        search = new EditText(context);
        search.setSingleLine(true);
        search.setHint("Buscar movimiento");
        search.setContentDescription("Buscar movimientos");
        search.setTextSize(13);
        search.setTextColor(Color.rgb(24, 52, 37));
        search.setHintTextColor(Color.rgb(105, 122, 112));
        search.setPadding(dp(10), 0, dp(8), 0);
        search.setBackground(rounded(Color.WHITE, Color.rgb(205, 218, 211), 1, 10));
        // Width 0 with weight 1 lets the field take whatever width the two 48dp icon buttons
        // leave.
        searchBar.addView(search, new LayoutParams(0, dp(48), 1));

        filterButton = iconButton("filter", "Filtrar por tipo de movimiento", MovementPanelAppearance.Tone.NEUTRAL);
        filterButton.setOnClickListener(v -> chooseFilters());
        searchBar.addView(filterButton);

        clearSearch = iconButton("close", "Cerrar búsqueda y filtros", MovementPanelAppearance.Tone.NEUTRAL);
        clearSearch.setOnClickListener(v -> clearFilterAndHideKeyboard());
        searchBar.addView(clearSearch);
        searchBar.setVisibility(GONE);
        addView(searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Visible only while the selection is non-empty, as set in renderActions; it shows the
        // count and the continue and clear buttons.
        selectionBar = new LinearLayout(context);
        selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        selectionBar.setPadding(dp(8), dp(4), dp(4), dp(4));
        selectionBar.setBackground(rounded(Color.rgb(232, 242, 235), Color.rgb(207, 225, 214), 1, 12));
        selectionCount = label(12, Color.rgb(45, 77, 58), true);
        selectionCount.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        selectionBar.addView(selectionCount, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        selectionContinue = actionButton("Continuar", "Continuar con los movimientos seleccionados", "pdf",
                MovementPanelAppearance.Tone.PRIMARY);
        selectionContinue.setOnClickListener(v -> chooseExport(true));
        selectionBar.addView(selectionContinue);
        selectionClear = iconButton("close", "Quitar la selección de movimientos",
                MovementPanelAppearance.Tone.NEUTRAL);
        // Ignored while an action is busy, matching renderActions, which disables this button in
        // that state. Clearing rebinds every row so the select buttons lose their selected look.
        selectionClear.setOnClickListener(v -> {
            if (actionBusy) return;
            selection.clear();
            updateActions();
            adapter.notifyDataSetChanged();
        });
        selectionBar.addView(selectionClear);
        selectionBar.setVisibility(GONE);
        LayoutParams selectionLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        selectionLayout.bottomMargin = dp(6);
        addView(selectionBar, selectionLayout);

        // Shows the result or progress of sendAction, plus the undo and export-cancel buttons;
        // actionFinished, sendAction, updateExportProgress and exportQueued decide its visibility.
        statusBar = new LinearLayout(context);
        statusBar.setGravity(Gravity.CENTER_VERTICAL);
        statusBar.setPadding(dp(10), dp(4), dp(4), dp(4));
        statusBar.setBackground(rounded(Color.rgb(232, 242, 235), Color.rgb(207, 225, 214), 1, 12));
        actionStatus = label(11, Color.rgb(45, 77, 58), false);
        actionStatus.setPadding(0, dp(4), dp(6), dp(4));
        actionStatus.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusBar.addView(actionStatus, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        statusBar.addView(undoButton);
        // Shown only while an export request id is set and the export reports itself cancellable,
        // or while a cancel is pending.
        cancelExport = actionButton("Cancelar", "Cancelar la descarga en curso", "close",
                MovementPanelAppearance.Tone.NEUTRAL);
        cancelExport.setOnClickListener(v -> requestExportCancel());
        cancelExport.setVisibility(GONE);
        statusBar.addView(cancelExport, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        statusBar.setVisibility(GONE);
        LayoutParams statusLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusLayout.bottomMargin = dp(6);
        addView(statusBar, statusLayout);

        // Shows the job that setDurableExportProgress receives as the model's selected row, with
        // its message, a progress bar and cancel, save and share buttons.
        durableExportBar = new LinearLayout(context);
        durableExportBar.setOrientation(VERTICAL);
        durableExportBar.setPadding(dp(10), dp(8), dp(10), dp(6));
        durableExportBar.setBackground(rounded(Color.rgb(238, 247, 241),
                Color.rgb(196, 220, 205), 1, 12));
        durableExportStatus = label(12, Color.rgb(33, 77, 53), true);
        durableExportStatus.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        durableExportBar.addView(durableExportStatus);
        durableExportMessage = label(11, Color.rgb(70, 103, 82), false);
        durableExportMessage.setMaxLines(3);
        durableExportMessage.setEllipsize(TextUtils.TruncateAt.END);
        durableExportBar.addView(durableExportMessage);
        // Horizontal bar with maximum 100, so the row's percent is used directly as progress.
        durableExportProgress = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        durableExportProgress.setMax(100);
        durableExportProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(40, 117, 77)));
        LayoutParams progressLayout = new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(6));
        progressLayout.topMargin = dp(6);
        progressLayout.bottomMargin = dp(6);
        durableExportBar.addView(durableExportProgress, progressLayout);
        // Buttons are right-aligned; the share button gets a 6dp start margin, the other two none.
        LinearLayout durableActions = new LinearLayout(context);
        durableActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        durableCancel = actionButton("Cancelar", "Cancelar esta descarga en segundo plano", "close",
                MovementPanelAppearance.Tone.NEUTRAL);
        durableSave = actionButton("Guardar", "Elegir donde guardar el archivo listo", "download",
                MovementPanelAppearance.Tone.PRIMARY);
        durableShare = actionButton("Compartir", "Compartir el archivo listo", "share",
                MovementPanelAppearance.Tone.NEUTRAL);
        // Each button maps to one action string; actOnDurableExport checks the job status again
        // before dispatching.
        durableCancel.setOnClickListener(v -> actOnDurableExport("cancel"));
        durableSave.setOnClickListener(v -> actOnDurableExport("save_as"));
        durableShare.setOnClickListener(v -> actOnDurableExport("share"));
        durableActions.addView(durableCancel);
        durableActions.addView(durableSave);
        LayoutParams shareLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        shareLayout.setMarginStart(dp(6));
        durableActions.addView(durableShare, shareLayout);
        durableExportBar.addView(durableActions);
        durableExportBar.setVisibility(GONE);
        LayoutParams durableLayout = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        durableLayout.bottomMargin = dp(6);
        addView(durableExportBar, durableLayout);

        // Text comes from updateResultCount after each filter run or clear.
        resultCount = new TextView(context);
        resultCount.setTextSize(10);
        resultCount.setTextColor(Color.rgb(78, 99, 87));
        resultCount.setPadding(dp(2), 0, dp(2), dp(5));
        addView(resultCount);

        layoutManager = new LinearLayoutManager(context);
        recycler = new RecyclerView(context);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        // No item animator, so rebinding through notifyDataSetChanged and notifyItemChanged
        // redraws rows without change animations.
        recycler.setItemAnimator(null);
        recycler.setClipToPadding(false);
        recycler.setPadding(0, 0, 0, dp(6));
        // Height 0 with weight 1 makes the list fill the vertical space left below the bars.
        addView(recycler, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Each text change cancels the pending filter run and schedules a new one 120 ms later, so
        // a fast burst of typing runs applyFilter once after the pause.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(applyFilterRunnable);
                handler.postDelayed(applyFilterRunnable, 120);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Binding a different context id tears down per-context transient state (export dialog, search
     * and filters, busy and export flags, undo token, status and background export bars);
     * rebinding the same id skips that and only rebinds the selection and refreshes actions. For
     * example, clearMovements calls this with an empty id, which resets everything when a case was
     * bound.
     */
    void bindContext(String contextId) {
        String safeContext = safe(contextId);
        if (!safeContext.equals(movementContextId)) {
            dismissExportSelector();
            clearFilterAndHideKeyboard();
            actionBusy = false;
            exportRequestId = "";
            exportCancelPending = false;
            undoToken = "";
            undoButton.setVisibility(GONE);
            statusBar.setVisibility(GONE);
            cancelExport.setVisibility(GONE);
            // A null model hides the background export bar and clears any pending job id.
            setDurableExportProgress(null);
        }
        movementContextId = safeContext;
        // Runs on every call, including a rebind of the same id.
        selection.bind(safeContext);
        updateActions();
        // Export jobs are only requested while attached, because this view registers itself with
        // MovementPanelActions in onAttachedToWindow and unregisters on detach.
        if (isAttachedToWindow())
            MovementPanelActions.exportJobsChanged(getContext());
    }

    String contextId() {
        return movementContextId;
    }

    /**
     * Recomputes actions for the bound context and registers with MovementPanelActions so its
     * callbacks can reach this view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateActions();
        MovementPanelActions.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Invalidating first makes any presentation result still in flight fail the revision check
        // in applyActionPresentation, which also rejects results while detached. The pending
        // debounced filter run is removed so it does not fire after detach.
        invalidateActionPresentation();
        actionPresentationQueue.submit(() -> {});
        dismissExportSelector();
        handler.removeCallbacks(applyFilterRunnable);
        MovementPanelActions.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Gaining focus re-requests action presentation and export jobs. Losing focus invalidates and
     * re-renders, which with actionPresentationBound now false disables download, clear, undo and
     * selection continue until focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            updateActions();
            MovementPanelActions.exportJobsChanged(getContext());
        } else {
            invalidateActionPresentation();
            renderActions();
        }
    }

    /**
     * Called when an export request has been queued as a background job; only the current request
     * id is accepted. It ends the busy state and empties the selection; the status bar stays only
     * when an undo token exists, relabelled to point at the last clear.
     */
    void exportQueued(String requestId) {
        if (!exportRequestId.equals(requestId)) return;
        actionBusy = false;
        exportRequestId = "";
        exportCancelPending = false;
        selection.clear();
        cancelExport.setVisibility(GONE);
        actionStatus.setText(!undoToken.isEmpty() ? "Última limpieza del listado" : "");
        statusBar.setVisibility(undoToken.isEmpty() ? GONE : VISIBLE);
        updateActions();
        adapter.notifyDataSetChanged();
    }

    /**
     * Renders the model's selected job row, or hides the bar when there is none. A pending job id
     * that does not belong to the selected row is dropped. With more than one job a prefix
     * explains which job is shown; for example a count of 3 and status "queued" gives "3 descargas
     * de este expediente. Mostrando la descarga en espera. " before the row message.
     */
    void setDurableExportProgress(MovementPanelExportProgress.Model model) {
        durableModel = model;
        MovementPanelExportProgress.Row active = model == null ? null : model.selected;
        if (active == null) {
            durablePendingJobId = "";
            durableExportBar.setVisibility(GONE);
            return;
        }
        if (!active.jobId.equals(durablePendingJobId)) durablePendingJobId = "";
        // Only true when a request for this very row is outstanding, since the previous line
        // cleared a pending id belonging to another job.
        boolean pending = active.jobId.equals(durablePendingJobId);
        boolean ready = "ready".equals(active.status);
        boolean preparing = DocumentExportJobPolicy.preparing(active.status);
        durableExportStatus.setText(model.label());
        // Status checks run in this order: delivering, queued, preparing, and otherwise the text
        // for the most recent ready file.
        String prefix = model.count <= 1 ? "" : model.count + " descargas de este expediente. "
                + ("delivering".equals(active.status) ? "Mostrando la entrega en curso. "
                : "queued".equals(active.status) ? "Mostrando la descarga en espera. "
                : preparing ? "Mostrando la preparación en curso. "
                : "Mostrando el archivo listo más reciente. ");
        durableExportMessage.setText(prefix + active.message);
        durableExportMessage.setVisibility((prefix + active.message).isEmpty() ? GONE : VISIBLE);
        durableExportProgress.setVisibility(preparing ? VISIBLE : GONE);
        // Indeterminate only while preparing with no percent yet, meaning zero or negative;
        // otherwise the bar shows the reported percent.
        durableExportProgress.setIndeterminate(preparing && active.percent <= 0);
        durableExportProgress.setProgress(active.percent);
        durableExportProgress.setContentDescription(
                "Progreso de descarga: " + active.percent + "%");
        // The cancel button also stays visible in "canceling" so the "Cancelando…" label shows,
        // but it is enabled only when the status is cancellable and no request is pending.
        boolean cancellable = MovementPanelExportProgress.cancellable(active.status)
                || "canceling".equals(active.status);
        durableCancel.setVisibility(cancellable ? VISIBLE : GONE);
        durableCancel.setEnabled(MovementPanelExportProgress.cancellable(active.status)
                && !pending);
        durableCancel.setText("canceling".equals(active.status) || pending
                ? "Cancelando…" : "Cancelar");
        durableSave.setVisibility(ready ? VISIBLE : GONE);
        durableShare.setVisibility(ready ? VISIBLE : GONE);
        durableSave.setEnabled(!pending);
        durableShare.setEnabled(!pending);
        durableExportBar.setVisibility(VISIBLE);
    }

    /**
     * Allows one background export request at a time. Cancel needs a cancellable status; save_as
     * and share need "ready". The job is marked pending and the bar re-rendered before dispatch so
     * the buttons disable at once; if dispatch reports false, the request is finished right away
     * with a message.
     */
    private void actOnDurableExport(String action) {
        MovementPanelExportProgress.Row active = durableModel == null
                ? null : durableModel.selected;
        if (active == null || !durablePendingJobId.isEmpty()) return;
        boolean cancel = "cancel".equals(action);
        if (cancel
                ? !MovementPanelExportProgress.cancellable(active.status)
                : !"ready".equals(active.status)) return;
        String jobId = active.jobId;
        durablePendingJobId = jobId;
        setDurableExportProgress(durableModel);
        boolean dispatched = cancel
                ? MovementPanelActions.cancelDurableExport(this, jobId)
                : MovementPanelActions.deliverDurableExport(this, jobId, action);
        if (!dispatched)
            durableExportActionFinished(jobId, false,
                "La ficha o la sesion cambio. Volve a abrir el expediente.");
    }

    /**
     * Ignored unless jobId is the pending one. After the re-render, a non-empty message overrides
     * the row message when the job was not closed, until the next call to
     * setDurableExportProgress.
     */
    void durableExportActionFinished(String jobId, boolean closed, String message) {
        if (!jobId.equals(durablePendingJobId)) return;
        durablePendingJobId = "";
        setDurableExportProgress(durableModel);
        if (!closed && !message.isEmpty()) durableExportMessage.setText(message);
    }

    /**
     * An empty label yields a 48dp square icon button; a labelled one gets weight 1 and shares the
     * remaining width. Buttons are added to actionBar in call order, each with a 4dp end margin.
     */
    private Button toolbarAction(String label, String description, String icon,
                                 MovementPanelAppearance.Tone tone, Runnable action) {
        Button button = label.isEmpty()
                ? iconButton(icon, description, tone) : actionButton(label, description, icon, tone);
        button.setOnClickListener(v -> action.run());
        LayoutParams layout = label.isEmpty()
                ? new LayoutParams(dp(48), dp(48))
                : new LayoutParams(0, dp(48), 1);
        layout.setMarginEnd(dp(4));
        actionBar.addView(button, layout);
        return button;
    }

    /**
     * The session is read before invalidation. Rendering right after invalidation shows
     * session-dependent buttons disabled, and the asynchronous refresh is tagged with the new
     * revision so only its answer is accepted.
     */
    private void updateActions() {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(movementContextId);
        invalidateActionPresentation();
        renderActions();
        MovementPanelActions.refreshActionPresentation(
                actionPresentationQueue, this, session, actionPresentationRevision);
    }

    private void invalidateActionPresentation() {
        actionPresentationRevision++;
        actionPresentationBound = false;
        actionPresentationRestriction = null;
    }

    /**
     * Accepts a presentation result only when revision, context id, attachment and session all
     * still match; the session is compared by reference, so a replaced session under the same
     * context id also discards the result.
     */
    void applyActionPresentation(
            String contextId, MovementPanelSessionStore.Session session, long revision,
            boolean routeAllowed, NativeLicensePresentation.Denial restriction) {
        if (revision != actionPresentationRevision || !contextId.equals(movementContextId)
                || !isAttachedToWindow()
                || session != MovementPanelSessionStore.get(contextId)) return;
        actionPresentationBound = routeAllowed;
        actionPresentationRestriction = restriction;
        renderActions();
        adapter.notifyDataSetChanged();
    }

    /**
     * Derives enabled, visible and selected state of the toolbar, selection and filter controls
     * from current flags without dispatching anything. Clear is hidden for an ephemeral session,
     * and download and clear need a non-empty list.
     */
    private void renderActions() {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(movementContextId);
        boolean hasSession = actionPresentationBound;
        boolean ephemeral = session != null && session.ephemeralCase != null;
        caseDownload.setEnabled(hasSession && !actionBusy && !all.isEmpty());
        clearButton.setVisibility(ephemeral ? GONE : VISIBLE);
        clearButton.setEnabled(hasSession && !ephemeral && !actionBusy && !all.isEmpty());
        undoButton.setEnabled(hasSession && !actionBusy);
        NativeLicensePresentation.Denial restriction = actionPresentationRestriction;
        NativeLicenseUi.decorate(caseDownload, restriction, "Descargar el expediente completo");
        selectionCount.setText(selection.size() + " seleccionados");
        selectionBar.setVisibility(selection.size() == 0 ? GONE : VISIBLE);
        selectionContinue.setEnabled(hasSession && !actionBusy && selection.size() > 0);
        selectionClear.setEnabled(!actionBusy);
        NativeLicenseUi.decorate(selectionContinue, restriction,
                "Continuar con " + selection.size() + " movimientos seleccionados");
        // Download side padding is 15dp with no restriction and 3dp when NativeLicenseUi.decorate
        // has been given one.
        int horizontal = restriction == null ? 15 : 3;
        caseDownload.setPadding(dp(horizontal), 0, dp(horizontal), 0);
        filterButton.setSelected(!excludedTypes.isEmpty());
        filterButton.setContentDescription(excludedTypes.isEmpty()
                ? "Filtrar por tipo de movimiento" : "Filtros activos; cambiar tipos de movimiento");
        pinnedButton.setSelected(pinnedOnly);
        pinnedButton.setContentDescription(pinnedOnly
                ? "Mostrar todos los movimientos" : "Mostrar sólo destacados");
        orderButton.setText(ascending ? "Antiguos" : "Recientes");
        orderButton.setSelected(ascending);
        orderButton.setContentDescription(ascending
                ? "Orden antiguo primero; cambiar a reciente primero"
                : "Orden reciente primero; cambiar a antiguo primero");
    }

    /**
     * Ends the current action whatever its kind. The undo token is replaced only on success, so a
     * failure keeps the previous undo available, while a success with an empty token hides undo.
     * An empty message falls back to a generic saved or failed text.
     */
    void actionFinished(boolean ok, String message, String nextUndoToken) {
        actionBusy = false;
        exportRequestId = "";
        exportCancelPending = false;
        cancelExport.setVisibility(GONE);
        if (ok) undoToken = safe(nextUndoToken);
        undoButton.setVisibility(undoToken.isEmpty() ? GONE : VISIBLE);
        actionStatus.setText(message.isEmpty()
                ? (ok ? "Cambio guardado." : "No se pudo completar la operacion.") : message);
        statusBar.setVisibility(VISIBLE);
        updateActions();
        adapter.notifyDataSetChanged();
    }

    /**
     * No-op while busy. The action name and the optional key and value go into the payload, and an
     * empty request id from dispatch counts as failure. Actions starting with "export_" record
     * their request id so progress and cancel can target them; others show "Guardando…".
     * Exceptions while building the payload end as a failed action.
     */
    private void sendAction(String action, JSONObject payload, String key, Object value) {
        if (actionBusy) return;
        try {
            payload.put("action", action);
            if (!key.isEmpty()) payload.put(key, value);
            String requestId = MovementPanelActions.dispatch(this, payload);
            if (requestId.isEmpty()) {
                actionFinished(false, "La ficha o la sesion cambio. Volve a abrir el expediente.", "");
                return;
            }
            actionBusy = true;
            exportRequestId = action.startsWith("export_") ? requestId : "";
            exportCancelPending = false;
            cancelExport.setEnabled(true);
            cancelExport.setText("Cancelar");
            cancelExport.setVisibility(exportRequestId.isEmpty() ? GONE : VISIBLE);
            actionStatus.setText(action.startsWith("export_") ? "Preparando descarga…" : "Guardando…");
            statusBar.setVisibility(VISIBLE);
            updateActions();
            adapter.notifyDataSetChanged();
        } catch (Exception exception) {
            actionFinished(false, "No pude preparar la operacion.", "");
        }
    }

    /**
     * Ignored unless busy with this same export request id. While a cancel is pending the message
     * is not overwritten, and the cancel button stays visible but disabled.
     */
    void updateExportProgress(String requestId, String message, boolean cancellable) {
        if (!actionBusy || exportRequestId.isEmpty() || !exportRequestId.equals(requestId)) return;
        if (!exportCancelPending && !safe(message).isEmpty()) actionStatus.setText(message);
        cancelExport.setVisibility(cancellable || exportCancelPending ? VISIBLE : GONE);
        cancelExport.setEnabled(cancellable && !exportCancelPending);
        statusBar.setVisibility(VISIBLE);
    }

    /**
     * Switches the UI to cancelling before asking MovementPanelActions. If the request is refused
     * and the same export is still current, the button and previous message are restored; if a
     * callback ended the export meanwhile, exportRequestId differs and nothing is restored.
     */
    private void requestExportCancel() {
        if (!actionBusy || exportRequestId.isEmpty() || exportCancelPending) return;
        String requestId = exportRequestId;
        CharSequence previousMessage = actionStatus.getText();
        exportCancelPending = true;
        cancelExport.setEnabled(false);
        cancelExport.setText("Cancelando…");
        actionStatus.setText("Cancelando descarga…");
        if (!MovementPanelActions.cancelExport(this, requestId)
                && requestId.equals(exportRequestId)) {
            exportCancelPending = false;
            cancelExport.setEnabled(true);
            cancelExport.setText("Cancelar");
            actionStatus.setText(previousMessage);
        }
    }

    /**
     * Aborts when busy, when the session is not current, or when exporting the selection with
     * nothing selected. It is blocked only if both "pdf" and "original_pdf" are restricted, and
     * then the "pdf" restriction is shown. Movements come from `all` rather than `visible`, so
     * search and filters do not narrow the export; only the selection does.
     */
    private void chooseExport(boolean selectedOnly) {
        if (actionBusy
                || !MovementPanelActions.current(getContext(), MovementPanelSessionStore.get(movementContextId))
                || (selectedOnly && selection.size() == 0)) return;
        NativeLicensePresentation.Denial planRestriction = planRestriction("pdf");
        if (planRestriction != null && planRestriction("original_pdf") != null) {
            NativeLicenseUi.show(getContext(), planRestriction);
            return;
        }
        String contextId = movementContextId;
        JSONArray movements = new JSONArray();
        for (MovementEntry entry : all) {
            if (!selectedOnly || selection.contains(entry.key)) movements.put(entry.value);
        }
        // When the model has no entries, a message is shown instead of the dialog.
        MovementPdfSelectorModel model = new MovementPdfSelectorModel(movements);
        if (model.entries.isEmpty()) {
            actionStatus.setText("No hay presentaciones con PDF o enlace para descargar.");
            statusBar.setVisibility(VISIBLE);
            return;
        }
        dismissExportSelector();
        // The dialog gets a button factory, a currency check bound to the captured context id, a
        // restriction lookup per kind, and a submit callback. Submit returns actionBusy after
        // sendAction, so it is true only when dispatch produced a request id.
        exportSelector = new MovementPdfSelectorDialog(getContext(), model, source,
                MovementPanelView.this::actionButton,
                () -> contextId.equals(movementContextId)
                        && MovementPanelActions.current(getContext(), MovementPanelSessionStore.get(contextId)),
                kind -> planRestriction("original".equals(kind) ? "original_pdf" : "pdf"),
                (keys, outputMode, deliveryMode) -> {
                    if (!contextId.equals(movementContextId)
                            || !MovementPanelActions.current(getContext(), MovementPanelSessionStore.get(contextId)))
                        return false;
                    JSONObject payload = new JSONObject();
                    try {
                        payload.put("outputMode", outputMode);
                        payload.put("deliveryMode", deliveryMode);
                        payload.put("movementKeys", keys);
                    } catch (Exception ignored) {
                        return false;
                    }
                    sendAction("export_selected", payload, "", null);
                    return actionBusy;
                });
        exportSelector.show();
    }

    void openExportSelector() {
        chooseExport(false);
    }

    private void dismissExportSelector() {
        if (exportSelector != null) {
            exportSelector.dismiss();
            exportSelector = null;
        }
    }

    /**
     * Returns null without consulting NativeLicensePresentation when the session is not current;
     * otherwise asks it with owner key, account epoch, action and the current time.
     */
    private NativeLicensePresentation.Denial planRestriction(String action) {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(movementContextId);
        if (!MovementPanelActions.current(getContext(), session)) return null;
        return NativeLicensePresentation.denied(session.ownerKey, session.accountEpoch, action,
                System.currentTimeMillis());
    }

    /**
     * Shows a restriction parsed from a native error only when one was found and the bound session
     * is still current.
     */
    void showPlanRestriction(JSONObject nativeError) {
        NativeLicensePresentation.Denial restriction = NativeLicensePresentation.restriction(nativeError);
        if (restriction != null
                && MovementPanelActions.current(getContext(), MovementPanelSessionStore.get(movementContextId)))
            NativeLicenseUi.show(getContext(), restriction);
    }

    /**
     * Lists the distinct kinds of `all`, sorted by the TreeSet, checked when not excluded. The
     * dialog mutates the checked array, and Apply rebuilds excludedTypes from the unchecked
     * entries, so exclusions for kinds absent from the current list are dropped. The captured
     * context id makes a dialog that outlives a context switch do nothing.
     */
    private void chooseFilters() {
        String contextId = movementContextId;
        Set<String> kinds = new TreeSet<>();
        for (MovementEntry entry : all) kinds.add(entry.kind.isEmpty() ? "SIN TIPO" : entry.kind);
        String[] values = kinds.toArray(new String[0]);
        boolean[] checked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) checked[i] = !excludedTypes.contains(values[i]);
        new AlertDialog.Builder(getContext())
                .setTitle("Tipos de movimiento")
                .setMultiChoiceItems(values, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Aplicar", (dialog, which) -> {
                    if (!contextId.equals(movementContextId)) return;
                    excludedTypes.clear();
                    for (int i = 0; i < values.length; i++) if (!checked[i]) excludedTypes.add(values[i]);
                    applyFilter();
                })
                .setNeutralButton("Todos", (dialog, which) -> {
                    if (!contextId.equals(movementContextId)) return;
                    excludedTypes.clear();
                    applyFilter();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * The clear action is sent only if the context is unchanged when the user confirms, so a
     * dialog left open across a context switch has no effect.
     */
    private void confirmClear() {
        String contextId = movementContextId;
        new AlertDialog.Builder(getContext())
                .setTitle("Limpiar movimientos")
                .setMessage("Se conservan los destacados y los movimientos con nota. Los demas se borran del listado guardado, no del portal judicial.")
                .setPositiveButton("Limpiar", (dialog, which) -> {
                    if (contextId.equals(movementContextId)) sendAction("clear", new JSONObject(), "", null);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * The note text is sent untrimmed, so clearing the field sends an empty note. The key is put
     * in its own try so a failure there still sends the note action.
     */
    private void editNote(MovementEntry entry) {
        String contextId = movementContextId;
        EditText note = new EditText(getContext());
        note.setMinLines(3);
        note.setMaxLines(8);
        note.setText(entry.note);
        new AlertDialog.Builder(getContext())
                .setTitle("Nota del movimiento")
                .setView(note)
                .setPositiveButton("Guardar", (dialog, which) -> {
                    if (!contextId.equals(movementContextId)) return;
                    JSONObject payload = new JSONObject();
                    try { payload.put("movementKey", entry.key); } catch (Exception ignored) {}
                    sendAction("note", payload, "note", note.getText().toString());
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Sends the opposite of the pin state captured in the entry. MovementEntry.pinned is final, so
     * the row shows the new state only once setMovements supplies fresh data.
     */
    private void togglePin(MovementEntry entry) {
        JSONObject payload = new JSONObject();
        try { payload.put("movementKey", entry.key); } catch (Exception ignored) {}
        sendAction("pin", payload, "pinned", !entry.pinned);
    }

    void setOnMovementOpenListener(OnMovementOpenListener listener) {
        openListener = listener;
    }

    /**
     * Rebuilds `all` from the array, using each item's array index as identity fallback; items
     * that are not objects are skipped. Active and located identities that no longer exist are
     * cleared, and the selection is reconciled against the raw items before filtering.
     */
    void setMovements(JSONArray items, String sourceName) {
        source = safe(sourceName).toLowerCase(Locale.ROOT);
        all.clear();
        int count = items == null ? 0 : items.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) all.add(new MovementEntry(item, i, source));
        }
        if (!containsIdentity(activeIdentity)) activeIdentity = "";
        if (!containsIdentity(locatedIdentity)) locatedIdentity = "";
        selection.reconcile(items);
        applyFilter();
        updateActions();
    }

    /**
     * bindContext("") runs first so per-context state is reset when a case was bound. Setting the
     * search text fires the text watcher, which schedules a debounced filter run on the now empty
     * list.
     */
    void clearMovements() {
        bindContext("");
        source = "";
        activeIdentity = "";
        locatedIdentity = "";
        revealAfterFilter = "";
        all.clear();
        visible.clear();
        search.setText("");
        adapter.notifyDataSetChanged();
        updateResultCount();
        updateActions();
    }

    boolean hasMovements() {
        return !all.isEmpty();
    }

    /**
     * Holds the same JSONObject instances that setMovements received, in input order, regardless
     * of filters.
     */
    JSONArray movementSnapshot() {
        JSONArray result = new JSONArray();
        for (MovementEntry entry : all) result.put(entry.value);
        return result;
    }

    String activeIdentity() {
        return activeIdentity;
    }

    JSONObject activeMovement() {
        MovementEntry entry = entryForIdentity(activeIdentity);
        return entry == null ? null : entry.value;
    }

    /**
     * An identity not present in `all` clears the active row instead of being kept.
     */
    void setActiveIdentity(String identity) {
        String next = safe(identity);
        activeIdentity = containsIdentity(next) ? next : "";
        adapter.notifyDataSetChanged();
    }

    /**
     * Compares URLs after normalizedUrl, which lowercases scheme and host and drops the fragment.
     * The first match becomes active; no match leaves the active row unchanged. It does not
     * scroll.
     */
    void markActiveByUrl(String url) {
        String normalizedUrl = normalizedUrl(url);
        if (normalizedUrl.isEmpty()) return;
        for (MovementEntry entry : all) {
            if (normalizedUrl.equals(normalizedUrl(entry.url))) {
                activeIdentity = entry.identity;
                locatedIdentity = "";
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Scrolls to the active row when it is in `visible`, then refreshes export jobs only while the
     * panel is shown.
     */
    void revealActive() {
        revealIdentity(activeIdentity);
        if (isShown()) MovementPanelActions.exportJobsChanged(getContext());
    }

    /**
     * Replaces the action bar with the search bar and asks for the soft keyboard; the
     * InputMethodManager lookup can return null, which is checked.
     */
    private void openSearch() {
        actionBar.setVisibility(GONE);
        searchBar.setVisibility(VISIBLE);
        search.requestFocus();
        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The text is reset only when non-empty, to avoid a needless change event. Excluded types are
     * cleared too, while pinnedOnly and the order stay. The pending debounced run is cancelled and
     * the filter applied at once, so the list is current when this returns.
     */
    private void clearFilterAndHideKeyboard() {
        if (search.getText().length() > 0) search.setText("");
        excludedTypes.clear();
        searchBar.setVisibility(GONE);
        actionBar.setVisibility(VISIBLE);
        search.clearFocus();
        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        handler.removeCallbacks(applyFilterRunnable);
        applyFilter();
    }

    /**
     * Normalizes the query the same way as searchText (accents removed, lowercased, whitespace
     * collapsed), so "Cédula  Notificada" finds "cedula notificada" as a substring. Entries are
     * sorted by sortKey string comparison; List.sort is stable, so equal keys keep input order in
     * both directions. A pending reveal is posted so it runs after the new rows are laid out.
     */
    private void applyFilter() {
        String filter = normalized(search.getText() == null ? "" : search.getText().toString());
        visible.clear();
        for (MovementEntry entry : all) {
            String kind = entry.kind.isEmpty() ? "SIN TIPO" : entry.kind;
            if (pinnedOnly && !entry.pinned) continue;
            if (excludedTypes.contains(kind)) continue;
            if (!filter.isEmpty() && !entry.searchText.contains(filter)) continue;
            visible.add(entry);
        }
        visible.sort((first, second) -> ascending
                ? first.sortKey.compareTo(second.sortKey)
                : second.sortKey.compareTo(first.sortKey));
        adapter.notifyDataSetChanged();
        updateResultCount();
        updateActions();
        if (!revealAfterFilter.isEmpty()) {
            String identity = revealAfterFilter;
            revealAfterFilter = "";
            recycler.post(() -> revealIdentity(identity));
        }
    }

    /**
     * For example 12 of 40 visible, ascending, pinned only: "12 de 40 · ascendente · destacados ·
     * manten pulsado para ubicar".
     */
    private void updateResultCount() {
        if (all.isEmpty()) {
            resultCount.setText("Sin movimientos guardados");
            return;
        }
        resultCount.setText(visible.size() + " de " + all.size()
                + " · " + (ascending ? "ascendente" : "descendente")
                + (pinnedOnly ? " · destacados" : "")
                + " · manten pulsado para ubicar");
    }

    /**
     * Handles a long press on a search result: the row is marked located and queued in
     * revealAfterFilter. clearFilterAndHideKeyboard then runs applyFilter directly, which consumes
     * revealAfterFilter and posts the scroll, so the row is found in the unfiltered list.
     */
    private void locateFromSearch(MovementEntry entry) {
        locatedIdentity = entry.identity;
        revealAfterFilter = entry.identity;
        if (search.getText().length() > 0) {
            search.setText("");
        } else {
            adapter.notifyDataSetChanged();
            recycler.post(() -> revealIdentity(entry.identity));
        }
        clearFilterAndHideKeyboard();
    }

    /**
     * Works in two steps: scrollToPositionWithOffset with an offset estimated from a 72dp row,
     * then after layout centerVisibleIdentity corrects with the real row view. Does nothing when
     * the identity is not in `visible`, for example when filtered out.
     */
    private void revealIdentity(String identity) {
        if (identity == null || identity.isEmpty()) return;
        for (int i = 0; i < visible.size(); i++) {
            if (!identity.equals(visible.get(i).identity)) continue;
            int targetOffset = dp(72);
            layoutManager.scrollToPositionWithOffset(i,
                    MovementPanelText.centeredOffset(recycler.getHeight(), targetOffset));
            final int initialPosition = i;
            recycler.post(() -> centerVisibleIdentity(identity, initialPosition));
            return;
        }
    }

    /**
     * Reuses initialPosition when it still holds the identity, otherwise searches `visible`. The
     * offset is the distance from the row centre to the list centre: a row with top 300 and height
     * 100 in an 800 px list gives 300 + 50 - 400 = -50, scrolling 50 px back. It returns when the
     * row has no view yet or the list has no height.
     */
    private void centerVisibleIdentity(String identity, int initialPosition) {
        int position = initialPosition >= 0 && initialPosition < visible.size()
                && identity.equals(visible.get(initialPosition).identity)
                ? initialPosition : -1;
        for (int i = 0; position < 0 && i < visible.size(); i++)
            if (identity.equals(visible.get(i).identity)) position = i;
        if (position < 0) return;
        View view = layoutManager.findViewByPosition(position);
        if (view == null || recycler.getHeight() <= 0) return;
        int offset = view.getTop() + view.getHeight() / 2 - recycler.getHeight() / 2;
        recycler.scrollBy(0, offset);
    }

    private boolean containsIdentity(String identity) {
        return entryForIdentity(identity) != null;
    }

    /**
     * Linear scan of `all`; null and empty identities never match.
     */
    private MovementEntry entryForIdentity(String identity) {
        if (identity == null || identity.isEmpty()) return null;
        for (MovementEntry entry : all) if (identity.equals(entry.identity)) return entry;
        return null;
    }

    /**
     * Builds three columns: a fixed 62dp column for date, time and pin, a weighted centre for
     * kind, detail and meta, and a 32dp column for select and note. The tag array order is read by
     * index in MovementHolder, so both must change together; Buttons fit in a TextView array
     * because Button extends TextView.
     */
    private LinearLayout buildRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.TOP);
        int pad = dp(10);
        row.setPadding(pad, pad, pad, pad);
        RecyclerView.LayoutParams rowLayout = new RecyclerView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayout.bottomMargin = dp(6);
        row.setLayoutParams(rowLayout);

        LinearLayout whenColumn = new LinearLayout(getContext());
        whenColumn.setOrientation(VERTICAL);
        TextView date = label(10, Color.rgb(25, 44, 33), true);
        TextView time = label(9, Color.rgb(82, 98, 89), false);
        whenColumn.addView(date);
        whenColumn.addView(time);
        Button pin = rowButton("pin", "Destacar movimiento", MovementPanelAppearance.Tone.PIN);
        LayoutParams pinLayout = (LayoutParams) pin.getLayoutParams();
        pinLayout.topMargin = dp(4);
        whenColumn.addView(pin, pinLayout);
        LayoutParams whenLayout = new LayoutParams(dp(62), LayoutParams.WRAP_CONTENT);
        whenLayout.setMarginEnd(dp(8));
        row.addView(whenColumn, whenLayout);

        LinearLayout center = new LinearLayout(getContext());
        center.setOrientation(VERTICAL);
        TextView kind = label(10, Color.rgb(25, 44, 33), true);
        kind.setLetterSpacing(0.04f);
        TextView detail = label(13, BLUE_ACCENT, true);
        detail.setMaxLines(5);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        detail.setPadding(0, dp(2), 0, 0);
        TextView meta = label(9, Color.rgb(42, 57, 48), true);
        meta.setPadding(0, dp(2), 0, 0);
        center.addView(kind);
        center.addView(detail);
        center.addView(meta);
        LayoutParams centerLayout = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        centerLayout.setMarginEnd(dp(8));
        row.addView(center, centerLayout);

        LinearLayout actions = new LinearLayout(getContext());
        actions.setOrientation(VERTICAL);
        actions.setGravity(Gravity.TOP);
        Button select = rowButton("pdf", "Seleccionar movimiento para descargar",
                MovementPanelAppearance.Tone.NEUTRAL);
        Button note = rowButton("note", "Editar nota", MovementPanelAppearance.Tone.NEUTRAL);
        LayoutParams selectLayout = (LayoutParams) select.getLayoutParams();
        selectLayout.bottomMargin = dp(4);
        actions.addView(select, selectLayout);
        actions.addView(note);
        row.addView(actions, new LayoutParams(dp(32), LayoutParams.WRAP_CONTENT));

        row.setTag(new TextView[] {date, time, kind, detail, meta, pin, select, note});
        return row;
    }

    /**
     * Sets both the TextView minimum height and the View minimum height, because actionButton
     * raised both to 48dp and lowering only one would keep the row button at 48dp.
     */
    private Button rowButton(String icon, String description, MovementPanelAppearance.Tone tone) {
        Button button = actionButton("", description, icon, tone);
        button.setMinHeight(dp(32));
        button.setMinimumHeight(dp(32));
        button.setPadding(dp(7), 0, dp(7), 0);
        button.setCompoundDrawablePadding(0);
        button.setLayoutParams(new LayoutParams(dp(32), dp(32)));
        return button;
    }

    /**
     * 48dp minus 15dp padding on each side leaves 18dp, the size actionButton gives the icon
     * bounds.
     */
    private Button iconButton(String icon, String description, MovementPanelAppearance.Tone tone) {
        Button button = actionButton("", description, icon, tone);
        int size = dp(48);
        button.setPadding(dp(15), 0, dp(15), 0);
        button.setCompoundDrawablePadding(0);
        button.setLayoutParams(new LayoutParams(size, size));
        return button;
    }

    /**
     * Builds a flat button whose text, icon and background all follow a disabled, selected and
     * default state set. The text ColorStateList is also passed to the icon, so icon colour tracks
     * the text. The white rounded rectangle is the ripple mask, keeping the ripple inside the
     * rounded shape.
     */
    private Button actionButton(String label, String description, String icon,
                                MovementPanelAppearance.Tone tone) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setContentDescription(description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            button.setTooltipText(description);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMaxLines(2);
        button.setPadding(dp(10), dp(7), dp(10), dp(7));
        button.setCompoundDrawablePadding(dp(6));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setElevation(0f);

        // The first matching entry wins, so disabled comes first and a disabled selected button
        // uses the disabled palette; the empty state set is the fallback.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_selected },
                new int[0]};
        int[] colors = new int[states.length];
        android.graphics.drawable.StateListDrawable background =
                new android.graphics.drawable.StateListDrawable();
        for (int i = 0; i < states.length; i++) {
            // Palette flags per index: index 0 gets false and false, index 1 true and true, index
            // 2 true and false.
            MovementPanelAppearance.Palette palette = MovementPanelAppearance.palette(
                    tone, i != 0, i == 1);
            colors[i] = palette.text;
            background.addState(states[i], rounded(palette.fill, palette.border, 1, 12));
        }
        ColorStateList backgroundColors = new ColorStateList(states, colors);
        button.setTextColor(backgroundColors);
        button.setBackground(new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(0x24216946), background,
                rounded(Color.WHITE, Color.WHITE, 0, 12)));
        PanelIcon iconDrawable = new PanelIcon(icon, backgroundColors);
        iconDrawable.setBounds(0, 0, dp(18), dp(18));
        button.setCompoundDrawablesRelative(iconDrawable, null, null, null);
        return button;
    }

    /**
     * Draws stroked icons on a 24 by 24 grid scaled to its bounds, colour picked from the drawable
     * state. isStateful returning true makes the button pass its state, and onStateChange redraws;
     * the pin, pdf and selection icons change shape when selected.
     */
    private static final class PanelIcon extends Drawable {
        private final String kind;
        private final ColorStateList colors;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int alpha = 255;

        PanelIcon(String kind, ColorStateList colors) {
            this.kind = kind;
            this.colors = colors;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            int saved = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // With 18dp bounds each grid unit is 0.75dp, so coordinates below are in grid units.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(colors.getColorForState(getState(), colors.getDefaultColor()));
            // setColor also sets the paint alpha from the colour, so the stored alpha is applied
            // after it.
            paint.setAlpha(alpha);
            // The pin branch builds its shape in this path directly; polyline resets the path
            // itself.
            path.reset();
            switch (kind) {
                case "filter":
                    line(canvas, 4, 6, 20, 6);
                    line(canvas, 4, 12, 20, 12);
                    line(canvas, 4, 18, 20, 18);
                    canvas.drawCircle(9, 6, 2, paint);
                    canvas.drawCircle(15, 12, 2, paint);
                    canvas.drawCircle(8, 18, 2, paint);
                    break;
                case "sort":
                    line(canvas, 7, 4, 7, 20);
                    polyline(canvas, 3, 8, 7, 4, 11, 8);
                    line(canvas, 17, 4, 17, 20);
                    polyline(canvas, 13, 16, 17, 20, 21, 16);
                    break;
                case "pin":
                    path.moveTo(16, 3);
                    path.lineTo(21, 8);
                    path.lineTo(18, 9);
                    path.lineTo(15, 14);
                    path.lineTo(15, 17);
                    path.lineTo(13, 19);
                    path.lineTo(5, 11);
                    path.lineTo(7, 9);
                    path.lineTo(10, 9);
                    path.lineTo(15, 6);
                    path.close();
                    // The pin is filled only when selected, and the style goes back to stroke
                    // right after so the stem line and later draws are stroked.
                    if (selected()) paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    line(canvas, 9, 15, 3, 21);
                    break;
                case "search":
                    canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                    line(canvas, 16, 16, 21, 21);
                    break;
                case "download":
                    line(canvas, 12, 3, 12, 15);
                    polyline(canvas, 7, 10, 12, 15, 17, 10);
                    polyline(canvas, 4, 15, 4, 20, 20, 20, 20, 15);
                    break;
                case "pdf":
                    polyline(canvas, 14, 3, 5, 3, 5, 21, 19, 21, 19, 8, 14, 3);
                    polyline(canvas, 14, 3, 14, 8, 19, 8);
                    // A selected pdf icon shows a check mark, an unselected one a down arrow.
                    if (selected()) polyline(canvas, 8, 14, 11, 17, 16, 11);
                    else {
                        line(canvas, 12, 11, 12, 17);
                        polyline(canvas, 9, 14, 12, 17, 15, 14);
                    }
                    break;
                case "undo":
                    polyline(canvas, 8, 4, 3, 9, 8, 14);
                    line(canvas, 3, 9, 13, 9);
                    canvas.drawArc(7, 9, 21, 21, -90, 200, false, paint);
                    break;
                case "trash":
                    line(canvas, 4, 6, 20, 6);
                    polyline(canvas, 9, 6, 9, 3, 15, 3, 15, 6);
                    polyline(canvas, 6, 6, 7, 21, 17, 21, 18, 6);
                    line(canvas, 10, 10, 10, 17);
                    line(canvas, 14, 10, 14, 17);
                    break;
                case "note":
                    polyline(canvas, 13, 5, 5, 5, 5, 20, 20, 20, 20, 13);
                    polyline(canvas, 10, 14, 11, 10, 18, 3, 21, 6, 14, 13, 10, 14);
                    break;
                case "share":
                    line(canvas, 7.5f, 10.7f, 16.5f, 5.8f);
                    line(canvas, 7.5f, 13.3f, 16.5f, 18.2f);
                    canvas.drawCircle(5, 12, 2.5f, paint);
                    canvas.drawCircle(19, 4.5f, 2.5f, paint);
                    canvas.drawCircle(19, 19.5f, 2.5f, paint);
                    break;
                case "selection":
                    canvas.drawRoundRect(4, 4, 20, 20, 3, 3, paint);
                    if (selected())
                        polyline(canvas, 8, 12, 11, 15, 16, 9);
                    break;
                // Covers "close" and any kind not listed, drawing an X.
                default:
                    line(canvas, 6, 6, 18, 18);
                    line(canvas, 18, 6, 6, 18);
                    break;
            }
            canvas.restoreToCount(saved);
        }

        private void line(Canvas canvas, float startX, float startY, float endX, float endY) {
            canvas.drawLine(startX, startY, endX, endY, paint);
        }

        /**
         * Takes x, y pairs, so it needs an even number of values, at least two.
         */
        private void polyline(Canvas canvas, float... values) {
            path.reset();
            path.moveTo(values[0], values[1]);
            for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
            canvas.drawPath(path, paint);
        }

        /**
         * Checks for state_selected in the current drawable state array.
         */
        private boolean selected() {
            for (int state : getState()) if (state == android.R.attr.state_selected) return true;
            return false;
        }

        @Override protected boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }

        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isStateful() { return true; }
    }

    /**
     * Built once per setMovements so filtering and binding read prepared strings instead of
     * reparsing the JSON.
     */
    private static final class MovementEntry {
        final JSONObject value;
        final String identity, key, note, source, url;
        final String date, time, sortKey, kind, detail, metadata, searchText, accessibility;
        final boolean pinned, isNew;

        MovementEntry(JSONObject value, int index, String defaultSource) {
            this.value = value;
            // The array index is passed as fallback for the row form of identity.
            identity = identity(value, index);
            key = first(value, "movementKey", "key");
            note = first(value, "note");
            pinned = value.optBoolean("pinned", false);
            isNew = value.optBoolean("isNew", false);
            String valueSource = first(value, "source");
            // An entry's own source is lowercased; without one it takes the panel's lowercased
            // default.
            source = valueSource.isEmpty() ? defaultSource : valueSource.toLowerCase(Locale.ROOT);
            url = movementUrl(value);
            date = formatDate(first(value, "date", "fecha"));
            time = cleanTime(first(value, "time", "hora"));
            // Built from the raw date, not the formatted one, and from the cleaned time;
            // applyFilter compares these keys as strings.
            sortKey = MovementPanelText.chronologicalKey(first(value, "date", "fecha"), time);
            // Uppercasing makes kinds differing only in case group together in the filter dialog.
            kind = first(value, "type", "kind", "category", "tipo").toUpperCase(Locale.ROOT);
            detail = bestDetail(value);
            metadata = metadata(value, detail);
            // Search covers the formatted date, time, kind, detail, metadata and note, normalized
            // like the query in applyFilter.
            searchText = normalized(date + " " + time + " " + kind + " "
                    + detail + " " + metadata + " " + note);
            accessibility = (date + " " + time + ", " + kind + ", " + detail
                    + (metadata.isEmpty() ? "" : ", " + metadata)).trim();
        }
    }

    /**
     * Adapter over `visible`; its positions are indexes into that list.
     */
    private final class MovementAdapter extends RecyclerView.Adapter<MovementHolder> {
        @Override public MovementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MovementHolder(buildRow());
        }

        /**
         * Rebinds text, colours, state and listeners on every call because row views are reused
         * for different entries.
         */
        @Override public void onBindViewHolder(MovementHolder holder, int position) {
            MovementEntry entry = visible.get(position);
            int tint = accent(entry.source);
            holder.date.setText(entry.date);
            holder.time.setText(entry.time);
            holder.time.setVisibility(entry.time.isEmpty() ? GONE : VISIBLE);
            holder.kind.setText(entry.kind);
            holder.kind.setVisibility(entry.kind.isEmpty() ? GONE : VISIBLE);
            holder.detail.setText(entry.detail);
            // Only rows with a URL get the source accent colour and an underline, marking them as
            // openable.
            holder.detail.setTextColor(entry.url.isEmpty() ? Color.rgb(25, 34, 29) : tint);
            String metaText = entry.metadata + (entry.note.isEmpty()
                    ? "" : "\nNota: " + entry.note);
            holder.meta.setText(metaText.trim());
            holder.meta.setVisibility(metaText.trim().isEmpty() ? GONE : VISIBLE);
            holder.detail.setPaintFlags(entry.url.isEmpty()
                    ? holder.detail.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG
                    : holder.detail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.itemView.setContentDescription(entry.accessibility);

            boolean active = entry.identity.equals(activeIdentity);
            boolean located = entry.identity.equals(locatedIdentity);
            holder.itemView.setBackground(rowBackground(entry.source, active, located, entry.pinned, entry.isNew));
            holder.itemView.setAlpha(1);
            // Row actions need an idle panel, a movement key and an accepted presentation.
            boolean canAct = !actionBusy && !entry.key.isEmpty()
                    && actionPresentationBound;
            MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(movementContextId);
            // Ephemeral sessions hide pin and note.
            boolean ephemeral = session != null && session.ephemeralCase != null;
            holder.pin.setVisibility(ephemeral ? GONE : VISIBLE);
            holder.note.setVisibility(ephemeral ? GONE : VISIBLE);
            holder.pin.setSelected(entry.pinned);
            holder.pin.setContentDescription(entry.pinned
                    ? "Quitar destacado" : "Destacar movimiento");
            holder.pin.setEnabled(canAct);
            holder.pin.setOnClickListener(v -> togglePin(entry));
            holder.note.setEnabled(canAct);
            holder.note.setSelected(!entry.note.isEmpty());
            holder.note.setContentDescription(entry.note.isEmpty()
                    ? "Agregar nota al movimiento" : "Editar nota del movimiento");
            holder.note.setOnClickListener(v -> editNote(entry));
            holder.select.setVisibility(entry.url.isEmpty() ? GONE : VISIBLE);
            holder.select.setEnabled(canAct);
            holder.select.setSelected(selection.contains(entry.key));
            holder.select.setContentDescription(selection.contains(entry.key)
                    ? "Quitar movimiento de la selección PDF"
                    : "Seleccionar movimiento para descargar");
            // Busy state and session currency are checked again at click time, since the row may
            // have been bound earlier. Only this row is rebound, using its current binding
            // position, while updateActions refreshes the selection bar.
            holder.select.setOnClickListener(v -> {
                if (actionBusy
                        || !MovementPanelActions.current(getContext(),
                                MovementPanelSessionStore.get(movementContextId))) return;
                selection.toggle(entry.key);
                updateActions();
                int newPosition = holder.getBindingAdapterPosition();
                if (newPosition != RecyclerView.NO_POSITION) notifyItemChanged(newPosition);
            });
            // Rows without a URL get no click listener; a click marks the row active, clears the
            // located mark, rebinds all rows and notifies the listener.
            holder.itemView.setOnClickListener(entry.url.isEmpty() ? null : v -> {
                activeIdentity = entry.identity;
                locatedIdentity = "";
                notifyDataSetChanged();
                if (openListener != null) openListener.onOpen(entry.value);
            });
            // The long press is set only while the search field has text; each text change reaches
            // applyFilter, which rebinds every row, so the listener follows the search state.
            holder.itemView.setOnLongClickListener(search.getText().length() == 0 ? null : v -> {
                locateFromSearch(entry);
                return true;
            });
        }

        @Override public int getItemCount() {
            return visible.size();
        }
    }

    /**
     * Pulls the row's views from the tag array set by buildRow, casting the last three back to
     * Button.
     */
    private final class MovementHolder extends RecyclerView.ViewHolder {
        final TextView date, time, kind, detail, meta;
        final Button pin, select, note;

        MovementHolder(View view) {
            super(view);
            TextView[] refs = (TextView[]) view.getTag();
            date = refs[0]; time = refs[1]; kind = refs[2]; detail = refs[3]; meta = refs[4];
            pin = (Button) refs[5]; select = (Button) refs[6]; note = (Button) refs[7];
        }
    }

    /**
     * A fallback index of -1 means no array index is used in the row form of the identity.
     */
    static String identity(JSONObject value) {
        return identity(value, -1);
    }

    /**
     * An explicit id gives "id:" plus that id. Otherwise a normalized fingerprint of raw date,
     * time, type, folio and best detail is tried; for example only a type "Cedula" and description
     * "Notificada" give "fp:||cedula||notificada". Later forms use the normalized URL, then an
     * index with date, time and detail.
     */
    private static String identity(JSONObject value, int fallbackIndex) {
        String explicitId = first(value, "id", "key", "movementId");
        if (!explicitId.isEmpty()) return "id:" + explicitId;
        String fingerprint = normalized(first(value, "date", "fecha") + "|"
                + first(value, "time", "hora") + "|"
                + first(value, "type", "kind", "category", "tipo") + "|"
                + first(value, "folio", "fojas", "fs") + "|"
                + bestDetail(value));
        if (!fingerprint.replace("|", "").trim().isEmpty()) return "fp:" + fingerprint;
        String url = normalizedUrl(movementUrl(value));
        if (!url.isEmpty()) return "url:" + url;
        String index = first(value, "index", "sourceIndex");
        if (index.isEmpty() && fallbackIndex >= 0) index = String.valueOf(fallbackIndex);
        return "row:" + index + "|" + normalized(first(value, "date", "fecha") + "|"
                + first(value, "time", "hora") + "|" + bestDetail(value));
    }

    /**
     * First non-empty value among the four URL keys, or an empty string.
     */
    static String movementUrl(JSONObject value) {
        return first(value, "url", "link", "documentUrl", "pdfUrl");
    }

    static String movementTitle(JSONObject value) {
        return bestDetail(value);
    }

    /**
     * Starts from the description keys, falling back to title, then summary. A longer title or
     * summary that contains the chosen text after normalizing replaces it; for example description
     * "Cédula" and title "Cedula notificada" give the title. With no text at all it returns
     * "Movimiento".
     */
    private static String bestDetail(JSONObject value) {
        String detail = first(value, "description", "detail", "detalle");
        String title = first(value, "title", "label", "text");
        String summary = first(value, "summary", "resumen");
        if (detail.isEmpty()) detail = title;
        if (detail.isEmpty()) detail = summary;
        if (!title.isEmpty() && normalized(title).contains(normalized(detail))
                && title.length() > detail.length()) detail = title;
        if (!summary.isEmpty() && normalized(summary).contains(normalized(detail))
                && summary.length() > detail.length()) detail = summary;
        return detail.isEmpty() ? "Movimiento" : detail;
    }

    /**
     * Builds up to two parts, a presentation date and a folio, joined by "  |  ", and skips either
     * one when the detail text already states it.
     */
    private static String metadata(JSONObject value, String detail) {
        List<String> parts = new ArrayList<>();
        String presentedJoined = first(value, "presentedAt", "presentationDateTime", "fechaPresentacion");
        String presentedDate = first(value, "presentationDate", "presentedDate");
        String presentedTime = cleanTime(first(value, "presentationTime", "presentedTime"));
        String presented;
        if (presentedJoined.isEmpty()) {
            presented = presentedDate.isEmpty()
                    ? ""
                    : formatDate(presentedDate) + (presentedTime.isEmpty() ? "" : " " + presentedTime);
        } else {
            // A combined timestamp is formatted as a date, and a time following 'T' or whitespace
            // is appended when found.
            Matcher time = Pattern.compile("(?:T|\\s)(\\d{1,2}:\\d{2})").matcher(presentedJoined);
            presented = formatDate(presentedJoined) + (time.find() ? " " + time.group(1) : "");
        }
        String folio = first(value, "folio", "fojas", "fs");
        String folioFrom = first(value, "folioFrom", "fojasDesde", "fsFrom");
        String folioTo = first(value, "folioTo", "fojasHasta", "fsTo");
        String normalizedDetail = normalized(detail);
        // The detail counts as already stating the presentation when it has the word "presentado"
        // (or its feminine or plural forms) and either no separate time or that time appears in
        // it, or when it contains the raw presentation date.
        boolean detailHasPresented = normalizedDetail.matches(".*\\bpresentad[oa]s?\\b.*")
                && (presentedTime.isEmpty() || normalizedDetail.contains(normalized(presentedTime)));
        if (!presentedDate.isEmpty() && normalizedDetail.contains(normalized(presentedDate)))
            detailHasPresented = true;
        if (!presented.isEmpty() && !detailHasPresented
                && !normalizedDetail.contains(normalized(presented)))
            parts.add("Presentado " + presented);
        // Without a single folio, a range is built: from "10" to "15" gives "10 / 15", while a
        // missing or equal end gives just "10".
        if (folio.isEmpty() && !folioFrom.isEmpty())
            folio = folioFrom + (folioTo.isEmpty() || folioTo.equals(folioFrom) ? "" : " / " + folioTo);
        if (!folio.isEmpty() && !MovementPanelText.detailContainsFolio(detail, folio))
            parts.add("Fs. " + folio);
        return parts.isEmpty() ? "" : TextUtils.join("  |  ", parts);
    }

    /**
     * Tries the ISO form first, then the day-first form, and outputs two-digit day, month and
     * year, keeping a year modulo 100; text matching neither comes back trimmed but otherwise
     * unchanged.
     */
    private static String formatDate(String raw) {
        String value = safe(raw);
        Matcher iso = ISO_DATE.matcher(value);
        Matcher local = LOCAL_DATE.matcher(value);
        try {
            if (iso.find())
                return String.format(Locale.ROOT, "%02d/%02d/%02d",
                        Integer.parseInt(iso.group(3)), Integer.parseInt(iso.group(2)),
                        Integer.parseInt(iso.group(1)) % 100);
            if (local.find())
                return String.format(Locale.ROOT, "%02d/%02d/%02d",
                        Integer.parseInt(local.group(1)), Integer.parseInt(local.group(2)),
                        Integer.parseInt(local.group(3)) % 100);
        } catch (NumberFormatException ignored) {}
        return value;
    }

    /**
     * Takes the first H:MM or HH:MM run, so "09:30:15 hs" becomes "09:30"; with no match the
     * trimmed input is returned.
     */
    private static String cleanTime(String raw) {
        Matcher time = Pattern.compile("(\\d{1,2}:\\d{2})").matcher(safe(raw));
        return time.find() ? time.group(1) : safe(raw);
    }

    /**
     * Returns the first key whose value is present, not JSON null and non-blank after trimming;
     * non-string values go through String.valueOf, so a numeric id 42 becomes "42".
     */
    private static String first(JSONObject value, String... keys) {
        if (value == null) return "";
        for (String key : keys) {
            Object item = value.opt(key);
            if (item == null || item == JSONObject.NULL) continue;
            String text = String.valueOf(item).trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    /**
     * NFD splits accented letters into base letter plus mark, and removing marks strips accents:
     * "Notificación" becomes "notificacion".
     */
    private static String normalized(String value) {
        return Normalizer.normalize(safe(value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Keeps scheme and host lowercased, path and query as given, and drops the fragment and port,
     * so links differing only in those parts compare equal; a parse exception returns the trimmed
     * input.
     */
    private static String normalizedUrl(String value) {
        String raw = safe(value);
        if (raw.isEmpty()) return "";
        try {
            Uri parsed = Uri.parse(raw);
            return safe(parsed.getScheme()).toLowerCase(Locale.ROOT) + "://"
                    + safe(parsed.getHost()).toLowerCase(Locale.ROOT)
                    + safe(parsed.getPath()) + (parsed.getQuery() != null
                    ? "?" + parsed.getQuery() : "");
        } catch (Exception ignored) {
            return raw;
        }
    }

    /**
     * An empty movement source falls back to the panel's source before the comparison.
     */
    private int accent(String movementSource) {
        String value = safe(movementSource).toLowerCase(Locale.ROOT);
        if (value.isEmpty()) value = source;
        if ("mev".equals(value)) return ORANGE_ACCENT;
        if ("eje".equals(value)) return RED_ACCENT;
        return BLUE_ACCENT;
    }

    /**
     * Later assignments override earlier ones, so precedence is active, then located, then new,
     * then pinned; a new pinned row shows the new colours. Only active and located rows get the
     * 2dp border.
     */
    private GradientDrawable rowBackground(String movementSource, boolean active, boolean located, boolean pinned, boolean isNew) {
        int border = Color.rgb(221, 229, 224);
        int fill = Color.WHITE;
        int stroke = 1;

        if (pinned) {
            fill = Color.rgb(255, 250, 227);
            border = Color.rgb(206, 170, 66);
        }
        if (isNew) {
            fill = Color.rgb(226, 245, 234); // Light green (#e2f5ea)
            border = Color.rgb(20, 114, 78);   // Green (#14724e)
        }
        if (active) {
            fill = Color.rgb(224, 243, 234);
            border = Color.rgb(11, 107, 75);
            stroke = 2;
        } else if (located) {
            fill = Color.rgb(231, 245, 237);
            border = Color.rgb(11, 107, 75);
            stroke = 2;
        }
        return rounded(fill, border, stroke, 8);
    }

    /**
     * Sizes are in sp, as setTextSize with one argument takes them.
     */
    private TextView label(int sizeSp, int color, boolean bold) {
        TextView result = new TextView(getContext());
        result.setTextSize(sizeSp);
        result.setTextColor(color);
        if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    /**
     * Both stroke width and corner radius are given in dp and converted here.
     */
    private GradientDrawable rounded(int fill, int stroke, int strokeDp, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(strokeDp), stroke);
        return shape;
    }

    /**
     * Turns null into an empty string and trims, so callers can use equals and isEmpty without
     * null checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Rounds to the nearest pixel: 48dp at density 2.625 gives 126 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
