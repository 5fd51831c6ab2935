/*
 * Posts a JSON usage request to a fixed list of license API bases and returns the HTTP status with
 * the parsed JSON reply. It moves to the next base only after a plain network failure. A
 * caller-supplied Checkpoint is checked before each attempt, around the network exchange inside
 * the interceptor, around body writing and on every response chunk. A failed checkpoint is wrapped
 * in Stop, escapes the fallback loop, and has its own exception rethrown. Only two request shapes
 * pass validation, and all bases share one 35-second budget. Every other failure ends in the same
 * user-facing connection error.
 */
package ar.com.pelbefen.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLException;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

final class DocumentExportUsageTransport {
  /**
   * Bases are tried in this order, and a failure on the last one is final.
   */
  private static final String[] API_BASES = {
      "https://api-one.example/license-api/",
      "https://api-two.example/license-api/"
  };
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * This is 262144 bytes; a larger body aborts the whole post through a Stop instead of trying
   * another base.
   */
  static final int MAX_RESPONSE_BYTES = 256 * 1024;
  /**
   * All bases share this budget: if the first base uses 30 s, the second gets at most 5 s, and
   * once it is spent no further attempt starts.
   */
  static final long REQUEST_BUDGET_NANOS = TimeUnit.SECONDS.toNanos(35L);

  private DocumentExportUsageTransport() {}

  /**
   * Status is the raw HTTP code; payload is an empty JSONObject when the body is not valid JSON.
   */
  static final class Reply {
    final int status;
    final JSONObject payload;

    Reply(int status, JSONObject payload) {
      this.status = status;
      this.payload = payload;
    }
  }

  /**
   * verify throws to abort the exchange, and a single post may call it many times.
   */
  interface Checkpoint {
    void verify() throws IOException;
  }

  /**
   * Executes one request within the remaining nanoseconds; the short post overload supplies the
   * real OkHttp call.
   */
  interface Attempt {
    Response execute(Request request, long remainingNanos) throws IOException;
  }

  /**
   * Marks aborts that must not fall back to another base; post unwraps original and rethrows it.
   */
  private static final class Stop extends IOException {
    final IOException original;

    Stop(IOException original) {
      super(original.getMessage());
      this.original = original;
    }
  }

  /**
   * With no cookies, no authenticators and no redirects, a 3xx or 401 comes back as a Reply. DNS
   * results are reordered so IPv4 addresses are tried first.
   */
  static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .cookieJar(CookieJar.NO_COOKIES)
      .authenticator(Authenticator.NONE)
      .proxyAuthenticator(Authenticator.NONE)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(true)
      .dns(hostname -> ipv4First(Dns.SYSTEM.lookup(hostname)))
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(22, TimeUnit.SECONDS)
      .writeTimeout(12, TimeUnit.SECONDS)
      .callTimeout(35, TimeUnit.SECONDS)
      .addNetworkInterceptor(chain -> {
        // The checkpoint arrives as the request tag set in post; a missing tag gives null, which
        // check rejects with pdf_usage_guard_required.
        Checkpoint checkpoint = chain.request().tag(Checkpoint.class);
        check(checkpoint);
        Response response = chain.proceed(chain.request());
        // If the checkpoint fails after headers arrive, the response is closed here because no
        // caller will ever receive it.
        try {
          check(checkpoint);
          return response;
        } catch (IOException stale) {
          response.close();
          throw stale;
        }
      })
      .build();

  static Reply post(
      String path,
      JSONObject payload,
      String token,
      String deviceId,
      String appVersion,
      Checkpoint checkpoint
  ) throws IOException {
    return post(
        path,
        payload,
        token,
        deviceId,
        appVersion,
        checkpoint,
        (request, remainingNanos) -> {
          Call call = HTTP.newCall(request);
          // Narrows the client's fixed 35-second call timeout to what is left of the shared
          // budget.
          call.timeout().timeout(remainingNanos, TimeUnit.NANOSECONDS);
          return call.execute();
        },
        System::nanoTime);
  }

  static Reply post(
      String path,
      JSONObject payload,
      String token,
      String deviceId,
      String appVersion,
      Checkpoint checkpoint,
      Attempt attempt,
      LongSupplier monotonicNanos
  ) throws IOException {
    // Validation runs before any network access, so a rejected request never leaves the device.
    requireReplaySafe(path, payload);
    // Serialized once, so the same bytes go to every base.
    byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
    long started = monotonicNanos.getAsLong();
    for (int index = 0; index < API_BASES.length; index++) {
      try {
        check(checkpoint);
        // Example: started at 0 and now at 36 s gives a negative remainder, which throws a plain
        // IOException that the catch below turns into the final connection error.
        long remainingNanos = REQUEST_BUDGET_NANOS - (monotonicNanos.getAsLong() - started);
        if (remainingNanos <= 0L) {
          throw connectionError();
        }
        Request request = new Request.Builder()
            .url(PelbefenApiTransportPolicy.requireAllowedUri(API_BASES[index] + path).toString())
            .tag(Checkpoint.class, checkpoint)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer " + token)
            .header("X-License-Device", deviceId)
            .header("X-Extension-Version", "mobile-" + appVersion)
            .post(singleSendBody(body, checkpoint))
            .build();
        /*
         * El Response se lee dentro del try para que cualquier abort posterior
         * a las cabeceras libere este body.
         */
        try (Response responseValue = attempt.execute(request, remainingNanos)) {
          check(checkpoint);
          byte[] responseBytes;
          try {
            responseBytes = readLimited(responseValue, checkpoint);
          } catch (Stop stop) {
            throw stop;
          } catch (IOException readError) {
            throw new Stop(connectionError());
          }
          check(checkpoint);
          JSONObject json;
          try {
            json = new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
          } catch (Exception parseError) {
            json = new JSONObject();
          }
          return new Reply(responseValue.code(), json);
        }
      } catch (Stop stop) {
        throw stop.original;
      } catch (IOException error) {
        // A stale checkpoint reports its own error here rather than the generic connection
        // message.
        try {
          check(checkpoint);
        } catch (Stop stop) {
          throw stop.original;
        }
        // Only socket, timeout, DNS or EOF failures on a base other than the last continue the
        // loop; anything else throws at once.
        if (!networkFailure(error) || index == API_BASES.length - 1) {
          throw connectionError();
        }
      }
    }
    throw connectionError();
  }

  /*
   * Solo se admiten la consulta rapida de PDF original sin consumo y las
   * operaciones de trabajos PDF con identificador y huella validos.
   */
  private static void requireReplaySafe(String path, JSONObject payload) throws IOException {
    // consume must be exactly Boolean.FALSE; a missing key or the string "false" fails this shape.
    boolean quickOriginalCheck = payload != null
        && "limits/check".equals(path)
        && "original_pdf".equals(payload.optString("action"))
        && Boolean.FALSE.equals(payload.opt("consume"));
    // job_id must be 16 to 128 characters and start alphanumeric, the fingerprint must be 64
    // lowercase hex digits, and the operation must be reserve, confirm or cancel.
    boolean readOnlyPdfJobInspection = payload != null
        && "limits/pdf-jobs".equals(path)
        && payload.optString("job_id").matches("^[A-Za-z0-9][A-Za-z0-9._:-]{15,127}$")
        && payload.optString("payload_fingerprint").matches("^[a-f0-9]{64}$")
        && (
            "reserve".equals(payload.optString("operation"))
                || "confirm".equals(payload.optString("operation"))
                || "cancel".equals(payload.optString("operation"))
        );
    // A null payload fails both shapes and is rejected here.
    if (!quickOriginalCheck && !readOnlyPdfJobInspection) {
      throw new IOException("pdf_usage_operation_invalid");
    }
  }

  /*
   * Cuerpo de longitud conocida que se envia una sola vez y verifica el
   * checkpoint antes y despues de escribir.
   */
  private static RequestBody singleSendBody(byte[] body, Checkpoint checkpoint) {
    // isOneShot tells OkHttp never to transmit this body a second time on the same call.
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return JSON;
      }

      @Override
      public long contentLength() {
        return body.length;
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        // A stale checkpoint stops the upload before any byte is written.
        check(checkpoint);
        sink.write(body);
        check(checkpoint);
      }

      @Override
      public boolean isOneShot() {
        return true;
      }
    };
  }

  /**
   * Stable partition: [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b]. Duplicates are kept, and
   * an empty list gives an empty list.
   */
  static List<InetAddress> ipv4First(List<InetAddress> resolved) {
    List<InetAddress> ordered = new ArrayList<>(resolved.size());
    for (InetAddress address : resolved) {
      if (address instanceof Inet4Address) {
        ordered.add(address);
      }
    }
    for (InetAddress address : resolved) {
      if (!(address instanceof Inet4Address)) {
        ordered.add(address);
      }
    }
    return ordered;
  }

  private static byte[] readLimited(Response response, Checkpoint checkpoint) throws IOException {
    // A missing body reads as an empty byte array, which later parses to an empty payload.
    InputStream input = response.body() == null ? null : response.body().byteStream();
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (stream != null) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
          check(checkpoint);
          // The limit is checked before writing, so exactly 262144 bytes pass and a single extra
          // byte aborts the post.
          if (output.size() + read > MAX_RESPONSE_BYTES) {
            throw new Stop(new IOException(
                "La respuesta de PelbeFen supera el limite permitido. El archivo sigue listo en Descargas."
            ));
          }
          output.write(chunk, 0, read);
        }
      }
      return output.toByteArray();
    }
  }

  /**
   * A null checkpoint counts as a failed check, not as "no check".
   */
  private static void check(Checkpoint checkpoint) throws Stop {
    if (checkpoint == null) {
      throw new Stop(new IOException("pdf_usage_guard_required"));
    }
    try {
      checkpoint.verify();
    } catch (IOException stale) {
      throw new Stop(stale);
    }
  }

  private static boolean networkFailure(IOException error) {
    // TLS errors never fall back to another base.
    if (error instanceof SSLException) {
      return false;
    }
    return error instanceof SocketException
        || error instanceof SocketTimeoutException
        || error instanceof UnknownHostException
        || error instanceof EOFException;
  }

  /**
   * This same message ends every final failure that is not a Stop.
   */
  private static IOException connectionError() {
    return new IOException(
        "El archivo esta listo, pero no pude conectar con PelbeFen para autorizar Guardar o Compartir. " +
            "Revisa la conexion y volve a intentarlo desde Descargas; no hace falta descargarlo de nuevo.");
  }
}
