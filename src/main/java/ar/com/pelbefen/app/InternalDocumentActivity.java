/*
 * Downloads one portal document at a time on a single background thread and shows it inside the
 * app as a lazily rendered, zoomable PDF, a scaled-down image or a plain-text preview. Work starts
 * on the UI thread in loadDocument. The worker downloads the file, then posts back
 * displayDocument, which for PDFs sends page measuring and page rendering back to the same worker.
 * Each step captures documentGeneration and drops its result when a newer load, an account
 * revocation or onDestroy has bumped it. Every live instance is registered in ACTIVE_INSTANCES so
 * an account change can close them all, and the owner/epoch snapshot from the intent is rechecked
 * at start, resume and throughout each download. Movements opened from the bottom sheet are kept
 * in a per-context navigation history that Back walks before closing, and an authentication
 * failure finishes with RESULT_AUTH_REQUIRED plus the current entry so the caller can reopen it.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class InternalDocumentActivity extends AppCompatActivity {
    /**
     * Intent keys used both for the incoming request and for the result Intent that
     * returnAuthenticationRequired builds, which echoes the current entry's URL, title, MIME type,
     * disposition, referer, movement identity and context, plus the original user agent.
     */
    public static final String EXTRA_ACCOUNT_OWNER = "document_account_owner";
    /**
     * Read with getLongExtra. A missing key becomes -1, which accountBindingStillCurrent rejects,
     * so a launch without an epoch closes at once.
     */
    public static final String EXTRA_ACCOUNT_EPOCH = "document_account_epoch";
    public static final String EXTRA_URL = "document_url";
    public static final String EXTRA_TITLE = "document_title";
    public static final String EXTRA_MIME_TYPE = "document_mime_type";
    public static final String EXTRA_CONTENT_DISPOSITION = "document_content_disposition";
    public static final String EXTRA_USER_AGENT = "document_user_agent";
    public static final String EXTRA_REFERER = "document_referer";
    public static final String EXTRA_AUTH_SOURCE = "auth_source";
    public static final String EXTRA_MOVEMENT_CONTEXT_ID = "movement_context_id";
    public static final String EXTRA_ACTIVE_MOVEMENT_ID = "active_movement_id";
    /**
     * Set only by returnAuthenticationRequired, together with EXTRA_AUTH_SOURCE naming the portal
     * source that needs a new login.
     */
    public static final int RESULT_AUTH_REQUIRED = 42;

    /**
     * Cap handed to PdfPageRenderPolicy.wantedPages. Bitmaps for pages outside the wanted set are
     * dropped and recycled in updateVisiblePdfPages, so only a few full-width page bitmaps live at
     * once.
     */
    private static final int MAX_RENDERED_PDF_PAGES = 3;
    /**
     * 100 MiB, that is 104,857,600 bytes. It is checked against Content-Length before reading and
     * against the running byte total while copying, because servers may omit the header.
     */
    private static final long MAX_DOWNLOAD_BYTES = 100L * 1024L * 1024L;
    /**
     * The loop runs with redirect from 0 to 8 inclusive, so at most nine requests are made. If the
     * ninth response is still a 3xx, the loop ends with the too-many-redirects error.
     */
    private static final int MAX_REDIRECTS = 8;
    /**
     * Upper bound finishAllForAccountChange waits for the main thread to run the revocations when
     * it is called from another thread.
     */
    private static final long ACCOUNT_CHANGE_UI_TIMEOUT_MS = 5000L;

    /**
     * One worker runs every background task: downloads, closing the old renderer, measuring pages
     * and rendering them. A task queued later therefore never overlaps a render already queued or
     * running, so closeDocumentResources cannot close the renderer in the middle of renderPdfPage.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Key of this instance in ACTIVE_INSTANCES. It is random per instance, so two viewers open at
     * once never overwrite each other's entry.
     */
    private final String activityRegistryId = UUID.randomUUID().toString();
    /**
     * Static registry read by finishAllForAccountChange. Weak references keep it from holding a
     * dead activity alive, and revokeForAccountChange and onDestroy remove the entry explicitly.
     */
    private static final ConcurrentHashMap<String, WeakReference<InternalDocumentActivity>> ACTIVE_INSTANCES =
            new ConcurrentHashMap<>();
    /**
     * Guards the four page collections below and pdfRenderLoopRunning, which are touched from both
     * the UI thread and the render worker.
     */
    private final Object pdfPageLock = new Object();
    /**
     * Bitmap currently handed to the viewport for each page index. A bitmap is recycled only after
     * it has been removed from this map or replaced in it.
     */
    private final Map<Integer, Bitmap> pdfPageBitmaps = new HashMap<>();
    /**
     * Width in pixels each cached page bitmap was rendered at. PdfPageRenderPolicy.nextPage
     * compares it with currentPdfRenderWidth to decide whether a page needs re-rendering after a
     * zoom.
     */
    private final Map<Integer, Integer> pdfPageRenderWidths = new HashMap<>();
    /**
     * Pages the current scroll position wants rendered. A LinkedHashSet keeps the order returned
     * by wantedPages for nextPage to walk.
     */
    private final Set<Integer> desiredPdfPages = new LinkedHashSet<>();
    /**
     * Pages whose render failed at the current width. nextPage receives the set alongside the
     * others, so a failure is not retried in a tight loop. It is emptied when a zoom ends or the
     * PDF is cleared.
     */
    private final Set<Integer> failedPdfPages = new HashSet<>();
    /**
     * Makes publishing activeConnection in download atomic with the cancellation check, so
     * cancelActiveConnection cannot run between them and miss a freshly opened connection.
     */
    private final Object connectionLock = new Object();
    private TextView status;
    private ProgressBar progress;
    private LinearLayout rootView;
    private View toolbarView;
    private TextView toolbarTitle;
    private TextView movementHandle;
    private LinearLayout movementSheet;
    private LinearLayout movementDetails;
    private ScrollView documentScroll;
    private LinearLayout documentPages;
    private ImageView pageImage;
    private PdfGestureHorizontalScrollView documentHorizontalScroll;
    private MovementPanelView movementPanel;
    private Button historyBackButton;
    private MovementPanelSessionStore.Session movementSession;
    private MovementBottomSheetController movementSheetController;
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    /**
     * Decoded bitmap for image documents. It is recycled in resetDocumentSurface and onDestroy.
     */
    private Bitmap pageBitmap;
    /**
     * Text view added under documentPages for non-PDF, non-image files. resetDocumentSurface
     * detaches it before the next document loads.
     */
    private TextView safePreview;
    private PdfPageViewport pdfPageViewport;
    private PdfPageGeometry pdfGeometry;
    /**
     * File name and page-count prefix reused by every later status message for the open PDF.
     */
    private String documentStatus = "";
    /**
     * Value of documentGeneration when the current PDF was opened. Render steps compare the two,
     * so a PDF replaced by a newer load stops rendering.
     */
    private int pdfGeneration;
    /**
     * Page width in pixels at zoom 1. Zero means no PDF has been laid out yet, and
     * currentPdfRenderWidth then falls back to the screen width minus 16dp.
     */
    private int pdfBasePageWidth;
    /**
     * True while a drainPdfRenderQueue pass is queued or running. It is flipped only under
     * pdfPageLock, so at most one render chain exists.
     */
    private boolean pdfRenderLoopRunning;
    private String movementContextId = "";
    private final DocumentNavigationHistory documentHistory = new DocumentNavigationHistory();
    private DocumentNavigationHistory.Entry currentDocument;
    private ScaleGestureDetector pdfScaleDetector;
    private GestureDetector pdfGestureDetector;
    /**
     * Volatile because the render worker reads it through currentPdfRenderWidth while pinch
     * gestures update it on the UI thread.
     */
    private volatile float pdfZoom = 1f;
    private volatile boolean pdfScaling;
    /**
     * Collects zoom requests between animation frames. pdfZoomGeometryFrame applies them at most
     * once per posted frame, and pdfPendingZoomScroll holds the scroll offset to restore once the
     * resized content has been laid out.
     */
    private final PdfZoomFrameState pdfZoomFrames = new PdfZoomFrameState();
    private final Runnable pdfZoomGeometryFrame = this::applyPendingPdfZoom;
    private PdfZoomFrameState.Frame pdfPendingZoomScroll;
    /**
     * Starts at -1, so the first visibility update always writes the page indicator.
     */
    private int pdfLastVisiblePage = -1;
    private boolean pdfVisibilityUpdateScheduled;
    /**
     * Volatile flags read by the worker between steps. Once destroyed is set, every background
     * check gives up.
     */
    private volatile boolean destroyed;
    private volatile boolean accountRevoked;
    /**
     * Incremented by each loadDocument, by revokeForAccountChange and by onDestroy. Any task
     * holding an older value discards its result.
     */
    private volatile int documentGeneration;
    private volatile HttpURLConnection activeConnection;
    /**
     * Account owner and epoch captured in onCreate. An empty owner or a negative epoch never
     * counts as a current binding.
     */
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;

    /**
     * Revokes every registered viewer on the main thread and reports whether that finished. From
     * the main thread it runs inline and returns true. Otherwise it posts to the front of the main
     * queue and waits up to five seconds, returning false if the post is refused, the wait times
     * out or the caller is interrupted. After a timeout the posted task may still run later. The
     * snapshot is taken first because revokeForAccountChange removes entries from the map being
     * iterated.
     */
    static boolean finishAllForAccountChange() {
        List<WeakReference<InternalDocumentActivity>> snapshot = new ArrayList<>(ACTIVE_INSTANCES.values());
        Runnable task = () -> {
            for (WeakReference<InternalDocumentActivity> reference : snapshot) {
                InternalDocumentActivity activity = reference == null ? null : reference.get();
                if (activity != null) activity.revokeForAccountChange();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return true;
        }
        CountDownLatch finished = new CountDownLatch(1);
        if (!new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
            try {
                task.run();
            } finally {
                finished.countDown();
            }
        })) {
            return false;
        }
        try {
            return finished.await(ACCOUNT_CHANGE_UI_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Closes this viewer for an account change. A second call only makes sure finish was
     * requested. The first call sets destroyed and bumps documentGeneration before disconnecting,
     * so a download thread that passes its locked check afterwards refuses to publish a new
     * connection and every queued step drops its result.
     */
    private void revokeForAccountChange() {
        if (accountRevoked) {
            if (!isFinishing()) finish();
            return;
        }
        accountRevoked = true;
        destroyed = true;
        documentGeneration++;
        if (movementSheetController != null) movementSheetController.cancel();
        cancelActiveConnection();
        ACTIVE_INSTANCES.remove(activityRegistryId);
        setResult(Activity.RESULT_CANCELED);
        if (!isFinishing()) finish();
        // Cierre sin animación de transición.
        overridePendingTransition(0, 0);
    }

    /**
     * Callable from either thread. The download loop calls it between network steps, so a session
     * change mid-transfer aborts the copy. The final false argument is passed through to
     * AutoScanManager unchanged.
     */
    private boolean accountBindingStillCurrent() {
        return !accountOwnerAtCreate.isEmpty() && accountEpochAtCreate >= 0L
                && AutoScanManager.sessionBindingMatchesSnapshot(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate, false);
    }

    /**
     * The binding is validated before anything else. A stale launch finishes without registering,
     * without building views and without touching history.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountOwnerAtCreate = extra(EXTRA_ACCOUNT_OWNER).trim();
        accountEpochAtCreate = getIntent() != null && getIntent().hasExtra(EXTRA_ACCOUNT_EPOCH)
                ? getIntent().getLongExtra(EXTRA_ACCOUNT_EPOCH, -1L)
                : -1L;
        if (!accountBindingStillCurrent()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        // Registered only after the binding check, so finishAllForAccountChange never sees an
        // instance that closed itself in onCreate.
        ACTIVE_INSTANCES.put(activityRegistryId, new WeakReference<>(this));
        // Edge-to-edge layout. applySystemBarInsets then moves the bar sizes into padding by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
        movementContextId = extra(EXTRA_MOVEMENT_CONTEXT_ID);
        // The session may be null, in which case buildMovementSheet adds no sheet and movement
        // navigation is unavailable.
        movementSession = MovementPanelSessionStore.get(movementContextId);
        // Back steps through the document history first and closes the viewer only when nothing is
        // left to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (documentHistory.canGoBack()) goBackInDocumentHistory();
                else closeViewer();
            }
        });
        // The views are built before the URL is validated, because showError needs progress,
        // status and pageImage to exist.
        buildInterface();

        Uri documentUri = Uri.parse(extra(EXTRA_URL));
        // A rejected URL leaves an error on screen and records nothing in history.
        if (!PortalPolicy.isAllowedHttpUri(documentUri)) {
            showError("El enlace del documento no es valido.");
            return;
        }
        currentDocument = new DocumentNavigationHistory.Entry(
                documentUri.toString(), extra(EXTRA_TITLE), extra(EXTRA_ACTIVE_MOVEMENT_ID),
                extra(EXTRA_MIME_TYPE), extra(EXTRA_CONTENT_DISPOSITION), extra(EXTRA_REFERER));
        // History saved for the same movement context is restored, and the new entry is pushed on
        // top of it, so reopening the viewer from that context keeps the earlier stack. With no
        // saved history the stack starts from this entry alone.
        documentHistory.restore(MovementPanelSessionStore.documentHistory(movementContextId));
        if (documentHistory.size() == 0) {
            documentHistory.reset(currentDocument);
        } else {
            documentHistory.push(currentDocument);
        }
        persistDocumentHistory();
        loadDocument(currentDocument);
    }

    /**
     * Builds a vertical column: toolbar, thin progress bar, status line, then a horizontal
     * scroller wrapping a vertical ScrollView wrapping documentPages, and finally the optional
     * movement sheet. Nesting the two scrollers is what gives the zoomed PDF two pan axes.
     */
    private void buildInterface() {
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.rgb(239, 243, 240));

        LinearLayout toolbar = new LinearLayout(this);
        toolbarView = toolbar;
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(10), dp(4), dp(10), dp(4));
        toolbar.setBackgroundColor(Color.rgb(16, 45, 32));

        // This button stays enabled. When there is no history left, goBackInDocumentHistory closes
        // the viewer instead.
        historyBackButton = documentToolbarButton("", "Volver al movimiento anterior");
        historyBackButton.setOnClickListener(v -> goBackInDocumentHistory());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        toolbar.addView(historyBackButton, backParams);

        toolbarTitle = new TextView(this);
        toolbarTitle.setText(extra(EXTRA_TITLE).isEmpty()
                ? "Documento judicial"
                : extra(EXTRA_TITLE));
        toolbarTitle.setTextColor(Color.WHITE);
        toolbarTitle.setTextSize(15f);
        toolbarTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        toolbarTitle.setSingleLine(true);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take whatever space the two fixed 48dp buttons
        // leave.
        toolbar.addView(toolbarTitle, new LinearLayout.LayoutParams(
                0, dp(48), 1f));

        Button close = documentToolbarButton("", "Cerrar visor de documentos");
        close.setOnClickListener(view -> closeViewer());
        toolbar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // -1 is MATCH_PARENT. The 56dp height is later raised by the status-bar inset.
        rootView.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(56)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(58, 138, 97)));
        rootView.addView(progress, new LinearLayout.LayoutParams(-1, dp(4)));

        status = new TextView(this);
        status.setText("Abriendo documento dentro de PelbeFen...");
        status.setTextColor(Color.rgb(55, 76, 64));
        status.setTextSize(13f);
        status.setPadding(dp(14), dp(8), dp(14), dp(8));
        rootView.addView(status);

        // El desplazamiento horizontal encierra al vertical para ofrecer una sola
        // experiencia de PDF: se desliza en cualquier dirección y se amplía con el
        // gesto de doble dedo soportado por Android.
        documentHorizontalScroll = new PdfGestureHorizontalScrollView();
        documentHorizontalScroll.setFillViewport(true);
        documentHorizontalScroll.setHorizontalScrollBarEnabled(true);
        documentHorizontalScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        documentScroll = new ScrollView(this);
        documentScroll.setFillViewport(true);
        documentPages = new LinearLayout(this);
        documentPages.setOrientation(LinearLayout.VERTICAL);
        documentPages.setGravity(Gravity.CENTER_HORIZONTAL);
        documentPages.setPadding(dp(8), dp(6), dp(8), dp(8));

        pageImage = new ImageView(this);
        pageImage.setAdjustViewBounds(true);
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageImage.setBackgroundColor(Color.WHITE);
        documentPages.addView(pageImage, new LinearLayout.LayoutParams(-1, -2));
        documentScroll.addView(documentPages, new FrameLayout.LayoutParams(-1, -2));
        // Scroll offsets from a zoom frame are applied only after documentPages has been laid out
        // at its new size, because ScrollView clamps scrollTo to the current content size. The
        // frame is cleared before scrolling, so each one is applied only once.
        documentPages.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            PdfZoomFrameState.Frame frame = pdfPendingZoomScroll;
            if (frame != null && !destroyed) {
                pdfPendingZoomScroll = null;
                documentHorizontalScroll.scrollTo(frame.scrollX, 0);
                documentScroll.scrollTo(0, frame.scrollY);
                scheduleVisiblePdfPages();
            }
        });
        // Each vertical scroll only schedules a visibility update. scheduleVisiblePdfPages folds
        // many events into one update per animation frame.
        documentScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                scheduleVisiblePdfPages());
        documentHorizontalScroll.addView(documentScroll, new FrameLayout.LayoutParams(-1, -1));
        installPdfZoomGestures();
        rootView.addView(documentHorizontalScroll,
                new LinearLayout.LayoutParams(-1, 0, 1f));

        // Added after the document area so the sheet sits at the bottom of the column.
        buildMovementSheet(rootView);
        setContentView(rootView);
        // The insets listener is installed after setContentView so requestApplyInsets reaches an
        // attached view.
        applySystemBarInsets(toolbar);
        updateHistoryButton();

    }

    /**
     * Creates the toolbar button through CourtNavigationButton and gives it the spoken description
     * that updateHistoryButton may later change.
     */
    private Button documentToolbarButton(String glyph, String description) {
        Button button = CourtNavigationButton.create(this, glyph);
        button.setContentDescription(description);
        return button;
    }

    /**
     * Root padding takes the left, right and bottom system-bar and cutout insets. The top inset
     * goes into the toolbar's padding and height instead, so its dark background extends under the
     * status bar. For example, with density 2 and a 24px top inset the toolbar becomes 112 + 24 =
     * 136px tall. The insets are returned unconsumed.
     */
    private void applySystemBarInsets(LinearLayout toolbar) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, compatInsets) -> {
            Insets bars = compatInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            Insets ime = compatInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom uses the larger of navigation bar and keyboard instead of their sum. With
            // a 48px bar and a 300px keyboard the padding is 300px.
            rootView.setPadding(bars.left, 0, bars.right, Math.max(bars.bottom, ime.bottom));

            toolbar.setPadding(dp(10), dp(4) + bars.top, dp(10), dp(4));
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height = dp(56) + bars.top;
            toolbar.setLayoutParams(params);
            return compatInsets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Builds the sheet only when the session has at least one movement. The highlighted movement
     * comes from the intent's identity, then from the session's remembered identity, and only when
     * both are empty from matching the document URL.
     */
    private void buildMovementSheet(LinearLayout parent) {
        if (movementSession == null || movementSession.movements.length() == 0) return;

        movementSheet = new LinearLayout(this);
        movementSheet.setOrientation(LinearLayout.VERTICAL);
        movementSheet.setPadding(dp(12), dp(7), dp(12), dp(10));
        movementSheet.setBackgroundColor(Color.rgb(244, 249, 246));

        movementHandle = new TextView(this);
        movementHandle.setGravity(Gravity.CENTER);
        movementHandle.setTextColor(Color.rgb(58, 138, 97));
        movementHandle.setTextSize(11f);
        movementHandle.setPadding(0, 0, 0, dp(3));
        movementSheet.addView(movementHandle, new LinearLayout.LayoutParams(-1, dp(24)));

        TextView title = new TextView(this);
        title.setText(movementSession.caseTitle.isEmpty()
                ? "Movimientos del expediente"
                : movementSession.caseTitle);
        title.setTextColor(Color.rgb(16, 45, 32));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextSize(13f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        movementSheet.addView(title, new LinearLayout.LayoutParams(-1, dp(28)));

        movementDetails = new LinearLayout(this);
        movementDetails.setOrientation(LinearLayout.VERTICAL);
        movementPanel = new MovementPanelView(this);
        movementPanel.bindContext(movementContextId);
        movementPanel.setMovements(movementSession.movements, movementSession.source);
        String activeIdentity = extra(EXTRA_ACTIVE_MOVEMENT_ID);
        if (activeIdentity.isEmpty()) activeIdentity = movementSession.activeIdentity;
        if (activeIdentity.isEmpty()) {
            movementPanel.markActiveByUrl(extra(EXTRA_URL));
        } else {
            movementPanel.setActiveIdentity(activeIdentity);
        }
        movementPanel.setOnMovementOpenListener(this::openMovementInsideDocument);
        movementDetails.addView(movementPanel, new LinearLayout.LayoutParams(-1, 0, 1f));
        movementSheet.addView(movementDetails, new LinearLayout.LayoutParams(-1, 0, 1f));
        parent.addView(movementSheet, new LinearLayout.LayoutParams(-1, -2));

        // The controller receives movementSheetFullHeight as a height supplier and revealActive as
        // a callback, together with the document scroller and status line it works alongside.
        // cancel is called on it during revocation and destroy.
        movementSheetController = new MovementBottomSheetController(
                rootView, movementSheet, movementDetails, movementHandle,
                dp(69), dp(280), this::movementSheetFullHeight,
                movementPanel::revealActive, documentHorizontalScroll, status);
        movementSheetController.attach(movementHandle, title);
    }

    /**
     * Maps the boolean onto controller state 1 or 0. Both paths pass true as the second argument
     * of setState.
     */
    private void setMovementPanelExpanded(boolean expanded) {
        setMovementPanelState(expanded ? 1 : 0);
    }

    private void setMovementPanelState(int state) {
        if (movementSheetController != null) movementSheetController.setState(state, true);
    }

    /**
     * Height the sheet may use at most: root height minus toolbar, progress bar and root vertical
     * padding, but never less than 281dp. For example 2000 − 160 − 8 − 48 = 1784px.
     */
    private int movementSheetFullHeight() {
        int rootHeight = rootView == null ? 0 : rootView.getHeight();
        int toolbarHeight = toolbarView == null ? 0 : toolbarView.getHeight();
        int progressHeight = progress == null ? 0 : progress.getHeight();
        int verticalPadding = rootView == null
                ? 0 : rootView.getPaddingTop() + rootView.getPaddingBottom();
        int documentHeight = Math.max(dp(281),
                rootHeight - toolbarHeight - progressHeight - verticalPadding);
        return documentHeight;
    }

    /**
     * Opens a tapped movement in this same viewer. The entry leaves MIME type and disposition
     * empty so the server's headers decide them, and uses the case URL as referer. History is
     * pushed and saved before loading, so an authentication failure during the download still
     * returns the new entry.
     */
    private void openMovementInsideDocument(JSONObject movement) {
        Uri openesUri = Uri.parse(MovementPanelView.movementUrl(movement));
        if (!PortalPolicy.isAllowedHttpUri(openesUri)) {
            Toast.makeText(this, "El enlace del movimiento no es valido.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String identity = MovementPanelView.identity(movement);
        DocumentNavigationHistory.Entry entry = new DocumentNavigationHistory.Entry(
                openesUri.toString(), MovementPanelView.movementTitle(movement),
                identity, "", "",
                movementSession == null ? "" : movementSession.caseUrl);
        documentHistory.push(entry);
        persistDocumentHistory();
        updateActiveMovement(entry);
        setMovementPanelExpanded(false);
        loadDocument(entry);
    }

    /**
     * Back navigation shared by the toolbar button and the system Back key. goBack is saved before
     * loading, so the persisted stack always matches what is on screen.
     */
    private void goBackInDocumentHistory() {
        if (!documentHistory.canGoBack()) {
            closeViewer();
            return;
        }
        DocumentNavigationHistory.Entry entry = documentHistory.goBack();
        persistDocumentHistory();
        updateActiveMovement(entry);
        setMovementPanelState(0);
        loadDocument(entry);
    }

    /**
     * Keeps four places in step with the entry being shown: the session store's active identity,
     * the panel highlight, the toolbar title and the intent extras. Later extra() reads therefore
     * see the entry and not the original launch. An entry without an identity is highlighted by
     * URL.
     */
    private void updateActiveMovement(DocumentNavigationHistory.Entry entry) {
        if (entry == null) return;
        MovementPanelSessionStore.updateActive(movementContextId, entry.movementIdentity);
        if (movementPanel != null) {
            if (!entry.movementIdentity.isEmpty()) {
                movementPanel.setActiveIdentity(entry.movementIdentity);
            } else {
                movementPanel.markActiveByUrl(entry.url);
            }
        }
        toolbarTitle.setText(entry.title.isEmpty()
                ? "Documento judicial" : entry.title);
        getIntent().putExtra(EXTRA_URL, entry.url);
        getIntent().putExtra(EXTRA_ACTIVE_MOVEMENT_ID, entry.movementIdentity);
        getIntent().putExtra(EXTRA_TITLE, entry.title);
    }

    /**
     * Only the description changes. The button stays fully enabled because, with no history left,
     * pressing it closes the viewer.
     */
    private void updateHistoryButton() {
        if (historyBackButton == null) return;
        historyBackButton.setEnabled(true);
        historyBackButton.setAlpha(1f);
        historyBackButton.setContentDescription(documentHistory.canGoBack()
                ? "Volver al movimiento anterior"
                : "Cerrar visor de documentos");
    }

    /**
     * Clearing the saved history means the next viewer opened from this context starts a fresh
     * stack.
     */
    private void closeViewer() {
        MovementPanelSessionStore.clearDocumentHistory(movementContextId);
        finish();
    }

    private void persistDocumentHistory() {
        MovementPanelSessionStore.saveDocumentHistory(movementContextId, documentHistory);
    }

    /**
     * The scale detector claims a pinch only once a PDF viewport exists and stops any fling first.
     * onScale multiplies the current zoom by each step's factor. Only onScaleEnd clears failures
     * and schedules renders, so no page is re-rendered at every intermediate scale.
     */
    private void installPdfZoomGestures() {
        pdfScaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        pdfScaling = pdfPageViewport != null;
                        if (pdfScaling) documentHorizontalScroll.stopPdfFling();
                        return pdfScaling;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        setPdfZoom(pdfZoom * detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY(), false);
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        pdfScaling = false;
                        invalidatePdfRendersForZoom();
                    }
                });
        pdfGestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) { return true; }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (pdfPageViewport == null) return false;
                        // The double tap toggles between zoom 1 and zoom 2, with 1.35 as the
                        // switch point: 1.2 goes to 2, 1.5 goes back to 1. Passing true re-renders
                        // at once because there is no scale-end event.
                        float target = pdfZoom > 1.35f ? 1f : 2f;
                        setPdfZoom(target, e.getX(), e.getY(), true);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent first, MotionEvent event,
                                            float distanceX, float distanceY) {
                        if (!documentHorizontalScroll.canPanPdf(event.getPointerCount()))
                            return false;
                        documentHorizontalScroll.panPdfBy(distanceX, distanceY);
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent first, MotionEvent event,
                                           float velocityX, float velocityY) {
                        if (!documentHorizontalScroll.ownsPdfGesture() || pdfScaling) return false;
                        // Velocities are negated because scroll offsets move opposite to the
                        // finger.
                        documentHorizontalScroll.flingPdf(-Math.round(velocityX),
                                -Math.round(velocityY));
                        return true;
                    }
                });
    }

    /**
     * Both detectors see every event. The two calls are made separately, not with a short-circuit
     * ||, so the second detector never misses events of a stream.
     */
    private boolean observePdfGesture(MotionEvent event) {
        if (pdfPageViewport == null || pdfScaleDetector == null || pdfGestureDetector == null)
            return false;
        boolean scaled = pdfScaleDetector.onTouchEvent(event);
        boolean gestured = pdfGestureDetector.onTouchEvent(event);
        return scaled || gestured;
    }

    /**
     * PdfZoomFrameState.request receives the requested zoom, focus point, current scroll and
     * geometry. It returns whether a geometry frame must be posted. pdfZoom takes the zoom value
     * reported back by zoomFrames instead of the raw request.
     */
    private void setPdfZoom(float requestedZoom, float focusX, float focusY, boolean immediate) {
        if (pdfPageViewport == null) return;
        boolean geometryUpdatePending = pdfZoomFrames.request(
                requestedZoom, focusX, focusY,
                documentHorizontalScroll.getScrollX(), documentScroll.getScrollY(),
                pdfGeometry, documentPages.getPaddingLeft(), documentPages.getPaddingTop());
        pdfZoom = pdfZoomFrames.zoom();
        if (geometryUpdatePending) documentHorizontalScroll.postOnAnimation(pdfZoomGeometryFrame);
        if (immediate) invalidatePdfRendersForZoom();
    }

    /**
     * Runs on an animation frame. The frame's target scroll is stored before the geometry is
     * resized, so the layout listener can apply it once the new size exists.
     */
    private void applyPendingPdfZoom() {
        if (destroyed || pdfPageViewport == null) return;
        PdfZoomFrameState.Frame frame = pdfZoomFrames.take();
        if (frame == null) return;
        pdfPendingZoomScroll = frame;
        applyPdfPageGeometry();
        scheduleVisiblePdfPages();
    }

    /**
     * Widens documentScroll to the zoomed page width plus horizontal padding, which gives the
     * horizontal scroller that much to pan. The visible window uses the pending frame's scrollY
     * when there is one, because the real scroll has not moved yet.
     */
    private void applyPdfPageGeometry() {
        if (pdfPageViewport == null) return;
        int width = pdfGeometry.width(pdfZoom)
                + documentPages.getPaddingLeft() + documentPages.getPaddingRight();
        ViewGroup.LayoutParams params = documentScroll.getLayoutParams();
        params.width = width;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        documentScroll.setLayoutParams(params);
        pdfPageViewport.setZoom(pdfZoom);

        PdfZoomFrameState.Frame frame = pdfPendingZoomScroll;
        int visibleTop = (frame == null ? documentScroll.getScrollY() : frame.scrollY)
                - documentPages.getPaddingTop();
        int visibleHeight = Math.max(1, documentScroll.getHeight());
        pdfPageViewport.setVisibleWindow(visibleTop, visibleTop + visibleHeight);
        documentPages.requestLayout();
    }

    /**
     * Forgets earlier failures, so pages that could not be rendered at the old zoom get another
     * try at the new width.
     */
    private void invalidatePdfRendersForZoom() {
        synchronized (pdfPageLock) { failedPdfPages.clear(); }
        scheduleVisiblePdfPages();
    }

    /**
     * UI-thread entry point for every load. It bumps the generation, disconnects the previous
     * request and clears the screen before queuing work. On the worker the old renderer is closed
     * first and the result is checked against the generation after every step, so a newer load or
     * a destroy silently drops older results. AuthenticationRequiredException is caught before the
     * general Exception because it is a subclass of it.
     */
    private void loadDocument(DocumentNavigationHistory.Entry entry) {
        if (entry == null) return;
        currentDocument = entry;
        updateHistoryButton();
        int generation = ++documentGeneration;
        cancelActiveConnection();
        resetDocumentSurface();
        executor.execute(() -> {
            try {
                if (destroyed || generation != documentGeneration) return;
                closeDocumentResources();
                if (destroyed || generation != documentGeneration) return;
                DownloadedDocument downloaded = download(entry, generation);
                if (destroyed || generation != documentGeneration) return;
                runOnUiThread(() -> displayDocument(downloaded, generation));
            } catch (AuthenticationRequiredException error) {
                if (destroyed || generation != documentGeneration) return;
                runOnUiThread(() -> returnAuthenticationRequired(error.source));
            } catch (Exception error) {
                if (destroyed || generation != documentGeneration) return;
                runOnUiThread(() -> showError(error.getMessage() == null
                        ? "No pude abrir el documento."
                        : error.getMessage()));
            }
        });
    }

    /**
     * Finishes with RESULT_AUTH_REQUIRED so the caller can reauthenticate and reopen the same
     * entry. History is saved first so that reopening continues the same stack. The user agent is
     * the one from the original launch.
     */
    private void returnAuthenticationRequired(String source) {
        DocumentNavigationHistory.Entry entry = currentDocument;
        if (entry == null || destroyed || isFinishing()) return;
        persistDocumentHistory();
        Intent result = new Intent();
        result.putExtra(EXTRA_AUTH_SOURCE, safeSource(source, entry.url));
        result.putExtra(EXTRA_URL, entry.url);
        result.putExtra(EXTRA_TITLE, entry.title);
        result.putExtra(EXTRA_MIME_TYPE, entry.mimeType);
        result.putExtra(EXTRA_CONTENT_DISPOSITION, entry.contentDisposition);
        result.putExtra(EXTRA_USER_AGENT, extra(EXTRA_USER_AGENT));
        result.putExtra(EXTRA_REFERER, entry.referer);
        result.putExtra(EXTRA_MOVEMENT_CONTEXT_ID, movementContextId);
        result.putExtra(EXTRA_ACTIVE_MOVEMENT_ID, entry.movementIdentity);
        setResult(RESULT_AUTH_REQUIRED, result);
        finish();
    }

    /**
     * Normalizes a reported source to trimmed lowercase and falls back to PortalPolicy's source
     * for the URL when nothing was reported.
     */
    private String safeSource(String source, String url) {
        String safe = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        if (!safe.isEmpty()) return safe;
        return PortalPolicy.sourceForUri(Uri.parse(url == null ? "" : url));
    }

    /**
     * Heuristic run on the saved body. Images are skipped. A file that is neither HTML nor text is
     * inspected only when it is at most 512 KiB: a 600 KiB octet-stream returns false, while a 2
     * MiB text/html file has its first 512 KiB read. Script and style blocks are stripped and the
     * text lowercased before the word checks, such as "unauthorized", "forbidden" or a login
     * prompt followed by a password field.
     */
    private boolean looksLikeAuthenticationFailure(File file, String mime, String source)
            throws IOException {
        byte[] head = readHead(file, 8);
        if (startsWith(head, "".getBytes(StandardCharsets.US_ASCII)) || isImage(head)) return false;
        String mediaType = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        // Solo se inspeccionan cuerpos HTML/texto o respuestas pequeñas.
        if (!mediaType.contains("html") && !mediaType.contains("text")
                && file.length() > 512L * 1024L) return false;
        byte[] bytes = readLimit(file, 512 * 1024);
        String body = new String(bytes, StandardCharsets.UTF_8);
        body = body.replaceAll("(?is)<script\\b[^>]*>.*?</script>", " ")
                .replaceAll("(?is)<style\\b[^>]*>.*?</style>", " ")
                .replaceAll("", " ")
                .replaceAll("", " ")
                .toLowerCase(Locale.ROOT);
        boolean markerMatched = body.matches("");
        boolean portalUnauthorized = body.contains("unauthorized") || body.contains("forbidden");
        boolean authenticationForm = body.matches(".*(?:iniciar|ingresar|login|autentic|sesion).*?")
                && body.matches(".*(?:usuario|correo|documento).*?(?:clave|password|contrasena|contrase\u00f1a).*?");
        boolean sourceTokenFailure = "".equals(source)
                && body.matches(".*(?:token|authorization).*?(?:invalid|expired|vencid).*");
        return markerMatched || portalUnauthorized || authenticationForm || sourceTokenFailure;
    }

    /**
     * Returns the surface to a loading state before the worker starts: PDF pages, text preview and
     * image bitmap are all released, and zoom and both scroll offsets go back to their starting
     * values.
     */
    private void resetDocumentSurface() {
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        status.setTextColor(Color.rgb(55, 76, 64));
        status.setText("Abriendo movimiento dentro de PelbeFen...");
        documentStatus = "";
        clearPdfPages();
        if (safePreview != null && safePreview.getParent() instanceof ViewGroup) {
            ((ViewGroup) safePreview.getParent()).removeView(safePreview);
        }
        safePreview = null;
        if (pageBitmap != null && !pageBitmap.isRecycled()) pageBitmap.recycle();
        pageBitmap = null;
        pageImage.setImageDrawable(null);
        pageImage.setVisibility(View.VISIBLE);
        pdfZoom = 1f;
        pdfBasePageWidth = 0;
        if (documentHorizontalScroll != null) documentHorizontalScroll.scrollTo(0, 0);
        documentScroll.scrollTo(0, 0);
    }

    /**
     * Disconnecting from the UI thread makes a worker blocked on the same connection fail with an
     * IOException, which its generation checks then drop.
     */
    private void cancelActiveConnection() {
        synchronized (connectionLock) {
            if (activeConnection != null) activeConnection.disconnect();
            activeConnection = null;
        }
    }

    /**
     * Fields are set to null before closing, so a worker that reads renderer afterwards sees null
     * instead of a closed object. It always runs on the executor, after any queued render.
     */
    private void closeDocumentResources() {
        PdfRenderer oldRenderer = renderer;
        renderer = null;
        if (oldRenderer != null) oldRenderer.close();
        ParcelFileDescriptor oldDescriptor = descriptor;
        descriptor = null;
        if (oldDescriptor != null) {
            try { oldDescriptor.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Follows redirects manually so every hop is checked against PortalPolicy and gets its own
     * cookies, user agent, referer and authorization. The body is written to a temporary file,
     * renamed into the cache, and checked for a disguised login page. Cancellation, an account
     * change or a wrong status all end in an IOException. Missing or rejected credentials end in
     * AuthenticationRequiredException.
     */
    private DownloadedDocument download(DocumentNavigationHistory.Entry entry, int generation)
            throws Exception {
        if (!accountBindingStillCurrent())
            throw new IOException("Carga cancelada por cambio de cuenta.");
        URL url = new URL(entry.url);
        String mime = entry.mimeType;
        String disposition = entry.contentDisposition;
        HttpURLConnection connection = null;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            if (destroyed || generation != documentGeneration || !accountBindingStillCurrent())
                throw new IOException("Carga cancelada por cambio de cuenta.");
            Uri requestUri = Uri.parse(url.toString());
            if (!PortalPolicy.isAllowedHttpUri(requestUri)) {
                throw new IOException("El portal redirigio a un enlace no permitido.");
            }
            connection = (HttpURLConnection) url.openConnection();
            // The connection is published under the lock after rechecking cancellation, so a
            // cancel that ran just before cannot leave an open connection nobody will disconnect.
            synchronized (connectionLock) {
                if (destroyed || generation != documentGeneration) {
                    throw new IOException("Carga cancelada.");
                }
                activeConnection = connection;
            }
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setRequestProperty("Accept",
                    "application/pdf,image/*,text/plain,*/*;q=0.8");
            // A launch user agent is cleaned of line breaks and canonicalized. Without one,
            // CourtBrowserContext supplies the default.
            String userAgent = safeHeader(extra(EXTRA_USER_AGENT));
            if (userAgent.isEmpty()) userAgent = CourtBrowserContext.userAgent(this);
            else userAgent = CourtBrowserContext.canonicalUserAgent(userAgent);
            if (!userAgent.isEmpty())
                connection.setRequestProperty("User-Agent", userAgent);
            // The session's case URL is preferred as referer whenever PortalPolicy allows it.
            // Otherwise the entry's own referer is used, and a referer is sent only if it is
            // allowed.
            String referer = movementSession == null
                    || !PortalPolicy.isAllowedHttpUri(Uri.parse(movementSession.caseUrl))
                    ? entry.referer
                    : movementSession.caseUrl;
            if (PortalPolicy.isAllowedHttpUri(Uri.parse(referer))) {
                connection.setRequestProperty("Referer", safeHeader(referer));
            }
            // Cookies come from the WebView CookieManager for this hop's URL, so the download
            // shares the browser's portal session.
            String cookies = safeHeader(CookieManager.getInstance().getCookie(url.toString()));
            if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
            String source = PortalPolicy.sourceForUri(requestUri);
            // For URIs that PortalPolicy.isEjeApiUri accepts, the authorization header must come
            // from EjeAuthStore for this owner and epoch. When none is stored, the method fails as
            // authentication-required before sending anything.
            boolean requiresEjeAuth = PortalPolicy.isEjeApiUri(requestUri);
            String authorization = requiresEjeAuth
                    ? EjeAuthStore.authorizationHeader(
                    getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate)
                    : "";
            if (requiresEjeAuth && authorization.isEmpty()) {
                connection.disconnect();
                clearActiveConnection(connection);
                throw new AuthenticationRequiredException("",
                        "La sesion de EJE vencio.");
            }
            if (!authorization.isEmpty()) {
                connection.setRequestProperty("Authorization", authorization);
            }

            // getResponseCode sends the request and blocks until headers arrive.
            int code = connection.getResponseCode();
            // Set-Cookie headers are stored only while the account binding still holds. Storing is
            // also refused after destroy or revocation, which aborts the load.
            if (destroyed || generation != documentGeneration
                    || !accountBindingStillCurrent()
                    || !rememberResponseCookies(url.toString(), connection.getHeaderFields())) {
                connection.disconnect();
                clearActiveConnection(connection);
                throw new IOException("Carga cancelada por cambio de cuenta.");
            }
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                clearActiveConnection(connection);
                if (location == null || location.trim().isEmpty()) {
                    throw new IOException("El portal devolvio una redireccion incompleta.");
                }
                url = new URL(url, location);
                continue;
            }

            // A 401 or 403 tells EjeAuthStore to clear the header that was just sent for this
            // binding, so the next attempt does not reuse it.
            if (code == 401 || code == 403) {
                if (!authorization.isEmpty()) {
                    EjeAuthStore.clearAuthorizationForBinding(
                            accountOwnerAtCreate, accountEpochAtCreate, authorization);
                }
                connection.disconnect();
                clearActiveConnection(connection);
                throw new AuthenticationRequiredException(source,
                        "La sesion judicial vencio.");
            }

            if (code < 200 || code >= 300) {
                connection.disconnect();
                clearActiveConnection(connection);
                throw new IOException("El portal respondio HTTP " + code + ".");
            }
            // getContentLengthLong is -1 when the length is unknown, which passes here. The
            // running total in the copy loop still enforces the cap.
            if (connection.getContentLengthLong() > MAX_DOWNLOAD_BYTES) {
                connection.disconnect();
                clearActiveConnection(connection);
                throw new IOException("El documento supera el limite de 100 MB.");
            }
            // Server headers override the entry's MIME type and disposition, which matters for
            // movement entries that leave them empty.
            if (connection.getContentType() != null) mime = connection.getContentType();
            if (connection.getHeaderField("Content-Disposition") != null) {
                disposition = connection.getHeaderField("Content-Disposition");
            }

            File folder = new File(getCacheDir(), "pelbefen-documents");
            if (!folder.exists()) folder.mkdirs();
            String guessed = URLUtil.guessFileName(url.toString(), disposition, mime);
            String extension = guessed.toLowerCase(Locale.ROOT).endsWith(".pdf") ? ".pdf" : ".bin";
            // The cache name is the SHA-256 of the final URL plus .pdf or .bin, so opening the
            // same URL again overwrites the same file.
            File file = new File(folder, sha256(url.toString()) + extension);
            // The body is written to a sibling .tmp file and renamed afterwards, so the final name
            // only ever holds a complete body.
            File temporary = new File(folder, file.getName() + ".tmp");
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int read;
                // The binding and generation are rechecked for every 16 KiB chunk, so a cancel or
                // account change stops a large transfer mid-stream.
                while ((read = input.read(buffer)) >= 0) {
                    if (destroyed || generation != documentGeneration
                            || !accountBindingStillCurrent()) {
                        throw new IOException("Carga cancelada por cambio de cuenta.");
                    }
                    total += read;
                    if (total > MAX_DOWNLOAD_BYTES) {
                        throw new IOException("El documento supera el limite de 100 MB.");
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
                // Syncing to disk before the rename keeps a crash from leaving a truncated file
                // under the final name.
                output.getFD().sync();
            } finally {
                connection.disconnect();
                clearActiveConnection(connection);
            }
            // Work cancelled after the copy deletes its temporary file instead of publishing it.
            if (destroyed || generation != documentGeneration
                    || !accountBindingStillCurrent()) {
                temporary.delete();
                throw new IOException("Carga cancelada por cambio de cuenta.");
            }
            // The existing target is deleted first because File.renameTo may fail when the
            // destination already exists.
            if (file.exists()) file.delete();
            if (!temporary.renameTo(file)) {
                throw new IOException("No pude guardar temporalmente el documento.");
            }
            // The check runs only after the rename, so a login page disguised as a 200 response is
            // removed from the cache and its authorization is cleared.
            if (looksLikeAuthenticationFailure(file, mime, source)) {
                file.delete();
                if (!authorization.isEmpty()) {
                    EjeAuthStore.clearAuthorizationForBinding(
                            accountOwnerAtCreate, accountEpochAtCreate, authorization);
                }
                throw new AuthenticationRequiredException(source,
                        "El portal solicito volver a iniciar sesion.");
            }
            return new DownloadedDocument(file, mime == null ? "" : mime, guessed,
                    url.toString());
        }
        // Reached only after too many redirects. By then the last connection has already been
        // disconnected inside the loop.
        if (connection != null) connection.disconnect();
        clearActiveConnection(connection);
        throw new IOException("El portal redirigio demasiadas veces.");
    }

    /**
     * A connection is cleared only if it is still the active one, so a finishing older request
     * cannot unregister a newer one.
     */
    private void clearActiveConnection(HttpURLConnection connection) {
        synchronized (connectionLock) {
            if (activeConnection == connection) activeConnection = null;
        }
    }

    /**
     * Runs on the UI thread and rechecks the generation because a newer load may have started
     * after the worker posted this. The first bytes choose the viewer: openPdf when the prefix
     * check matches, the image view for image MIME types or recognized image headers, and the text
     * preview for anything else. Any failure becomes an on-screen error.
     */
    private void displayDocument(DownloadedDocument downloaded, int generation) {
        if (destroyed || generation != documentGeneration) return;
        progress.setVisibility(View.GONE);
        status.setTextColor(Color.rgb(55, 76, 64));
        try {
            byte[] head = readHead(downloaded.file, 12);
            if (startsWith(head, "".getBytes(StandardCharsets.US_ASCII))) {
                openPdf(downloaded, generation);
            } else if (downloaded.mime.toLowerCase(Locale.ROOT).startsWith("image/")
                    || isImage(head)) {
                showImage(downloaded);
            } else {
                showSafePreview(downloaded);
            }
        } catch (Exception error) {
            showError(error.getMessage() == null
                    ? "No pude mostrar el documento."
                    : error.getMessage());
        }
    }

    /**
     * The descriptor and renderer are opened here, on the UI thread, and read later by the worker.
     * A zero-page document throws, and displayDocument turns that into an error message. Page
     * sizes are measured on the worker because opening every page can be slow.
     */
    private void openPdf(DownloadedDocument downloaded, int generation) throws IOException {
        if (destroyed || generation != documentGeneration) return;
        descriptor = ParcelFileDescriptor.open(downloaded.file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(descriptor);
        if (renderer.getPageCount() == 0) {
            throw new IOException("El PDF no contiene paginas.");
        }
        documentStatus = downloaded.filename + "" + renderer.getPageCount()
                + " pagina" + (renderer.getPageCount() == 1 ? "" : "");
        status.setText("Preparando " + documentStatus + "...");
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        pageImage.setVisibility(View.GONE);
        pdfGeneration = generation;

        int pageCount = renderer.getPageCount();
        executor.execute(() -> preparePdfPages(downloaded, pageCount, generation));
    }

    /**
     * Measures every page on the worker and clamps zero sizes to 1. renderer is reread for each
     * page, so a close from a newer load stops the loop early. Results from a stale generation are
     * never posted.
     */
    private void preparePdfPages(DownloadedDocument downloaded, int pageCount, int generation) {
        int[] widths = new int[pageCount];
        int[] heights = new int[pageCount];
        try {
            for (int index = 0; index < pageCount; index++) {
                PdfRenderer currentRenderer = renderer;
                if (destroyed || generation != documentGeneration || currentRenderer == null) return;
                try (PdfRenderer.Page page = currentRenderer.openPage(index)) {
                    widths[index] = Math.max(1, page.getWidth());
                    heights[index] = Math.max(1, page.getHeight());
                }
            }
            if (destroyed || generation != documentGeneration) return;
            runOnUiThread(() -> buildPdfPageList(downloaded, widths, heights, generation));
        } catch (Exception error) {
            if (!destroyed && generation == documentGeneration) {
                runOnUiThread(() -> showError("No pude preparar las paginas del PDF."));
            }
        }
    }

    /**
     * The base page width is the horizontal scroller's width minus documentPages' side padding.
     * Before layout it falls back to the screen width minus 16dp, which matches the two 8dp
     * paddings. With a 1080px scroller and 21px on each side, pages are 1038px wide at zoom 1.
     * PdfPageGeometry rejects sizes it cannot hold with IllegalArgumentException.
     */
    private void buildPdfPageList(DownloadedDocument downloaded, int[] widths, int[] heights,
                                  int generation) {
        if (destroyed || generation != documentGeneration) return;
        clearPdfPages();
        int padded = documentHorizontalScroll.getWidth()
                - documentPages.getPaddingLeft() - documentPages.getPaddingRight();
        int display = padded > 0
                ? padded : getResources().getDisplayMetrics().widthPixels - dp(16);
        pdfBasePageWidth = Math.max(1, display);
        pdfZoom = 1f;
        try {
            pdfGeometry = new PdfPageGeometry(pdfBasePageWidth, widths, heights, dp(8));
        } catch (IllegalArgumentException error) {
            showError("El PDF tiene dimensiones demasiado grandes para el visor.");
            return;
        }
        pdfPageViewport = new PdfPageViewport(this, pdfGeometry);
        documentPages.addView(pdfPageViewport,
                new LinearLayout.LayoutParams(-1, -2));
        applyPdfPageGeometry();
        progress.setVisibility(View.GONE);
        documentStatus = downloaded.filename + "" + widths.length
                + " pagina" + (widths.length == 1 ? "" : "");
        status.setText(documentStatus + " \u00b7 desplazate o pellizca para ampliar");
        documentScroll.scrollTo(0, 0);
        // Posted, so the first visibility pass sees the laid-out viewport instead of zero heights.
        documentScroll.post(this::updateVisiblePdfPages);
    }

    /**
     * Coalesces scroll and zoom events into one visibility update per animation frame. The flag is
     * cleared right before the update runs.
     */
    private void scheduleVisiblePdfPages() {
        if (pdfPageViewport == null || pdfVisibilityUpdateScheduled || destroyed) return;
        pdfVisibilityUpdateScheduled = true;
        documentScroll.postOnAnimation(() -> {
            pdfVisibilityUpdateScheduled = false;
            updateVisiblePdfPages();
        });
    }

    /**
     * Converts the scroll position to content coordinates by subtracting the top padding, asks the
     * geometry for the first and last visible page at the current zoom, and keeps last at least
     * first. Bitmaps no longer wanted are removed under the lock but recycled only after
     * showPages, so the viewport drops them before they are freed. The indicator shows a 1-based
     * page number and changes only when the first visible page changes.
     */
    private void updateVisiblePdfPages() {
        if (destroyed || pdfGeneration != documentGeneration || pdfPageViewport == null) return;
        int visibleTop = documentScroll.getScrollY() - documentPages.getPaddingTop();
        int visibleBottom = visibleTop + Math.max(1, documentScroll.getHeight());
        float zoom = pdfPageViewport.zoom();
        int first = pdfGeometry.firstVisible(visibleTop, zoom);
        int last = Math.max(first, pdfGeometry.lastVisible(visibleBottom, zoom));
        Set<Integer> wanted = PdfPageRenderPolicy.wantedPages(
                pdfGeometry.pageCount(), first, last, MAX_RENDERED_PDF_PAGES);
        pdfPageViewport.setVisibleWindow(visibleTop, visibleBottom);
        List<Bitmap> recycled = new ArrayList<>();
        List<Integer> recycledPages = new ArrayList<>();
        synchronized (pdfPageLock) {
            desiredPdfPages.clear();
            desiredPdfPages.addAll(wanted);
            for (Map.Entry<Integer, Bitmap> entry : pdfPageBitmaps.entrySet()) {
                if (!wanted.contains(entry.getKey())) {
                    recycledPages.add(entry.getKey());
                    recycled.add(entry.getValue());
                }
            }
            for (Integer page : recycledPages) {
                pdfPageBitmaps.remove(page);
                pdfPageRenderWidths.remove(page);
            }
        }
        pdfPageViewport.showPages(wanted);
        for (Bitmap bitmap : recycled) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
        if (first != pdfLastVisiblePage) {
            pdfLastVisiblePage = first;
            status.setText(documentStatus + " \u00b7 pagina " + (first + 1)
                    + "" + pdfGeometry.pageCount());
        }
        startPdfRenderLoop();
    }

    /**
     * Starts a render chain only when none is running, no pinch is in progress and nextPage
     * reports work. Checking and marking under the lock keeps two chains from starting.
     */
    private void startPdfRenderLoop() {
        synchronized (pdfPageLock) {
            if (pdfRenderLoopRunning || destroyed || pdfScaling
                    || pdfPageViewport == null || pdfGeneration != documentGeneration) return;
            int pending = PdfPageRenderPolicy.nextPage(desiredPdfPages, pdfPageRenderWidths,
                    failedPdfPages, currentPdfRenderWidth(), false);
            if (pending < 0) return;
            pdfRenderLoopRunning = true;
        }
        executor.execute(this::drainPdfRenderQueue);
    }

    /**
     * Renders one page per pass. The page is picked under the lock, rendered outside it, and the
     * result is handed to the UI thread, where PdfPageRenderPolicy.acceptsRender decides whether
     * it is still wanted at the current generation, width and visibility. finishPdfRenderPass then
     * starts the next pass, so renders go one page at a time through the UI thread.
     */
    private void drainPdfRenderQueue() {
        int generation = pdfGeneration;
        int renderWidth = currentPdfRenderWidth();
        int page;
        synchronized (pdfPageLock) {
            page = destroyed || generation != documentGeneration ? -1
                    : PdfPageRenderPolicy.nextPage(desiredPdfPages, pdfPageRenderWidths,
                    failedPdfPages, renderWidth, pdfScaling);
            if (page < 0) {
                pdfRenderLoopRunning = false;
                return;
            }
        }
        final int pageIndex = page;
        Bitmap rendered;
        try {
            rendered = renderPdfPage(pageIndex, renderWidth);
        } catch (Exception | OutOfMemoryError error) {
            runOnUiThread(() -> {
                if (!destroyed && generation == documentGeneration
                        && renderWidth == currentPdfRenderWidth()) {
                    synchronized (pdfPageLock) { failedPdfPages.add(pageIndex); }
                    status.setText(documentStatus + " \u00b7 no pude ampliar la pagina "
                            + (pageIndex + 1));
                }
                finishPdfRenderPass();
            });
            return;
        }
        runOnUiThread(() -> {
            boolean accepted;
            Bitmap previous = null;
            synchronized (pdfPageLock) {
                int currentGeneration = documentGeneration;
                int currentWidth = currentPdfRenderWidth();
                boolean wanted = desiredPdfPages.contains(pageIndex);
                boolean visible = pdfPageViewport != null
                        && pdfPageViewport.containsPage(pageIndex);
                accepted = PdfPageRenderPolicy.acceptsRender(generation, currentGeneration,
                        renderWidth, currentWidth, wanted, visible, pdfScaling, destroyed);
                if (accepted) {
                    // put returns the page's previous bitmap, which is recycled only after the
                    // viewport has been given the new one.
                    previous = pdfPageBitmaps.put(pageIndex, rendered);
                    pdfPageRenderWidths.put(pageIndex, renderWidth);
                }
            }
            if (accepted) pdfPageViewport.showBitmap(pageIndex, rendered);
            else rendered.recycle();
            if (previous != null && !previous.isRecycled()) previous.recycle();
            finishPdfRenderPass();
        });
    }

    /**
     * Clears the running flag before trying again, so startPdfRenderLoop can chain another pass
     * when pages are still pending.
     */
    private void finishPdfRenderPass() {
        synchronized (pdfPageLock) { pdfRenderLoopRunning = false; }
        if (!destroyed) startPdfRenderLoop();
    }

    /**
     * Render target width for the current zoom, computed by PdfPageRenderPolicy from the base
     * width.
     */
    private int currentPdfRenderWidth() {
        int base = pdfBasePageWidth > 0
                ? pdfBasePageWidth
                : getResources().getDisplayMetrics().widthPixels - dp(16);
        return PdfPageRenderPolicy.targetWidth(base, pdfZoom);
    }

    /**
     * The scale fits the target width but never lets the bitmap exceed 3600px in height. A 612×792
     * page with target 2076 gets min(3.39, 4.55) = 3.39, which gives 2076×2686. A 612×7920 page
     * with target 1038 gets min(1.70, 0.45) = 0.45, which gives 278×3600. Allocation failure
     * becomes an IOException, and the bitmap is recycled if drawing throws.
     */
    private Bitmap renderPdfPage(int index, int targetWidth) throws IOException {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            float renderScale = Math.min(targetWidth / (float) Math.max(1, page.getWidth()),
                    3600f / Math.max(1, page.getHeight()));
            int bitmapWidth = Math.max(1, Math.round(page.getWidth() * renderScale));
            int bitmapHeight = Math.max(1, Math.round(page.getHeight() * renderScale));
            final Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                        Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError error) {
                throw new IOException("Memoria insuficiente para renderizar la pagina.", error);
            }
            try {
                // Pages are drawn onto a white background so transparent PDF areas show as paper.
                bitmap.eraseColor(Color.WHITE);
                Matrix matrix = new Matrix();
                matrix.setScale(renderScale, renderScale);
                page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } catch (Throwable error) {
                bitmap.recycle();
                throw error;
            }
        }
    }

    /**
     * Releases everything tied to the current PDF: pending zoom frames, flings, the viewport view,
     * the geometry and every cached bitmap. The page index marker is reset, so the next PDF writes
     * its first indicator.
     */
    private void clearPdfPages() {
        // Cancela también los trazos diferidos de un zoom anterior antes de
        // soltar sus páginas para que un callback diferido no actualice un visor
        // que pertenece a otro PDF.
        pdfZoomFrames.reset();
        pdfPendingZoomScroll = null;
        pdfScaling = false;
        pdfLastVisiblePage = -1;
        if (documentHorizontalScroll != null) {
            documentHorizontalScroll.removeCallbacks(pdfZoomGeometryFrame);
            documentHorizontalScroll.stopPdfFling();
        }
        if (pdfPageViewport != null) {
            pdfPageViewport.clearPages();
            documentPages.removeView(pdfPageViewport);
            pdfPageViewport = null;
        }
        pdfGeometry = null;
        synchronized (pdfPageLock) {
            desiredPdfPages.clear();
            failedPdfPages.clear();
            for (Bitmap bitmap : pdfPageBitmaps.values()) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
            pdfPageBitmaps.clear();
            pdfPageRenderWidths.clear();
        }
    }

    /**
     * Reads only the image bounds first, then doubles the sample size until the image fits within
     * 2400×4000. A 5000×9000 image decodes at sample 4, as 1250×2250. A decode that returns null
     * is reported as an invalid image.
     */
    private void showImage(DownloadedDocument downloaded) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(downloaded.file.getAbsolutePath(), bounds);
        int sample = 1;
        while (bounds.outWidth / sample > 2400 || bounds.outHeight / sample > 4000) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        pageBitmap = BitmapFactory.decodeFile(downloaded.file.getAbsolutePath(), options);
        if (pageBitmap == null) throw new IOException("La imagen descargada no es valida.");
        status.setText(downloaded.filename + " - guardado temporalmente dentro de PelbeFen");
        pageImage.setImageBitmap(pageBitmap);
    }

    /**
     * Shows at most the first 180,000 bytes decoded as UTF-8, in a text view added next to the
     * hidden pageImage. An empty result shows a fixed message instead.
     */
    private void showSafePreview(DownloadedDocument downloaded) throws IOException {
        byte[] bytes = readLimit(downloaded.file, 180000);
        String text = new String(bytes, StandardCharsets.UTF_8);
        text = text.replaceAll("", " ").replaceAll("", " ").trim();
        pageImage.setVisibility(View.GONE);
        status.setText(downloaded.filename
                + " - archivo guardado temporalmente dentro de PelbeFen. "
                + "Este formato no tiene visor nativo.");
        safePreview = new TextView(this);
        safePreview.setText(text.isEmpty()
                ? "El archivo se descargo correctamente, pero no contiene una vista previa compatible."
                : text);
        safePreview.setTextColor(Color.rgb(42, 56, 48));
        safePreview.setTextSize(13f);
        safePreview.setPadding(dp(18), dp(18), dp(18), dp(18));
        ((ViewGroup) pageImage.getParent()).addView(safePreview);
    }

    /**
     * Clears any PDF and hides the page image, so only the red status message remains.
     */
    private void showError(String message) {
        progress.setVisibility(View.GONE);
        clearPdfPages();
        pageImage.setVisibility(View.GONE);
        status.setText(message);
        status.setTextColor(Color.rgb(151, 43, 43));
    }

    /**
     * With no header map there is nothing to store, and only the binding is checked. Otherwise the
     * store runs inside AutoScanManager.runIfSessionBindingCurrent, so cookies never land in the
     * store after an account change. The null header key is skipped because HttpURLConnection uses
     * it for the status line. flush writes the cookies to persistent storage.
     */
    private boolean rememberResponseCookies(String url, Map<String, List<String>> headers) {
        if (headers == null) return accountBindingStillCurrent();
        return AutoScanManager.runIfSessionBindingCurrent(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate, false, () -> {
                    if (destroyed || accountRevoked) return false;
                    CookieManager manager = CookieManager.getInstance();
                    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                        if (entry.getKey() == null
                                || !entry.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                        for (String cookie : entry.getValue()) {
                            manager.setCookie(url, cookie);
                        }
                    }
                    manager.flush();
                    return true;
                });
    }

    /**
     * Strips CR and LF so a value cannot add extra header lines, and maps null to empty.
     */
    private String safeHeader(String value) {
        if (value == null) return "";
        return value.replace("\r", "").replace("\n", "").trim();
    }

    /**
     * A single read may return fewer bytes than asked for. The result is trimmed to what was read,
     * and an empty file yields an empty array.
     */
    private byte[] readHead(File file, int limit) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[limit];
            int read = input.read(buffer);
            if (read < 0) return new byte[0];
            if (read == buffer.length) return buffer;
            byte[] trimmed = new byte[read];
            System.arraycopy(buffer, 0, trimmed, 0, read);
            return trimmed;
        }
    }

    /**
     * Keeps reading until the limit or end of file, because one read may return only part of the
     * data.
     */
    private byte[] readLimit(File file, int limit) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (output.size() < limit) {
                int wanted = Math.min(buffer.length, limit - output.size());
                int read = input.read(buffer, 0, wanted);
                if (read < 0) break;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int index = 0; index < prefix.length; index++) {
            if (data[index] != prefix[index]) return false;
        }
        return true;
    }

    private boolean isImage(byte[] data) {
        return startsWith(data, new byte[] {})
                || startsWith(data, new byte[] {})
                || startsWith(data, "GIF8".getBytes(StandardCharsets.US_ASCII));
    }

    private String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : digest) result.append(String.format(Locale.ROOT, "", item & 0xff));
        return result.toString();
    }

    /**
     * Maps a missing string extra to an empty string, which callers treat as not supplied.
     */
    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * Converts density-independent units to whole pixels with rounding. At density 2.625, 8dp
     * becomes 21px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Carries the portal source, normalized to trimmed lowercase, that
     * returnAuthenticationRequired sends back to the caller.
     */
    private static final class AuthenticationRequiredException extends IOException {
        final String source;

        AuthenticationRequiredException(String source, String message) {
            super(message);
            this.source = source == null
                    ? ""
                    : source.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Result of a completed download. filename is the guessed name used in status text, and
     * finalUrl is the URL after redirects.
     */
    private static final class DownloadedDocument {
        final File file;

        final String mime;
        final String filename;
        final String finalUrl;

        DownloadedDocument(File file, String mime, String filename, String finalUrl) {
            this.file = file;
            this.mime = mime;
            this.filename = filename;
            this.finalUrl = finalUrl;
        }
    }

    /**
     * The account may have changed while the viewer was in the background, so the binding is
     * rechecked on every start and resume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!accountBindingStillCurrent()) revokeForAccountChange();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!accountBindingStillCurrent()) revokeForAccountChange();
    }

    @Override
    protected void onPause() {
        // Detiene el desplazamiento inercial; las coordenadas fraccionales se limpian también.
        if (documentHorizontalScroll != null) documentHorizontalScroll.stopPdfFling();
        // The fling is stopped before the framework pause so no scroll animation continues while
        // the viewer is hidden.
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to PortalBrowserPlugin, which handles requests raised from the
        // movement panel.
        PortalBrowserPlugin.handleMovementPanelActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PortalBrowserPlugin.forwardExportNotificationPermissionResult(
                this, requestCode, permissions, grantResults);
    }

    /**
     * Flags and the generation bump come first so background steps stop at their next check. The
     * renderer close is queued on the executor so it runs after any render already queued, and
     * shutdown still lets queued tasks finish while rejecting new ones.
     */
    @Override
    protected void onDestroy() {
        PortalBrowserPlugin.cancelMovementPanelDeliveries(this);
        destroyed = true;
        documentGeneration++;
        ACTIVE_INSTANCES.remove(activityRegistryId);
        if (movementSheetController != null) movementSheetController.cancel();
        cancelActiveConnection();
        if (documentHorizontalScroll != null) {
            documentHorizontalScroll.removeCallbacks(pdfZoomGeometryFrame);
            documentHorizontalScroll.stopPdfFling();
        }
        if (documentScroll != null) {
            documentScroll.removeCallbacks(this::updateVisiblePdfPages);
        }
        if (pdfPageViewport != null) pdfPageViewport.clearPages();
        synchronized (pdfPageLock) {
            desiredPdfPages.clear();
            for (Bitmap bitmap : pdfPageBitmaps.values()) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
            pdfPageBitmaps.clear();
            pdfPageRenderWidths.clear();
        }
        if (pageBitmap != null && !pageBitmap.isRecycled()) pageBitmap.recycle();
        executor.execute(this::closeDocumentResources);
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Horizontal scroller that also owns panning, flinging and zoom gestures for an enlarged PDF.
     * PdfGestureStreamState decides, per touch stream, when it should take events from the inner
     * ScrollView. One OverScroller drives both axes, horizontal on this view and vertical on
     * documentScroll.
     */
    private final class PdfGestureHorizontalScrollView extends HorizontalScrollView {
        private final OverScroller panScroller = new OverScroller(InternalDocumentActivity.this);
        private final PdfGestureStreamState gestureStream = new PdfGestureStreamState();
        private float fractionalPanX;
        private float fractionalPanY;

        PdfGestureHorizontalScrollView() { super(InternalDocumentActivity.this); }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // A new touch stops any running fling and its sub-pixel remainders.
            if (action == MotionEvent.ACTION_DOWN) stopPdfFling();
            boolean pdfGestureReady = gestureStream.beginEvent(
                    action == MotionEvent.ACTION_DOWN,
                    action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL,
                    event.getPointerCount(),
                    pdfScaleDetector != null && pdfScaleDetector.isInProgress(),
                    pdfPageViewport != null && pdfZoom > 1.005f);
            // The detectors observe each event before child dispatch, so pinch and double tap work
            // even when the inner ScrollView consumes the event.
            boolean gestureAccepted = observePdfGesture(event);
            // Undoes a child's disallow-intercept request, so onInterceptTouchEvent can still take
            // over a zoomed pan.
            if (pdfGestureReady) requestDisallowInterceptTouchEvent(false);
            try {
                return super.dispatchTouchEvent(event) || gestureAccepted
                        || pdfGestureReady;
            } finally {
                // finishEvent runs in finally, so the stream state advances even if dispatch
                // throws.
                gestureStream.finishEvent();
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Taking the stream here sends the rest of the gesture to this view instead of the
            // inner ScrollView.
            if (gestureStream.shouldIntercept()) return true;
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (gestureStream.shouldIntercept()) return true;
            return super.onTouchEvent(event);
        }

        boolean ownsPdfGesture() { return gestureStream.shouldIntercept(); }

        boolean canPanPdf(int pointerCount) {
            return gestureStream.shouldPan(pointerCount, pdfScaling);
        }

        /**
         * Also resets the fractional remainders, so a later pan does not start with an old partial
         * pixel.
         */
        void stopPdfFling() {
            panScroller.abortAnimation();
            fractionalPanX = 0f;
            fractionalPanY = 0f;
        }

        /**
         * Accumulates sub-pixel distances and scrolls by whole pixels. After two 0.4px moves the
         * second scrolls 1px and keeps -0.2px for next time.
         */
        void panPdfBy(float distanceX, float distanceY) {
            fractionalPanX += distanceX;
            fractionalPanY += distanceY;
            int deltaX = Math.round(fractionalPanX);
            int deltaY = Math.round(fractionalPanY);
            fractionalPanX -= deltaX;
            fractionalPanY -= deltaY;
            scrollBy(deltaX, 0);
            documentScroll.scrollBy(0, deltaY);
        }

        /**
         * The fling is bounded by how far each axis can move: content width minus this viewport,
         * and page height minus the vertical viewport.
         */
        void flingPdf(int velocityX, int velocityY) {
            int maxX = Math.max(0, documentScroll.getWidth() - getWidth());
            int maxY = Math.max(0, documentPages.getHeight() - documentScroll.getHeight());
            panScroller.fling(getScrollX(), documentScroll.getScrollY(), velocityX, velocityY,
                    0, maxX, 0, maxY);
            postInvalidateOnAnimation();
        }

        /**
         * While the scroller runs, both axes follow it and another frame is requested. Only when
         * it stops does the normal horizontal scroll animation take over.
         */
        @Override
        public void computeScroll() {
            if (panScroller.computeScrollOffset()) {
                scrollTo(panScroller.getCurrX(), 0);
                documentScroll.scrollTo(0, panScroller.getCurrY());
                postInvalidateOnAnimation();
                return;
            }
            super.computeScroll();
        }

    }

}
