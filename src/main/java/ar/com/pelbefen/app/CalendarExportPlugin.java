/*
 * Offers two Capacitor methods. save writes an iCalendar string to a file the user picks in the
 * system create-document screen, and openCalendar opens a link on one of three calendar web hosts.
 * save validates the content, captures a DocumentExportGuard and remembers the callback id;
 * calendarSaved accepts only the result for that id and then hands the write to
 * CalendarExportWriter on a background thread. Only one save can be pending, and destroying the
 * plugin clears that state and shuts down the executor.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Guarda calendarios con el selector nativo de documentos. */
@CapacitorPlugin(name = "CalendarExport")
public class CalendarExportPlugin extends Plugin {
  /**
   * A single worker thread, so writes run off the UI thread, one at a time and in submission
   * order.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Empty means no picker is open. save and calendarSaved use it to allow only one export at a
   * time.
   */
  private String pendingCallbackId = "";
  private DocumentExportGuard pendingGuard;

  @PluginMethod
  public void save(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!pendingCallbackId.isEmpty()) {
        call.reject("Ya hay una exportación de Agenda abierta.");
        return;
      }
      try {
        String content = call.getString("content", "");
        // The content must start with the iCalendar header line ending in CRLF and be at most
        // 2,097,152 characters long.
        if (!content.startsWith("BEGIN:VCALENDAR\r\n") || content.length() > 2_097_152) {
          throw new IllegalArgumentException("El calendario es inválido o demasiado grande.");
        }
        pendingGuard = DocumentExportGuard.capture(getContext(), call.getData());
        pendingCallbackId = call.getCallbackId();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/calendar");
        intent.putExtra(Intent.EXTRA_TITLE, "PelbeFen-agenda.ics");
        startActivityForResult(call, intent, "calendarSaved");
      } catch (Exception error) {
        // Resets the state so that a failed launch does not block later saves.
        pendingGuard = null;
        pendingCallbackId = "";
        call.reject("No pude abrir la exportación de Agenda. " + error.getMessage());
      }
    });
  }

  @ActivityCallback
  private void calendarSaved(PluginCall call, ActivityResult result) {
    if (call == null) {
      pendingGuard = null;
      pendingCallbackId = "";
      return;
    }
    DocumentExportGuard guard = pendingGuard;
    // A result whose id differs from the pending one is rejected, and the pending state is cleared
    // in either case.
    boolean matchesPendingCall = call.getCallbackId().equals(pendingCallbackId);
    pendingGuard = null;
    pendingCallbackId = "";
    if (!matchesPendingCall || guard == null) {
      call.reject("La sesión de exportación ya no está disponible.");
      return;
    }
    Uri uri = result.getData() != null ? result.getData().getData() : null;
    // A cancelled picker or a missing URI resolves with saved false instead of rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
      call.resolve(new JSObject().put("saved", false));
      return;
    }
    executor.execute(() -> {
      try {
        String content = call.getString("content", "");
        CalendarExportWriter.write(
          content.getBytes(StandardCharsets.UTF_8),
          () -> getContext().getContentResolver().openOutputStream(uri, "w"),
          () -> guard.verify(getContext())
        );
        call.resolve(new JSObject().put("saved", true));
      } catch (Exception error) {
        call.reject("No se pudo guardar el calendario. Revisá el archivo de destino antes de reintentar.");
      }
    });
  }

  @PluginMethod
  public void openCalendar(PluginCall call) {
    try {
      DocumentExportGuard guard = DocumentExportGuard.capture(getContext(), call.getData());
      String urlText = call.getString("url", "");
      Uri uri = Uri.parse(urlText);
      String host = uri.getHost();
      // Only https links with an exact host match and no user info pass; a subdomain or another
      // scheme is rejected.
      if (!"https".equals(uri.getScheme())
          || uri.getUserInfo() != null
          || (!"calendar.google.com".equals(host)
            && !"outlook.live.com".equals(host)
            && !"outlook.office.com".equals(host))) {
        call.reject("El enlace de calendario no es válido.");
        return;
      }
      getActivity().runOnUiThread(() -> {
        try {
          // The external view starts only if the guard captured before validation still holds.
          guard.runWhileCurrent(getContext(), () -> getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)));
          call.resolve(new JSObject().put("opened", true));
        } catch (Exception error) {
          call.reject("No pude abrir el calendario externo.");
        }
      });
    } catch (Exception error) {
      // A failure while capturing the guard or parsing the link is reported as a changed session.
      call.reject("La sesión cambió. Volvé a abrir Agenda.");
    }
  }

  @Override
  protected void handleOnDestroy() {
    pendingGuard = null;
    pendingCallbackId = "";
    // shutdown lets an already queued write finish but accepts no new tasks.
    executor.shutdown();
  }
}
