/*
 * Writes a byte array to a stream obtained from destination, calling guard.verify before opening,
 * after opening, before each block, around the flush and after closing, so a throwing guard stops
 * the write and the stream is still closed.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.io.OutputStream;

/** Escritura ICS por bloques, verificando el guard antes y después de cada paso. */
final class CalendarExportWriter {
  interface Destination {
    OutputStream open() throws IOException;
  }

  interface Guard {
    void verify() throws IOException;
  }

  private CalendarExportWriter() {
  }

  static void write(byte[] content, Destination destination, Guard guard) throws IOException {
    guard.verify();
    try (OutputStream stream = destination.open()) {
      if (stream == null) throw new IOException("Destino no disponible.");
      guard.verify();
      // Blocks hold 16,384 bytes, so 40,000 bytes are written as 16,384, 16,384 and 7,232.
      for (int offset = 0; offset < content.length; offset += 16_384) {
        guard.verify();
        stream.write(content, offset, Math.min(16_384, content.length - offset));
      }
      guard.verify();
      stream.flush();
      guard.verify();
    }
    guard.verify();
  }
}
