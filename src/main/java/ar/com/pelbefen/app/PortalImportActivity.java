/*
 * Runs one court-catalog import job on a screen with a status bar and, for the eje portal, a text
 * notice, or for other portals a WebView that ignores touches. For eje, a background thread pages
 * a JSON API with OkHttp. For the other portals, a WebView loads the catalog and a 600 ms poll
 * injects the bundled script, whose results go to pjnPage or scbaPage. On pjn, each row is checked
 * by opening its detail in a second WebView stacked over the catalog, comparing the case number,
 * then returning to the same catalog page before moving to the next row. Accepted pages go into
 * job.catalog, end or job.finish reports the outcome, and closeReader tears everything down.
 */
package ar.com.pelbefen.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PortalImportActivity extends AppCompatActivity {
    /**
     * All WebView calls, status updates and delayed polls run on this main-thread handler;
     * background paths post to it rather than touching views directly.
     */
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that main.removeCallbacks(pulse) can stop the poll loop in
     * finishPjnCatalog.
     */
    private final Runnable pulse=this::poll;
    /**
     * web is whichever WebView is active, the catalog or the detail window; it is volatile because
     * shouldInterceptRequest reads it off the main thread. request holds the in-flight OkHttp call
     * so closeReader can cancel it from the main thread.
     */
    private PortalImportPlugin.Job job; private volatile WebView web; private volatile Call request; private TextView status;
    /**
     * catalogWeb stays alive and hidden while detailWeb shows a row's detail, so the catalog page
     * can be shown again without reloading. browserHost stacks the two views.
     */
    private WebView catalogWeb; private volatile WebView detailWeb; private FrameLayout browserHost; private PortalImportPjnLegacyProof legacyProof;
    /**
     * started anchors the 300000 ms job limit in check, waitingSince the 40000 ms pjn page timeout
     * in poll, and notBefore a delay before the next poll evaluation. documentGeneration is the
     * value from document.started() for the current load; evaluate drops callbacks carrying an
     * older value. retainedCatalogUrl and detailInitialGet record the catalog page and row link in
     * force when a detail window was requested.
     */
    private long started,waitingSince,notBefore,documentGeneration; private boolean evaluating,returning,openingDetailWindow; private volatile boolean closed,detailPending,detailRequestStarted; private volatile String retainedCatalogUrl=""; private volatile String detailInitialGet="";
    /**
     * pendingPage is the catalog page whose rows are being resolved, and resolveIndex is the next
     * row in it. pendingAccepted records whether that page is already in job.catalog, so end does
     * not add it twice. sourceRows counts the rows read from the current list and is checked
     * against the page's total.
     */
    private String script="",source="",lastPage="",candidate=""; private JSONObject pendingPage; private boolean pendingAccepted,nextSource; private int resolveIndex,sourceRows; private JSONObject resolvingRow;
    /**
     * Tracks page loads: started() issues the generation number, and finished, ready and accepts
     * gate when scripts may run and when their results count.
     */
    private final PortalImportDocument document=new PortalImportDocument();
    private final PortalImportPolicy.PjnSession pjnSession=new PortalImportPolicy.PjnSession();
    /**
     * A non-null saved state means the activity was recreated, so it finishes at once instead of
     * resuming the import.
     */
    @Override protected void onCreate(Bundle state){super.onCreate(state);
        job=PortalImportPlugin.take(getIntent().getStringExtra("requestId"));
        if(job==null||state!=null){finish();return;}
        // Giving the job a close hook lets the job tear down this reader when it finishes or is
        // cancelled elsewhere.
        waitingSince=started=SystemClock.elapsedRealtime();job.closeActivity=this::closeReader;
        buildContent();
        // Back press cancels the import instead of stepping back through WebView history.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){@Override public void handleOnBackPressed(){job.finish("cancelled","user-cancelled");}});
        // The injected script is capped at 100000 bytes by readBounded; a missing or oversized
        // asset ends the job with reader-unavailable.
        try(InputStream script=getAssets().open("pelbefen_portal_import.js")){this.script=new String(readBounded(script,100000),StandardCharsets.UTF_8);}
        catch(Exception e){end("reader-unavailable");return;}
        // eje has no WebView, so collectEje runs on a single-thread executor, which shuts down
        // once that one task ends.
        if("eje".equals(job.portal)){ExecutorService pool=Executors.newSingleThreadExecutor();pool.execute(()->{try{collectEje();}finally{pool.shutdown();}});}
        else{configureWeb();source="relacionados".equals(job.listMode)?"relacionados":"favoritos";nextSource="pjn".equals(job.portal)&&"ambos".equals(job.listMode);web.loadUrl(PortalImportPolicy.initialUrl(job.portal,source));}
        // The first poll runs after 600 ms; poll then reschedules itself every 600 ms until it
        // stops or the handler is cleared.
        main.postDelayed(pulse,600);
    }
    private void buildContent(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.WHITE);
        // Pads the root by the system bar insets so the status bar and Cancel button are not drawn
        // under them.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,insets)->{Insets bars=insets.getInsets(WindowInsetsCompat.Type.systemBars());v.setPadding(bars.left,bars.top,bars.right,bars.bottom);return insets;});
        LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(12,8,12,8);
        status=new TextView(this);status.setText("Leyendo catálogo judicial…");status.setTextColor(Color.rgb(21,61,47));bar.addView(status,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button cancel=new Button(this);cancel.setText("Cancelar");cancel.setOnClickListener(v->job.finish("cancelled","user-cancelled"));bar.addView(cancel);root.addView(bar);
        root.addView(new android.widget.ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,4));
        // A FrameLayout holds the WebView so openPjnDetail can stack a detail WebView over the
        // catalog in the same area.
        if(!"eje".equals(job.portal)){browserHost=new FrameLayout(this);web=catalogWeb=new WebView(this);browserHost.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));root.addView(browserHost,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));}
        else{TextView info=new TextView(this);info.setPadding(24,24,24,24);info.setText("Consultando Mis Causas de EJE. No se descargan movimientos ni se guarda información hasta que confirmes la selección.");root.addView(info);}
        setContentView(root);
    }
    private void configureWeb(){configureWeb(web);}
    /**
     * Used for both the catalog and detail views; file and content access are off, and the user
     * agent comes from CourtBrowserContext.
     */
    private void configureWeb(WebView currentWeb){WebSettings settings=currentWeb.getSettings();settings.setJavaScriptEnabled(true);settings.setDomStorageEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);settings.setUserAgentString(CourtBrowserContext.userAgent(this));
        // The PJN catalog opens each detail in a popup window; the popup itself is the detail reader
        boolean opensDetail=currentWeb==catalogWeb&&"pjn".equals(job.portal);
        boolean detailReader=currentWeb!=catalogWeb&&"pjn".equals(job.portal);
        // Only the pjn catalog may open windows, so onCreateWindow can fire only from the catalog
        // view.
        settings.setSupportMultipleWindows(opensDetail);settings.setJavaScriptCanOpenWindowsAutomatically(opensDetail);
        // Consuming every touch keeps the user from changing pages while the script drives them.
        currentWeb.setOnTouchListener((v,event)->true);
        // A popup is accepted only when canOpenPjnDetail holds and the message carries a
        // WebViewTransport; the new detail WebView is handed to the transport and the message
        // sent, while returning false rejects the window.
        currentWeb.setWebChromeClient(new WebChromeClient(){@Override public boolean onCreateWindow(WebView parent,boolean dialog,boolean user,Message result){
            if(!canOpenPjnDetail(parent)||result==null||!(result.obj instanceof WebView.WebViewTransport))return false;
            WebView created=openPjnDetail(parent);
            if(created==null)return false;
            ((WebView.WebViewTransport)result.obj).setWebView(created);result.sendToTarget();return true;
        }});
        currentWeb.setWebViewClient(new WebViewClient(){
            // This callback runs off the main thread, which is why the fields it reads are
            // volatile and its reactions are posted to main.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                // Only detail windows filter requests; the catalog relies on
                // shouldOverrideUrlLoading and onPageStarted.
                if(!detailReader)return null;
                // An empty response blocks the request
                if(closed||job.finished||!job.current()||view!=detailWeb)return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
                // Subresources of an allowed page load normally; only main-frame navigations are
                // screened.
                if(!request.isForMainFrame())return null;
                if(allowPjnDetailRequest(view,request.getMethod(),request.getUrl().toString()))return null;
                String url=request.getUrl().toString();
                main.post(()->{
                    // State is checked again on the main thread because it may have changed since
                    // the request; nothing happens unless the blocked URL is still the detail's
                    // current URL.
                    if(!check()||view!=detailWeb||!url.equals(view.getUrl()))return;
                    // A blocked URL is first tried as a secure catalog or session return;
                    // otherwise a session transition means login is required and anything else is
                    // unrecognized.
                    if(upgradePjnCatalogReturn(url))return;
                    if(PortalImportPolicy.pjnSessionTransition(url))job.finish("login-required","session-required");
                    else end("reader-navigation-unrecognized");
                });
                return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
            }
            // Returning true cancels the load. Navigations from any view other than the active one
            // are cancelled, and navigate decides for the active one.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){
                if(!request.isForMainFrame())return false;
                if(view!=web)return true;
                return navigate(request.getUrl().toString());
            }
            // The older String overload applies the same rule for WebView versions that still call
            // it.
            @Override public boolean shouldOverrideUrlLoading(WebView view,String url){if(view!=web)return true;return navigate(url);}
            @Override public void onPageStarted(WebView view,String url,Bitmap icon){
                // currentCallback filters callbacks that do not belong to the view's current load.
                if(view==null||!PortalImportDocument.currentCallback(view==web,url,view.getUrl()))return;
                // A detail popup starts on about:blank before its first real request; that start
                // is not treated as a new document.
                if(view==detailWeb&&"about:blank".equals(url)&&!detailRequestStarted)return;
                // Each real start bumps documentGeneration and clears evaluating, so results from
                // the previous page are dropped. While a detail is pending, a permanent reference
                // URL is stored as candidate and allowed to load. A disallowed URL stops the load:
                // on pjn a non-session URL ends as unrecognized, while any other case, including
                // every disallowed scba URL, finishes as login-required.
                documentGeneration=document.started();if(!check()){view.stopLoading();return;}evaluating=false;if(upgradePjnCatalogReturn(url))return;if(detailPending&&permanent(url)){candidate=url;return;}if(!allowed(url)){view.stopLoading();if("pjn".equals(job.portal)&&!PortalImportPolicy.pjnSessionTransition(url))end("reader-navigation-unrecognized");else job.finish("login-required","session-required");}
            }
            @Override public void onPageFinished(WebView view,String url){
                // A result is acted on only once document.finished confirms the load of the active
                // view at an allowed URL.
                if(!check()||view!=web||!allowed(url)||!document.finished(url,view.getUrl()))return;
                // Detail pages are read when their load finishes, whereas catalog pages are read
                // by poll.
                if(detailPending&&!PortalImportPolicy.allowedPage(job.portal,url)){detail();return;}
            }
            // A 401 or 403 on the active view's current main-frame URL means the session is gone.
            @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){if(view!=web||!check()||!request.isForMainFrame()||!request.getUrl().toString().equals(view.getUrl()))return;if(response.getStatusCode()==401||response.getStatusCode()==403)job.finish("login-required","session-required");}
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(view!=web||!check()||!request.isForMainFrame()||!request.getUrl().toString().equals(view.getUrl()))return;end("reader-navigation-failed");}
            // Returning true reports the crash as handled so the app survives; the job ends with
            // reader-interrupted.
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){end("reader-interrupted");return true;}
        });
    }

    /**
     * Allows exactly one detail popup per requested row. The catalog must be active, no detail may
     * be open, a window must have been requested, the row number must parse, and the catalog must
     * still be at the retained, ready and allowed URL.
     */
    private boolean canOpenPjnDetail(WebView parent){
        return check()&&"pjn".equals(job.portal)&&parent!=null&&parent==web&&parent==catalogWeb&&
            detailWeb==null&&openingDetailWindow&&detailPending&&resolvingRow!=null&&
            PortalImportPjnReference.parse(resolvingRow.optString("number"))!=null&&
            retainedCatalogUrl.equals(parent.getUrl())&&document.ready(parent.getUrl())&&
            PortalImportPolicy.allowedPage("pjn",retainedCatalogUrl);
    }

    /**
     * Rechecks the conditions because resolveNext calls this directly, not only from
     * onCreateWindow. Clearing openingDetailWindow stops a second popup for the same row, and
     * switching web to the detail makes later evaluations run there.
     */
    private WebView openPjnDetail(WebView parent){
        if(!canOpenPjnDetail(parent))return null;
        openingDetailWindow=false;
        detailRequestStarted=false;
        WebView detail=new WebView(this);
        detailWeb=detail;
        configureWeb(detail);
        browserHost.addView(detail,new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        catalogWeb.setVisibility(android.view.View.GONE);
        web=detail;
        documentGeneration=document.started();
        evaluating=false;
        return detail;
    }

    /**
     * Synchronized because WebView may call this from background threads; detailRequestStarted is
     * read and set under the same lock.
     */
    private synchronized boolean allowPjnDetailRequest(WebView view,String method,String url){
        if(closed||job==null||job.finished||!job.current()||view!=detailWeb||view!=web||!detailPending)return false;
        // After the first request, the detail window may only follow GETs to URLs that allowed
        // accepts.
        if(detailRequestStarted)return "GET".equals(method)&&allowed(url);
        // Only the first request of the detail window may be the row link or the catalog form submit
        boolean initialDocument="GET".equals(method)&&!detailInitialGet.isEmpty()&&
            detailInitialGet.equals(url);
        // When the row had no permanent link, the first request must be the catalog form's POST
        // back to the retained catalog URL or the list's initial URL.
        boolean legacySubmit="POST".equals(method)&&detailInitialGet.isEmpty()&&
            (retainedCatalogUrl.equals(url)||PortalImportPolicy.initialUrl("pjn",source).equals(url));
        if(!initialDocument&&!legacySubmit)return false;
        detailRequestStarted=true;
        return true;
    }

    /**
     * Returns from a detail window to the hidden catalog. This fails with
     * catalog-return-unavailable if the catalog has moved from the retained URL.
     */
    private void restorePjnCatalog(){
        if(!check()||detailWeb==null||web!=detailWeb||catalogWeb==null||
            !retainedCatalogUrl.equals(catalogWeb.getUrl())){end("catalog-return-unavailable");return;}
        WebView detail=detailWeb;
        detailWeb=null;
        web=catalogWeb;
        destroyWeb(detail);
        catalogWeb.setVisibility(android.view.View.VISIBLE);
        // returning makes the next pjnPage read confirm that the catalog still shows the same page
        // before the next row is resolved.
        candidate="";detailInitialGet="";detailPending=false;resolvingRow=null;returning=true;
        documentGeneration=document.started();evaluating=false;
        // The catalog is not reloaded, so its load is marked finished directly, letting poll
        // evaluate it again.
        document.finished(retainedCatalogUrl,catalogWeb.getUrl());
        waitingSince=SystemClock.elapsedRealtime();
    }

    /**
     * Any URL that fails to parse counts as not permanent.
     */
    private boolean permanent(String value){try{return PortalImportPjnReference.permanent(new URI(value));}catch(Exception ignored){return false;}}
    /**
     * Catalog pages are always allowed, and session transitions are allowed only outside a detail.
     * During a pjn detail, the URL must use https on the fixed detail host with no user info and
     * the default port, and be either a permanent reference or the expediente page.
     */
    private boolean allowed(String value){if(PortalImportPolicy.allowedPage(job.portal,value))return true;if(!detailPending&&"pjn".equals(job.portal)&&PortalImportPolicy.pjnSessionTransition(value))return true;if(detailPending&&"pjn".equals(job.portal))try{URI uri=new URI(value);return "https".equals(uri.getScheme())&&"scw.pjn.gov.ar".equals(uri.getHost())&&uri.getUserInfo()==null&&(uri.getPort()==-1||uri.getPort()==443)&&(permanent(value)||"/scw/expediente.seam".equalsIgnoreCase(uri.getPath()));}catch(Exception ignored){}return false;}
    /**
     * Returns false to let the WebView load and true to cancel. A permanent URL seen while a
     * detail is pending becomes the candidate link even if the URL is otherwise blocked.
     */
    private boolean navigate(String url){if(!check())return true;if(upgradePjnCatalogReturn(url))return true;if(detailPending&&permanent(url))candidate=url;if(allowed(url))return false;if("pjn".equals(job.portal)&&!PortalImportPolicy.pjnSessionTransition(url))end("reader-navigation-unrecognized");else job.finish("login-required","session-required");return true;}

    /**
     * If the URL maps to a secure return URL, loading stops and the upgraded URL is loaded
     * instead, with true meaning handled. During a detail this needs a parseable row number;
     * otherwise a session return is tried first, then a catalog return for the current source. A
     * catalog return that cannot be built for that source ends with page-mismatch.
     */
    private boolean upgradePjnCatalogReturn(String value){
        if(!"pjn".equals(job.portal)||web==null)return false;
        String upgraded;
        if(detailPending){
            if(resolvingRow==null||PortalImportPjnReference.parse(
                resolvingRow.optString("number"))==null)return false;
            upgraded=PortalImportPolicy.securePjnDetailReturn(value);
            if(upgraded.isEmpty())return false;
        }else{
            upgraded=PortalImportPolicy.securePjnSessionReturn(value);
            if(upgraded.isEmpty()){
                if(CourtImportLoginReturn.securePjnCatalogReturn(value).isEmpty())return false;
                upgraded=CourtImportLoginReturn.securePjnCatalogReturn(value,source);
                if(upgraded.isEmpty()){end("page-mismatch");return true;}
            }
        }
        documentGeneration=document.started();evaluating=false;web.stopLoading();web.loadUrl(upgraded);return true;
    }
    /**
     * Besides returning whether work may go on, this finishes the job as a side effect: as
     * cancelled when another owner took over, or with time-limit after 300000 ms, which is five
     * minutes from start.
     */
    private boolean check(){if(closed||job==null||job.finished)return false;if(!job.current()){job.finish("cancelled","owner-changed");return false;}if(SystemClock.elapsedRealtime()-started>300000){end("time-limit");return false;}return true;}
    /**
     * An evaluation starts only when the page is ready, no other evaluation or detail is in
     * progress, notBefore has passed and the URL is allowed. On pjn, catalog pages run the catalog
     * read and other allowed pages run the session probe; scba re-sends start and snapshot on
     * every tick.
     */
    private void poll(){if(!check())return;if(web!=null&&document.ready(web.getUrl())&&!evaluating&&!detailPending&&SystemClock.elapsedRealtime()>=notBefore&&allowed(web.getUrl()==null?"":web.getUrl())){
        if("pjn".equals(job.portal)) {
            if(PortalImportPolicy.allowedPage("pjn",web.getUrl()))evaluate("PelbeFenPortalImport.pjn()",this::pjnPage);
            else evaluate("JSON.parse("+CourtAutoLoginController.pageScript("pjn",web.getUrl())+")",this::pjnSessionPage);
        }
        else evaluate("(PelbeFenPortalImport.scbaStart("+JSONObject.quote(job.requestId)+"), PelbeFenPortalImport.scbaSnapshot())",this::scbaPage);
    }if(SystemClock.elapsedRealtime()-waitingSince>40000&&"pjn".equals(job.portal)){end("page-timeout");return;}main.postDelayed(pulse,600);}
    private void pjnSessionPage(JSONObject result){
        // pjnSession keeps state across calls, so repeated session pages can yield STOP, which
        // ends the job with session-redirect-loop.
        PortalImportPolicy.PjnSession.Action action=pjnSession.observe(result);
        if(action==PortalImportPolicy.PjnSession.Action.LOGIN){job.finish("login-required","session-required");return;}
        if(action==PortalImportPolicy.PjnSession.Action.OPEN_CATALOG)web.loadUrl(PortalImportPolicy.initialUrl("pjn",source));
        else if(action==PortalImportPolicy.PjnSession.Action.STOP)end("session-redirect-loop");
    }

    interface Parsed{void accept(JSONObject value);}
    /**
     * Runs one script at a time, prepending the whole bundled script each time. The result is
     * stringified twice, once by the script and once by evaluateJavascript, so it is parsed twice.
     * For example, true becomes "\"true\"", then "true", then Boolean true, which is wrapped as
     * {"value":true}. Callbacks from an older generation or a changed page are dropped, and
     * unparseable output ends with response-unrecognized.
     */
    private void evaluate(String expression,Parsed consumer){if(!check()||web==null||evaluating||!document.ready(web.getUrl()))return;evaluating=true;long generation=documentGeneration;String beforeUrl=web.getUrl();web.evaluateJavascript(script+"\nJSON.stringify("+expression+")",response->{if(generation!=documentGeneration)return;evaluating=false;if(!check()||web==null||!document.accepts(generation,beforeUrl,web.getUrl()))return;try{Object raw=new JSONTokener(response).nextValue();if(raw instanceof String)raw=new JSONTokener((String)raw).nextValue();consumer.accept(raw instanceof JSONObject?(JSONObject)raw:new JSONObject().put("value",raw));}catch(Exception e){end("response-unrecognized");}});}

    private void pjnPage(JSONObject result){
        if("login-required".equals(result.optString("status"))){job.finish("login-required","session-required");return;}
        // A missing viewAllReady counts as ready.
        if(!"page".equals(result.optString("status"))||!result.optBoolean("viewAllReady",true))return;
        if(!result.isNull("viewAll")&&!result.optBoolean("viewAll")){
            // The "show all" filter is requested only before any page is read, and 1500 ms pass
            // before the next poll. If the filter turns off later, the pages already read may not
            // match the list, so the job ends.
            if(pendingPage==null&&lastPage.isEmpty()){
                notBefore=SystemClock.elapsedRealtime()+1500;
                evaluate("PelbeFenPortalImport.allPjn()",selected->{if(!selected.optBoolean("value"))end("catalog-filter-incomplete");});
            }else end("catalog-filter-changed");
            return;
        }
        // The key includes source so that the same signature in favoritos and relacionados is not
        // treated as a repeat.
        String key=source+":"+result.optString("signature");
        if(returning){
            if(pendingPage!=null&&result.optString("signature").equals(pendingPage.optString("signature"))){returning=false;waitingSince=SystemClock.elapsedRealtime();resolveNext();}
            else end("catalog-changed");
            return;
        }
        // Repeat reads of a page already taken, for example while the next page loads, are
        // ignored.
        if(key.equals(lastPage))return;
        waitingSince=SystemClock.elapsedRealtime();
        pendingPage=result;pendingAccepted=false;lastPage=key;resolveIndex=0;resolveNext();
    }

    /**
     * Resolves rows one at a time: each call skips null rows, starts one detail and returns, and
     * detail→restorePjnCatalog→pjnPage calls it again. Once every row is done, the page is added
     * to job.catalog.
     */
    private void resolveNext(){
        if(!check()||pendingPage==null)return;
        JSONArray rows=pendingPage.optJSONArray("items");
        if(rows==null){end("response-unrecognized");return;}
        while(resolveIndex<rows.length()){
            JSONObject row=rows.optJSONObject(resolveIndex++);
            if(row==null)continue;
            resolvingRow=row;
            // resolvingRow is the object stored in pendingPage's items, so edits made in detail
            // land in the page that addPage later stores.
            candidate=permanent(row.optString("link"))?row.optString("link"):"";
            detailPending=true;
            waitingSince=SystemClock.elapsedRealtime();
            retainedCatalogUrl=web==null?"":web.getUrl();
            openingDetailWindow=true;
            detailInitialGet=candidate;
            // A permanent link opens the detail directly. Without one, the script submits the
            // catalog form for the row's number, which triggers onCreateWindow; a false result
            // skips that row.
            if(!candidate.isEmpty()){
                WebView detail=openPjnDetail(catalogWeb);
                if(detail==null){end("catalog-return-unavailable");return;}
                detail.loadUrl(candidate);
            }else evaluate("PelbeFenPortalImport.openPjn("+JSONObject.quote(row.optString("number"))+", true)",opened->{
                if(!opened.optBoolean("value")){openingDetailWindow=false;detailPending=false;resolvingRow=null;resolveNext();}
            });
            return;
        }
        String error=job.catalog.addPage("pjn",rows,lastPage);pendingAccepted=true;sourceRows+=rows.length();job.catalog.skipped+=pendingPage.optInt("skipped",0);
        job.progress(job.catalog.items.length(),job.catalog.pages);status.setText(job.catalog.items.length()+" expedientes · página "+job.catalog.pages);
        if(!error.isEmpty()){end(error);return;}
        // pendingPage is cleared only after being accepted, so end will not add it again while the
        // next page loads.
        if(pendingPage.optBoolean("more")){
            if(!pendingPage.optBoolean("canAdvance")){end("pagination-unverified");return;}
            evaluate("PelbeFenPortalImport.nextPjn()",moved->{if(!moved.optBoolean("value"))end("pagination-unverified");});
            pendingPage=null;waitingSince=SystemClock.elapsedRealtime();return;
        }
        // The last page must report a total, and the rows read must reach it. For example, a total
        // of 45 with 40 rows read ends with pagination-unverified.
        if(!pendingPage.has("total")||pendingPage.isNull("total")||sourceRows<pendingPage.optInt("total")){end("pagination-unverified");return;}
        // Switches to relacionados with fresh counters; lastPage is cleared so its first page is
        // not mistaken for a repeat.
        if(nextSource){nextSource=false;source="relacionados";sourceRows=0;lastPage="";pendingPage=null;web.loadUrl(PortalImportPolicy.initialUrl("pjn",source));waitingSince=SystemClock.elapsedRealtime();return;}
        finishPjnCatalog();
    }

    private void finishPjnCatalog(){
        // The legacyProof guard makes this run once; polling stops because the proof drives its
        // own work from here.
        if(!check()||legacyProof!=null)return;
        main.removeCallbacks(pulse);
        JSONArray legacy=job.call.getData().optJSONArray("pjnLegacyRecords");
        if(legacy==null||legacy.length()==0){job.finish("complete",job.catalog.skipped>0?"unresolved-identity":"");return;}
        status.setText("Comprobando vínculos con tu biblioteca…");
        // The proof receives two liveness checks, the legacy records, the items read and the
        // script. Its progress callback updates the status line, and its completion callback
        // stores the reconciliation and completes the job.
        legacyProof=new PortalImportPjnLegacyProof(this,
            ()->!closed&&job.current(),
            ()->!closed&&!job.finished&&!job.released&&
                job.use.isCurrentFast(job.context)&&ScanWorkerProcessMutex.ownedBy(job.readerPermit),
            legacy,job.catalog.items,script,count->{
                if(!closed&&job.current())status.setText("Comprobando vínculos: "+count+" de hasta 40…");
        },reconciliation->{
            if(closed||!job.current())return;
            job.pjnReconciliation=reconciliation;
            job.finish("complete",job.catalog.skipped>0?"unresolved-identity":"");
        });
        try{legacyProof.start();}
        catch(Exception error){legacyProof.close();job.finish("complete","");}
    }

    /**
     * The number read from the detail page must match the row's parsed reference exactly. On a
     * match, the row gets verified reference metadata scoped to the current source and keeps
     * candidate as link only if it is permanent. On a mismatch, or an unparseable row number, the
     * row's link is cleared. Either way the catalog is restored.
     */
    private void detail(){evaluate("PelbeFenPortalImport.pjnDetail()",result->{
        if(result.optBoolean("loginRequired")){job.finish("login-required","session-required");return;}
        JSONObject expected=resolvingRow==null?null:PortalImportPjnReference.parse(
            resolvingRow.optString("number"));
        if(expected!=null&&PortalImportPjnReference.exact(expected,PortalImportPjnReference.parse(result.optString("number")))){
            try{
                JSONObject metadata=resolvingRow.optJSONObject("metadata");
                metadata=metadata==null?new JSONObject():metadata;
                metadata.put("pjnReference",expected)
                    .put("pjnReferenceVerified",true)
                    .put("pjnImportScopes",new JSONArray().put(source));
                resolvingRow.put("metadata",metadata)
                    .put("link",permanent(candidate)?candidate:"")
                    .put("needsLink",false);
            }catch(Exception ignored){}
        }else if(resolvingRow!=null){
            try{resolvingRow.put("link","");}catch(Exception ignored){}
        }
        restorePjnCatalog();
    });}

    /**
     * scba runs entirely in the script: running keeps polling, while complete or partial adds the
     * final items and takes the page count from the snapshot. Any state ends the job with that
     * state and a reason trimmed by clean to 80 characters.
     */
    private void scbaPage(JSONObject result){String state=result.optString("status","running");job.progress(result.optInt("count"),result.optInt("pages"));status.setText(result.optInt("count")+" expedientes · página "+result.optInt("pages"));if("running".equals(state))return;if("complete".equals(state)||"partial".equals(state)){String error=job.catalog.addPage("mev",result.optJSONArray("items"),"scba");job.catalog.pages=result.optInt("pages",0);job.catalog.skipped+=result.optInt("skipped",0);if(!error.isEmpty()){end(error);return;}}job.finish(state,PortalImportPolicy.clean(result.optString("reason"),80));}
    /**
     * Pages the eje API for up to 200 pages, passing 5000 minus the rows read so far as the
     * remaining row budget. Each row is resolved with extra requests, and rows that cannot be
     * resolved count as skipped. The page key joins the expId values with '|'. On complete, items
     * plus skipped must reach totalElements, so 118 items and 1 skipped out of 120 end with
     * catalog-count-mismatch. Redirects are off, so a 3xx reaches readEjeJson, and cookies are not
     * kept.
     */
    private void collectEje(){OkHttpClient client=new OkHttpClient.Builder().cookieJar(CookieJar.NO_COOKIES).followRedirects(false).followSslRedirects(false).connectTimeout(20,TimeUnit.SECONDS).readTimeout(25,TimeUnit.SECONDS).callTimeout(30,TimeUnit.SECONDS).build();int total=0;try{for(int p=0;p<200;p++){if(!job.current()||closed){if(job.current())end("page-limit");return;}JSONObject page=readEjeJson(client,"https://eje.juscaba.gob.ar/iol-api/api/expedientes/lista",PortalImportEje.body(p));if(!job.current()||closed)return;String pageError=PortalImportEje.pageFailure(page,p,5000-total);if(!pageError.isEmpty()){end(pageError);return;}JSONArray rows=page.optJSONArray("content");JSONArray resolved=new JSONArray();StringBuilder resolvedLink=new StringBuilder();for(int i=0;i<rows.length();i++){JSONObject completed=PortalImportEje.resolveRow(rows.optJSONObject(i),url->readEjeJson(client,url,null),()->job.current()&&!closed);if(completed==null){job.catalog.skipped++;continue;}resolved.put(completed);resolvedLink.append(completed.getJSONObject("metadata").optString("expId")).append('|');int count=job.catalog.items.length()+resolved.length();int page1=p+1;main.post(()->{if(check()){job.progress(count,page1);status.setText(count+" expedientes · página "+page1);}});}total+=rows.length();String error;synchronized(job){if(!job.current()||closed)return;error=job.catalog.addPage("eje",resolved,resolvedLink.toString());}if(!error.isEmpty()){end(error);return;}main.post(()->{if(check()){job.progress(job.catalog.items.length(),job.catalog.pages);status.setText(job.catalog.items.length()+" expedientes · página "+job.catalog.pages);}});String end=PortalImportEje.pageEnd(page,p,total,rows.length());if("complete".equals(end)){if(job.catalog.items.length()+job.catalog.skipped<PortalImportEje.count(page,"totalElements"))end("catalog-count-mismatch");else job.finish("complete",job.catalog.skipped>0?"unrecognized-rows":"");return;}if(!"more".equals(end)){end(end);return;}}if(!job.current())return;end("page-limit");}catch(PortalImportEje.Failure failure){if(!closed&&job.current())if("session-required".equals(failure.reason))job.finish("login-required",failure.reason);else end(failure.reason);}catch(Exception e){if(!closed&&job.current())end("network-or-response-error");}finally{request=null;client.connectionPool().evictAll();client.dispatcher().executorService().shutdown();}}
    /**
     * Each request re-reads the Authorization header for the job's owner and epoch, and an empty
     * header means session-required. Ownership is checked before, during and after the call. A
     * 401, 403 or any 3xx means session-required, the body is capped at 4194304 bytes, and a
     * non-JSON body gives response-unrecognized.
     */
    private JSONObject readEjeJson(OkHttpClient client,String url,String body)throws Exception{if(!job.current()||closed)throw new PortalImportEje.Failure("owner-changed");String header=EjeAuthStore.authorizationHeader(this,job.owner,job.epoch);if(header.isEmpty())throw new PortalImportEje.Failure("session-required");Request.Builder builder=new Request.Builder().url(url).header("Authorization",header).header("User-Agent",CourtBrowserContext.userAgent(this)).header("Accept","application/json");if(body!=null)builder.post(RequestBody.create(body,MediaType.get("application/x-www-form-urlencoded; charset=UTF-8")));Call call=client.newCall(builder.build());request=call;if(!job.current()||closed){call.cancel();throw new PortalImportEje.Failure("owner-changed");}try(Response response=call.execute()){if(!job.current()||closed)throw new PortalImportEje.Failure("owner-changed");if(response.code()==401||response.code()==403||(response.code()>=300&&response.code()<400))throw new PortalImportEje.Failure("session-required");if(!response.isSuccessful()||response.body()==null)throw new PortalImportEje.Failure("portal-response-error");String responseBody=new String(readBounded(response.body().byteStream(),4194304),StandardCharsets.UTF_8);if(!job.current()||closed)throw new PortalImportEje.Failure("owner-changed");try{return new JSONObject(responseBody);}catch(JSONException e){throw new PortalImportEje.Failure("response-unrecognized");}}}

    /**
     * Throws before exceeding the limit, and a total of exactly the limit is accepted. For
     * example, with a limit of 100000 and 8192-byte reads, twelve full reads make 98304 and a
     * thirteenth full read would exceed the limit, while a final read of 1696 bytes fits.
     */
    private static byte[] readBounded(InputStream input,int limit)throws Exception{ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] chunk=new byte[8192];int read;while((read=input.read(chunk))>=0){if(out.size()+read>limit)throw new java.io.IOException("response-limit");out.write(chunk,0,read);}return out.toByteArray();}

    /**
     * Can be called from any thread and reposts itself to the main thread. A pjn page whose rows
     * were read but not yet accepted is saved with a ":partial" key, so the job reports partial
     * when any items exist and error otherwise.
     */
    private void end(String reason){if(Looper.myLooper()!=Looper.getMainLooper()){main.post(()->end(reason));return;}if(job!=null&&job.current()&&pendingPage!=null&&!pendingAccepted){job.catalog.addPage("pjn",pendingPage.optJSONArray("items"),lastPage+":partial");pendingAccepted=true;}if(job!=null)job.finish(job.catalog.items.length()>0?"partial":"error",reason);}
    /**
     * Idempotent. It clears every queued poll and posted end, stops the proof and the HTTP call,
     * and nulls the WebView fields before destroying the views so late callbacks find nothing to
     * act on.
     */
    private void closeReader(){if(closed)return;closed=true;main.removeCallbacksAndMessages(null);if(legacyProof!=null){legacyProof.close();legacyProof=null;}Call call=request;if(call!=null)call.cancel();WebView detail=detailWeb,catalog=catalogWeb;web=detailWeb=catalogWeb=null;openingDetailWindow=false;destroyWeb(detail);destroyWeb(catalog);finish();}
    /**
     * Default clients are set first so the destroyed view sends no more callbacks to this
     * activity.
     */
    private void destroyWeb(WebView view){if(view==null)return;view.setWebViewClient(new WebViewClient());view.setWebChromeClient(new WebChromeClient());view.stopLoading();view.loadUrl("about:blank");if(view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view);view.removeAllViews();view.destroy();}
    /**
     * If the activity goes away while the job is still open, the job is cancelled with
     * reader-closed before cleanup.
     */
    @Override protected void onDestroy(){if(!closed&&job!=null&&!job.finished)job.finish("cancelled","reader-closed");closeReader();super.onDestroy();}
}
