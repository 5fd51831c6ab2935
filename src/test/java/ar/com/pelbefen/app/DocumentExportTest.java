/*
 * Tests the export of court documents into a single PDF, with stub court and usage servers.
 * downloadDocuments validates each request; background jobs are queued, run by a worker, listed
 * through listDocumentExports, and handed over through deliverDocumentExport, which starts
 * DocumentExportDeliveryActivity and its create-document picker. Delivery is gated by the usage
 * stub's paid flag, and a usage report work item is awaited afterwards. Foreground exports ask for
 * consent on mobile data, offer the finished file in an "Archivo listo" dialog, and answer the
 * posted call with what was saved. Court documents come from a temporary folder that the stubs
 * find through a system property, which is cleared after every test.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ar.com.pelbefen.stubs.StubServers;
import ar.com.pelbefen.stubs.UsageLimitsServer;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppHostRunner.class)
public class DocumentExportTest {
    /**
     * A 64-character fingerprint sent both as payloadFingerprint and inside usagePayload, so the
     * two agree unless a test changes one of them.
     */
    private static final String FINGERPRINT = "ab".repeat(32);
    /**
     * JUnit deletes this folder after each test; the court folder and the MEV save target live in
     * it.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private AppHost host;

    private void signIn() throws Exception {
        host = AppHost.start();
        host.signIn("owner-1", "token-1");
    }

    /** What the case page sends for PJN documents 1 to count, with the usage quote the page obtained. */
    private static JSONObject request(String jobId, int count) throws Exception {
        // Document i gets this URL with i appended, for example viewer.seam?id=2 for the second
        // document.
        return request(jobId, count, "https://scw.pjn.gov.ar/scw/viewer.seam?id=");
    }

    /** The same for the movements at url 1 to count. */
    private static JSONObject request(String jobId, int count, String url) throws Exception {
        // For count 2 this gives mov-1 titled "Escrito 1" and mov-2 titled "Escrito 2", each at
        // url + i.
        JSONArray documents = new JSONArray();
        for (int i = 1; i <= count; i++) {
            documents.put(new JSONObject().put("id", "mov-" + i).put("title", "Escrito " + i).put("url", url + i));
        }
        // maxDocuments and the usage quote's movement_count both equal count. The tests break the
        // request by changing a single field of this object.
        return new JSONObject().put("ownerBinding", "owner-1").put("jobId", jobId).put("payloadFingerprint", FINGERPRINT)
                .put("case", new JSONObject().put("id", "case-1").put("title", "Perez c/ Gomez").put("url", "https://scw.pjn.gov.ar/scw/expediente.seam"))
                .put("documents", documents).put("maxDocuments", count)
                .put("usagePayload", new JSONObject().put("movement_count", count).put("pdf_output_mode", "branded").put("payload_fingerprint", FINGERPRINT));
    }

    /** The court serves PJN documents 1 to count, each a one-page PDF, from a folder made here. */
    private void courtDocuments(int count) throws Exception {
        File folder = temp.newFolder("court");
        for (int i = 1; i <= count; i++) {
            File document = new File(folder, "scw.pjn.gov.ar/scw/viewer.seam?id=" + i);
            // Creates the scw.pjn.gov.ar/scw directories that PDFBox needs before it can save.
            document.getParentFile().mkdirs();
            try (PDDocument pdf = new PDDocument()) {
                pdf.addPage(new PDPage());
                pdf.save(document);
            }
        }
        System.setProperty("stubs.court.documents", folder.getPath());
    }

    @After
    public void noCourtDocuments() {
        // Without this, a later test would still be pointed at a folder that TemporaryFolder has
        // deleted.
        System.clearProperty("stubs.court.documents");
    }

    /**
     * The user picks where to save in the system's save dialog, which the activity opened for
     * its result; returns what was written there.
     */
    private ByteArrayOutputStream save(Activity activity) throws Exception {
        // Only peeks at the started intent, so it stays logged. The assertion checks that it is
        // the system's create-document picker.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri destination = Uri.parse("content://documents/expediente.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the app writes to this content URI go into the returned stream instead of a real
        // file.
        shadowOf(host.context().getContentResolver()).registerOutputStream(destination, written);
        // Delivers the picker's result to the activity, as if the user had chosen the destination.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(destination));
        return written;
    }

    /**
     * Parses the written bytes as a PDF and returns its page count; try-with-resources closes the
     * document.
     */
    private static int pages(ByteArrayOutputStream pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf.toByteArray())) {
            return document.getNumberOfPages();
        }
    }

    /** Opens the job's delivery as Descargas does; it runs until it ends or opens the save dialog. */
    private DocumentExportDeliveryActivity deliver(JSONObject owner) throws Exception {
        // The call must report opened. The loop then polls up to 100 times, 50 ms apart, skipping
        // started intents until one targets the delivery activity.
        assertTrue(host.call("PortalBrowser", "deliverDocumentExport", owner).getJSONObject("data").getBoolean("opened"));
        Intent started = null;
        for (int i = 0; i < 100 && (started == null || started.getComponent() == null
                || !DocumentExportDeliveryActivity.class.getName().equals(started.getComponent().getClassName())); i++) {
            host.waitFor(50);
            started = shadowOf(host.activity).getNextStartedActivity();
        }
        // setup takes the activity through create, start and resume with the intent that started
        // it.
        DocumentExportDeliveryActivity delivery = Robolectric.buildActivity(DocumentExportDeliveryActivity.class, started).setup().get();
        // Every start is logged as one for a result: the delivery's own start is the latest until the save dialog opens.
        for (int i = 0; i < 100 && !delivery.isFinishing() && shadowOf(delivery).peekNextStartedActivityForResult().intent == started; i++) {
            host.waitFor(100);
        }
        return delivery;
    }

    /** The usage report work, once it has ended (at most 20 s). */
    private WorkInfo usageReport() throws Exception {
        WorkInfo usage = null;
        // Polls every 200 ms, looking the work up by the worker's class name as tag and taking the
        // first match. It returns null if no such work was ever enqueued.
        for (int i = 0; i < 100 && (usage == null || !usage.getState().isFinished()); i++) {
            host.waitFor(200);
            List<WorkInfo> work = WorkManager.getInstance(host.context()).getWorkInfosByTag(DocumentExportUsageWorker.class.getName()).get();
            usage = work.isEmpty() ? null : work.get(0);
        }
        return usage;
    }

    private String error(JSONObject options) throws Exception {
        JSONObject answer = host.call("PortalBrowser", "downloadDocuments", options);
        // A request that was accepted fails the test here, with the answer in the message.
        if (!answer.has("error")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error").getString("message");
    }

    /** Lets the export worker run until the job reaches the status (at most 20 s). */
    private JSONObject awaitJob(String jobId, String status) throws Exception {
        // Returns the last job seen even if the status was never reached, so the caller's
        // assertion shows the actual state.
        long deadline = System.currentTimeMillis() + 20_000;
        JSONObject job = job(jobId);
        while (!status.equals(job.getString("status")) && System.currentTimeMillis() < deadline) {
            host.waitFor(200);
            job = job(jobId);
        }
        return job;
    }

    private JSONObject job(String jobId) throws Exception {
        JSONArray jobs = host.call("PortalBrowser", "listDocumentExports", new JSONObject().put("ownerBinding", "owner-1"))
                .getJSONObject("data").getJSONArray("jobs");
        // Fails with the whole list when the job is not found, for example after the account
        // changed.
        for (int i = 0; i < jobs.length(); i++) if (jobId.equals(jobs.getJSONObject(i).getString("jobId"))) return jobs.getJSONObject(i);
        throw new AssertionError(jobs.toString());
    }

    @Test
    public void backgroundExportIsRefusedUnpaidAndDeliveredOnceTheUsageServerReservesIt() throws Exception {
        signIn();
        courtDocuments(2);
        // With background set, the call only queues the job, and the worker assembles it in the
        // background.
        JSONObject queued = host.call("PortalBrowser", "downloadDocuments", request("job-0000000000000001", 2).put("background", true));
        assertEquals(queued.toString(), "queued", queued.getJSONObject("data").getString("status"));
        JSONObject ready = awaitJob("job-0000000000000001", "ready");
        assertTrue(ready.toString(), ready.getBoolean("available"));
        JSONObject owner = new JSONObject().put("ownerBinding", "owner-1").put("jobId", "job-0000000000000001");
        // The usage stub starts unpaid, so this first delivery is refused with a toast and the job
        // stays ready for a later attempt.
        deliver(owner);
        assertEquals("Tu plan no habilita esta descarga o no tiene cupo disponible. El archivo sigue en Descargas.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("ready", job("job-0000000000000001").getString("status"));
        // The usage stub for this host is shared, so its paid flag is reset in finally and later
        // tests start unpaid.
        UsageLimitsServer usage = StubServers.site("api-one.example");
        usage.setPaid(true);
        try {
            ByteArrayOutputStream saved = save(deliver(owner));
            assertEquals("completed", awaitJob("job-0000000000000001", "completed").getString("status"));
            assertEquals("Archivo guardado.", ShadowToast.getTextOfLatestToast());
            // Two court documents of one page each give two pages.
            assertEquals(2, pages(saved));
            // The reserved quota is confirmed to the usage server once the file was handed over.
            assertEquals(WorkInfo.State.SUCCEEDED, usageReport().getState());
            // Takes the first stored value in this preferences file and parses it as JSON; its
            // state must be done.
            JSONObject record = new JSONObject(String.valueOf(host.context()
                    .getSharedPreferences("pelbefen_background_pdf_usage_v1", 0).getAll().values().iterator().next()));
            assertEquals(record.toString(), "done", record.getString("state"));
        } finally {
            usage.setPaid(false);
        }
    }

    @Test
    public void oneDocumentIsNamedAfterItsMovementWithItsPresentationDate() throws Exception {
        signIn();
        courtDocuments(1);
        JSONObject options = request("job-0000000000000007", 1).put("background", true);
        // The movement's presentation date is given in the dotted day.month.year form.
        options.getJSONArray("documents").getJSONObject(0).put("presentedAt", "05.03.2024");
        host.call("PortalBrowser", "downloadDocuments", options);
        awaitJob("job-0000000000000007", "ready");
        UsageLimitsServer usage = StubServers.site("api-one.example");
        usage.setPaid(true);
        try {
            DocumentExportDeliveryActivity delivery = deliver(new JSONObject().put("ownerBinding", "owner-1").put("jobId", "job-0000000000000007"));
            // A dotted date gives no time of day: the day and month are not read as one.
            String name = shadowOf(delivery).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE);
            // The picker's suggested name ends with the movement title and the date rewritten with
            // dashes.
            assertTrue(name, name.endsWith("Escrito 1 [Presentado 05-03-2024].pdf"));
        } finally {
            usage.setPaid(false);
        }
    }

    @Test
    public void exportRequestsAreCheckedAndJobsCancelledResumedOrRefusedForDelivery() throws Exception {
        signIn();
        // An empty selection is refused before anything else is checked.
        assertEquals("Selecciona al menos un movimiento con PDF.", error(request("job-0000000000000003", 1).put("documents", new JSONArray())));
        // Two authorized documents against one selected: the quote no longer matches the
        // selection.
        assertEquals("La autorizacion previa de cantidad de documentos no es valida.", error(request("job-0000000000000003", 1).put("maxDocuments", 2)));
        // The request names owner-2 while owner-1 is signed in.
        assertEquals("La sesion de PelbeFen cambio. Volve a ingresar antes de exportar.", error(request("job-0000000000000003", 1).put("ownerBinding", "owner-2")));
        // The original output mode disagrees with the branded mode in the usage quote.
        assertEquals("La autorizacion de descarga no coincide con la seleccion o el formato.",
                error(request("job-0000000000000003", 1).put("background", true).put("outputMode", "original")));
        // No court documents are served in this test, and the job is awaited until it fails.
        host.call("PortalBrowser", "downloadDocuments", request("job-0000000000000003", 1).put("background", true));
        JSONObject failed = awaitJob("job-0000000000000003", "failed");
        // Reusing the job id with a different fingerprint is refused, because the id already
        // belongs to the first selection.
        assertEquals("El identificador de descarga pertenece a otra seleccion.",
                error(request("job-0000000000000003", 1).put("background", true).put("payloadFingerprint", "cd".repeat(32))));
        assertTrue(failed.toString(), failed.getBoolean("canResume"));
        JSONObject owner = new JSONObject().put("ownerBinding", "owner-1").put("jobId", "job-0000000000000003");
        // Delivery still reports opened for a failed job. The refusal only shows up as a toast
        // once the host is launched and the delivery has run.
        assertTrue(host.call("PortalBrowser", "deliverDocumentExport", owner).getJSONObject("data").getBoolean("opened"));
        host.waitFor(300);
        host.launch();
        host.waitFor(300);
        assertEquals("Esta descarga no esta disponible para guardar. Revisa su estado en Descargas.", ShadowToast.getTextOfLatestToast());
        // Resuming puts the job back in the queue, where it fails again for the same reason.
        assertEquals("queued", host.call("PortalBrowser", "resumeDocumentExport", owner).getJSONObject("data").getString("status"));
        assertEquals("failed", awaitJob("job-0000000000000003", "failed").getString("status"));
        // Sends the cancel broadcast with the job id as its extra, as a notification action would.
        host.broadcast("DocumentExportCancelReceiver", "ar.com.pelbefen.app.CANCEL_DOCUMENT_EXPORT",
                new JSONObject().put("pelbefen_export_job_id", "job-0000000000000003"));
        host.waitFor(300);
        assertEquals("canceled", job("job-0000000000000003").getString("status"));
        // The cancelled quota reservation is reported to the usage server, which refuses the unpaid account: the report ends.
        WorkInfo usage = usageReport();
        assertEquals(WorkInfo.State.SUCCEEDED, usage.getState());
        // One run attempt shows that the refused report was not retried.
        assertEquals(1, usage.getRunAttemptCount());
        // A job that is already cancelled reports canceled false when cancelled again.
        assertFalse(host.call("PortalBrowser", "cancelDocumentExport", owner).getJSONObject("data").getBoolean("canceled"));
        // Once the stored token changes, listing for owner-1 returns no jobs.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "token-2"));
        assertEquals(0, host.call("PortalBrowser", "listDocumentExports", new JSONObject().put("ownerBinding", "owner-1"))
                .getJSONObject("data").getJSONArray("jobs").length());
    }

    @Test
    public void mevMovementsArePrintedFromTheirPagesIntoTheExport() throws Exception {
        signIn();
        File folder = temp.newFolder("court");
        for (int i = 1; i <= 2; i++) {
            // Each MEV page is an HTML file named after its URL without the scheme, like the PDF
            // documents above.
            File page = new File(folder, "mev.scba.gov.ar/proveido.asp?id=" + i);
            page.getParentFile().mkdirs();
            Files.writeString(page.toPath(), "<html><body><p>Proveido " + i + "</p></body></html>");
        }
        System.setProperty("stubs.court.documents", folder.getPath());
        host.device(step -> { });
        // The MEV URL base makes the app print each movement's page instead of downloading a PDF.
        String id = host.post("PortalBrowser", "downloadDocuments", request("job-0000000000000005", 2, "https://mev.scba.gov.ar/proveido.asp?id="));
        // Each movement's page loads in the app's print WebView, 1000 CSS pixels high: two pages each.
        for (int i = 1; i <= 2; i++) {
            String url = "https://mev.scba.gov.ar/proveido.asp?id=" + i;
            WebView page = null;
            // Waits up to 5 s for the print WebView to be on this movement's URL.
            for (int wait = 0; wait < 100 && (page == null || !url.equals(page.getUrl())); wait++) {
                host.waitFor(50);
                page = host.webView(true);
            }
            AppHost.load(page, url);
            AppHost.layOut(page, 1000);
            // The app reads the page's text, adds its print style, then polls until the page is ready.
            assertNotNull(host.answer(page, "__PELBEFEN_LOGIN__", "Proveido " + i, 5_000));
            // Answers the three scripts that follow the text read with true.
            for (int script = 0; script < 3; script++) assertNotNull(host.answer(page, null, true, 5_000));
        }
        // Polls for up to 20 s until an alert dialog has been shown.
        for (int i = 0; i < 100 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog); i++) host.waitFor(200);
        AlertDialog ready = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Archivo listo", shadowOf(ready).getTitle().toString());
        // Accepting the ready dialog opens the save picker that host.pick answers.
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(200);
        File saved = new File(temp.getRoot(), "expediente.pdf");
        host.pick(host.document(saved));
        JSONObject answer = host.awaitAnswer(id, 20_000, null);
        // A saved count of 1 means a single file was written.
        assertEquals(String.valueOf(answer), 1, answer.getJSONObject("data").getInt("saved"));
        try (PDDocument pdf = PDDocument.load(saved)) {
            // Two movements at two pages each give four pages.
            assertEquals(4, pdf.getNumberOfPages());
        }
    }

    @Test
    public void foregroundExportAsksBeforeUsingMobileDataAndJoinsTwoCourtDocumentsIntoOnePdf() throws Exception {
        signIn();
        // On mobile data the foreground export must ask for consent before it downloads.
        host.onMobileData();
        courtDocuments(2);
        String waiting = host.post("PortalBrowser", "downloadDocuments", request("job-0000000000000004", 2));
        host.waitFor(300);
        List<JSONObject> answers = new ArrayList<>();
        // Collects every message received while waiting, so the answer to the first posted export
        // can be found among them.
        JSONObject cancel = host.call("PortalBrowser", "cancelDocumentExport",
                new JSONObject().put("ownerBinding", "owner-1").put("jobId", "job-0000000000000004"), 10_000, answers::add);
        assertTrue(cancel.getJSONObject("data").getBoolean("canceled"));
        // Keeps only the messages answering the first export, which ends with canceled true.
        answers.removeIf(message -> !waiting.equals(message.optString("callbackId")));
        assertTrue(answers.toString(), answers.get(0).getJSONObject("data").getBoolean("canceled"));
        // Registers for progress events so the start stage can be checked below.
        String listener = host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "pdfExportProgress"));
        String id = host.post("PortalBrowser", "downloadDocuments", request("job-0000000000000002", 2));
        host.waitFor(300);
        // The consent dialog asks to download without Wi-Fi, and its positive button lets the
        // export go on.
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descargar sin Wi-Fi", shadowOf(consent).getTitle().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once both documents are joined the app offers the file; the user saves it.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == consent; i++) host.waitFor(200);
        AlertDialog ready = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Archivo listo", shadowOf(ready).getTitle().toString());
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(200);
        ByteArrayOutputStream saved = save(host.activity);
        answers = new ArrayList<>();
        // Drains messages every 200 ms for up to 20 s until the export's own answer arrives; the
        // progress events are kept too.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline
                && answers.stream().noneMatch(message -> id.equals(message.optString("callbackId"))); ) {
            host.waitFor(200);
            answers.addAll(host.drain());
        }
        // A progress event with stage start reached the listener before the final answer.
        assertTrue(answers.toString(), answers.stream().anyMatch(message -> listener.equals(message.optString("callbackId"))
                && "start".equals(message.optJSONObject("data").optString("stage"))));
        answers.removeIf(message -> !id.equals(message.optString("callbackId")));
        JSONObject result = answers.get(0).getJSONObject("data");
        assertEquals(result.toString(), 1, result.getInt("saved"));
        // Both documents were joined, and at one page each the file has two pages.
        assertEquals(2, result.getInt("documentsIncluded"));
        assertEquals(2, pages(saved));
    }
}
