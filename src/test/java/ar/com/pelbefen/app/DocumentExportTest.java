package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppHostRunner.class)
public class DocumentExportTest {
    private static final String FINGERPRINT = "ab".repeat(32);
    private AppHost host;

    /** The device is on a validated Wi-Fi network. */
    static void onWifi(AppHost host) {
        ConnectivityManager connectivity = host.context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void signIn() throws Exception {
        host = AppHost.start();
        host.signIn("owner-1", "token-1");
    }

    /** What the case page sends for one PJN document, with the usage quote the page obtained. */
    private static JSONObject request(String jobId) throws Exception {
        JSONObject document = new JSONObject().put("id", "mov-1").put("title", "Escrito")
                .put("url", "https://scw.pjn.gov.ar/scw/viewer.seam?id=1");
        return new JSONObject().put("ownerBinding", "owner-1").put("jobId", jobId).put("payloadFingerprint", FINGERPRINT)
                .put("case", new JSONObject().put("id", "case-1").put("title", "Perez c/ Gomez").put("url", "https://scw.pjn.gov.ar/scw/expediente.seam"))
                .put("documents", new JSONArray().put(document)).put("maxDocuments", 1)
                .put("usagePayload", new JSONObject().put("movement_count", 1).put("pdf_output_mode", "branded").put("payload_fingerprint", FINGERPRINT));
    }

    private String error(JSONObject options) throws Exception {
        JSONObject answer = host.call("PortalBrowser", "downloadDocuments", options);
        if (!answer.has("error")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error").getString("message");
    }

    /** Lets the export worker run until the job reaches the status (at most 20 s). */
    private JSONObject awaitJob(String jobId, String status) throws Exception {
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
        for (int i = 0; i < jobs.length(); i++) if (jobId.equals(jobs.getJSONObject(i).getString("jobId"))) return jobs.getJSONObject(i);
        throw new AssertionError(jobs.toString());
    }

    @Test
    public void backgroundExportRunsAsWorkAndFailsOfflineOnTheCourtDocument() throws Exception {
        signIn();
        onWifi(host);
        JSONObject queued = host.call("PortalBrowser", "downloadDocuments", request("job-0000000000000001").put("background", true));
        assertEquals(queued.toString(), "queued", queued.getJSONObject("data").getString("status"));
        JSONObject failed = awaitJob("job-0000000000000001", "failed");
        assertEquals(failed.toString(), "failed", failed.getString("status"));
        assertFalse(failed.getBoolean("available"));
    }

    @Test
    public void exportRequestsAreCheckedAndJobsCancelledResumedOrRefusedForDelivery() throws Exception {
        signIn();
        onWifi(host);
        assertEquals("Selecciona al menos un movimiento con PDF.", error(request("job-0000000000000003").put("documents", new JSONArray())));
        assertEquals("La autorizacion previa de cantidad de documentos no es valida.", error(request("job-0000000000000003").put("maxDocuments", 2)));
        assertEquals("La sesion de PelbeFen cambio. Volve a ingresar antes de exportar.", error(request("job-0000000000000003").put("ownerBinding", "owner-2")));
        assertEquals("La autorizacion de descarga no coincide con la seleccion o el formato.",
                error(request("job-0000000000000003").put("background", true).put("outputMode", "original")));
        host.call("PortalBrowser", "downloadDocuments", request("job-0000000000000003").put("background", true));
        JSONObject failed = awaitJob("job-0000000000000003", "failed");
        assertEquals("El identificador de descarga pertenece a otra seleccion.",
                error(request("job-0000000000000003").put("background", true).put("payloadFingerprint", "cd".repeat(32))));
        assertTrue(failed.toString(), failed.getBoolean("canResume"));
        JSONObject owner = new JSONObject().put("ownerBinding", "owner-1").put("jobId", "job-0000000000000003");
        assertTrue(host.call("PortalBrowser", "deliverDocumentExport", owner).getJSONObject("data").getBoolean("opened"));
        host.waitFor(300);
        host.launch();
        host.waitFor(300);
        assertEquals("Esta descarga no esta disponible para guardar. Revisa su estado en Descargas.", ShadowToast.getTextOfLatestToast());
        assertEquals("queued", host.call("PortalBrowser", "resumeDocumentExport", owner).getJSONObject("data").getString("status"));
        assertEquals("failed", awaitJob("job-0000000000000003", "failed").getString("status"));
        host.broadcast("DocumentExportCancelReceiver", "ar.com.pelbefen.app.CANCEL_DOCUMENT_EXPORT",
                new JSONObject().put("pelbefen_export_job_id", "job-0000000000000003"));
        host.waitFor(300);
        assertEquals("canceled", job("job-0000000000000003").getString("status"));
        // The cancelled quota reservation is reported to the usage server, which stays unreachable: the report waits to retry.
        WorkInfo usage = WorkManager.getInstance(host.context()).getWorkInfosByTag(DocumentExportUsageWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, usage.getState());
        assertEquals(1, usage.getRunAttemptCount());
        assertFalse(host.call("PortalBrowser", "cancelDocumentExport", owner).getJSONObject("data").getBoolean("canceled"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "token-2"));
        assertEquals(0, host.call("PortalBrowser", "listDocumentExports", new JSONObject().put("ownerBinding", "owner-1"))
                .getJSONObject("data").getJSONArray("jobs").length());
    }

    @Test
    public void foregroundExportAsksBeforeUsingMobileDataAndReportsTheUnreachablePortal() throws Exception {
        signIn();
        String waiting = host.post("PortalBrowser", "downloadDocuments", request("job-0000000000000004"));
        host.waitFor(300);
        List<JSONObject> answers = new ArrayList<>();
        JSONObject cancel = host.call("PortalBrowser", "cancelDocumentExport",
                new JSONObject().put("ownerBinding", "owner-1").put("jobId", "job-0000000000000004"), 10_000, answers::add);
        assertTrue(cancel.getJSONObject("data").getBoolean("canceled"));
        answers.removeIf(message -> !waiting.equals(message.optString("callbackId")));
        assertTrue(answers.toString(), answers.get(0).getJSONObject("data").getBoolean("canceled"));
        String listener = host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "pdfExportProgress"));
        String id = host.post("PortalBrowser", "downloadDocuments", request("job-0000000000000002"));
        host.waitFor(300);
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descargar sin Wi-Fi", shadowOf(consent).getTitle().toString());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answers = new ArrayList<>();
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline
                && answers.stream().noneMatch(message -> id.equals(message.optString("callbackId"))); ) {
            host.waitFor(200);
            answers.addAll(host.drain());
        }
        assertTrue(answers.toString(), answers.stream().anyMatch(message -> listener.equals(message.optString("callbackId"))
                && "start".equals(message.optJSONObject("data").optString("stage"))));
        answers.removeIf(message -> !id.equals(message.optString("callbackId")));
        JSONObject result = answers.get(0).getJSONObject("data");
        assertFalse(result.toString(), result.getBoolean("ok"));
        assertEquals("unavailable", result.getJSONArray("skipped").getJSONObject(0).getString("code"));
    }
}
