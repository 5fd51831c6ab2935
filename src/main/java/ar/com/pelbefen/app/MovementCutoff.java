/*
 * Derives and matches string keys that identify a movement record held as a JSONObject, so the
 * record can be recognised again later even if its text changes slightly. keysForMovement builds
 * several versioned keys from the record's fields: literal v3, hashed h1, presentation-stamp r2,
 * URL u1 and remote-id i1. matches parses each stored key's version prefix and compares the
 * movement's normalized fields against that key. sanitize and merge dedupe key arrays in
 * first-seen order and cap both their count and their length. Everything is static, and
 * comparisons go through clean and loose, so whitespace, case, accents and punctuation do not
 * count.
 */
package ar.com.pelbefen.app;

import android.net.Uri;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovementCutoff {
  /**
   * Caps how many keys append accepts, json emits and matches scans.
   */
  static final int MAX_KEYS = 6000;
  /**
   * limited truncates every stored key to this length, and safeLiteralKey refuses to compare
   * literal keys that reach it.
   */
  static final int MAX_KEY_LENGTH = 1000;
  private static final int MAX_URL_KEY_LENGTH = 850;
  private static final int MAX_DESCRIPTION_KEY_LENGTH = 640;

  private MovementCutoff() {
  }

  /**
   * Each entry is whitespace-collapsed and cut to MAX_KEY_LENGTH; empty entries and repeats are
   * dropped, keeping the first occurrence's position.
   */
  static JSONArray sanitize(JSONArray input) {
    Set<String> keys = new LinkedHashSet<>();
    append(keys, input);
    return json(keys);
  }

  /**
   * Keys from left come first; right only fills the room left below MAX_KEYS, since append stops
   * once the set is full.
   */
  static JSONArray merge(JSONArray left, JSONArray right) {
    Set<String> keys = new LinkedHashSet<>();
    append(keys, left);
    append(keys, right);
    return json(keys);
  }

  static JSONArray keysForMovement(JSONObject movement) {
    Set<String> keys = new LinkedHashSet<>();
    // A null movement yields an empty array.
    if (movement == null) return new JSONArray();

    String date = clean(movement.optString("date", ""));
    String typeLoose = loose(first(movement, "type", "kind", "category"));
    String folioLoose = loose(first(movement, "folio", "fojas", "fs"));
    String description = first(movement, "description", "title", "text");
    // Falling back to the type lets a record with only a type still get v3 and h1 keys.
    if (description.isEmpty()) description = first(movement, "type", "kind", "category");
    String descriptionLoose = loose(description);
    String typeKey = loosePart(typeLoose, 240);
    String folioKey = loosePart(folioLoose, 120);
    String descriptionKey = loosePart(descriptionLoose, MAX_DESCRIPTION_KEY_LENGTH);

    // v3 and h1 need a date plus a type or description. The date here is only cleaned, not
    // normalized; matchesKey normalizes both sides through sameDate.
    if (!date.isEmpty() && (!descriptionKey.isEmpty() || !typeKey.isEmpty())) {
      String v3 = "v3|" + date + "|" + typeKey + "|" + folioKey + "|" + descriptionKey;
      // Literal keys are only kept when none of their parts had to be truncated.
      if (typeLoose.length() < 240 && folioLoose.length() < 120 && descriptionLoose.length() < MAX_DESCRIPTION_KEY_LENGTH && v3.length() < MAX_KEY_LENGTH) keys.add(v3);
      // The h1 key is added even when the literal v3 is skipped for length, so long records still
      // have an exact-match key.
      keys.add(movementHashKey(movement));
    }

    Presentation presentation = presentation(movement, description);
    // r2 needs a title left after removing the stamp, and a presentation date or time, either
    // parsed from the stamp or given as a field.
    if (!date.isEmpty() && !presentation.title.isEmpty() && (!presentation.date.isEmpty() || !presentation.time.isEmpty())) {
      // The folio part is digits only, so folio "fs. 10 a 12" contributes "10/12".
      keys.add(limited("r2|" + date + "|" + typeKey + "|" + canonicalFolio(movement) + "|" + presentation.date + "|" + presentation.time + "|" + keyPart(presentation.title, MAX_DESCRIPTION_KEY_LENGTH)));
    }

    String url = stableUrl(first(movement, "url", "link", "downloadUrl", "pdfUrl", "documentUrl"));
    if (!date.isEmpty() && !url.isEmpty()) keys.add(limited("u1|" + date + "|" + url));

    // Each id is read from the movement first and from its metadata object only when the top-level
    // value is empty.
    JSONObject metadata = movement.optJSONObject("metadata");
    addId(keys, "act", firstValue(movement, metadata, "actId"));
    addId(keys, "document", firstValue(movement, metadata, "documentId"));
    addId(keys, "novelty", firstValue(movement, metadata, "novedadId"));
    addId(keys, "external", firstValue(movement, metadata, "externalId"));
    return json(keys);
  }

  /**
   * Stored knownMovementKeys are tried first, at most MAX_KEYS of them; latestMovementKey is the
   * fallback. The first key that matches returns true.
   */
  static boolean matches(JSONObject movement, JSONObject latest) {
    if (movement == null || latest == null) return false;
    JSONArray keys = latest.optJSONArray("knownMovementKeys");
    if (keys != null) {
      for (int index = 0; index < keys.length() && index < MAX_KEYS; index += 1) {
        if (matchesKey(movement, keys.optString(index, ""))) return true;
      }
    }
    return matchesKey(movement, latest.optString("latestMovementKey", ""));
  }

  static boolean matchesKey(JSONObject movement, String rawKey) {
    String key = clean(rawKey);
    if (movement == null || key.isEmpty()) return false;
    // The -1 limit keeps trailing empty parts. join re-glues the tail, so a description containing
    // '|' is still compared whole.
    String[] parts = key.split("\\|", -1);
    if (parts.length == 0) return false;
    String version = parts[0].toLowerCase(Locale.ROOT);

    if ("v3".equals(version) && parts.length >= 5) {
      // A key whose parts reach any truncation limit is rejected here, leaving such records to
      // their h1 or other keys.
      if (!safeLiteralKey(key, parts[2], parts[3], join(parts, 4))) return false;
      // Type and folio must be loosely equal, so both empty also counts as equal. The description
      // must be non-empty and falls back through the type fields just as keysForMovement does.
      return sameDate(movement.optString("date", ""), parts[1])
          && equalPart(first(movement, "type", "kind", "category"), parts[2], 240)
          && equalPart(first(movement, "folio", "fojas", "fs"), parts[3], 120)
          && samePart(first(movement, "description", "title", "text", "type", "kind", "category"), join(parts, 4), MAX_DESCRIPTION_KEY_LENGTH);
    }
    // The v2 layout is date|time|type|folio|description. Time, type and folio only have to agree
    // when both sides have a value, and the description has no type fallback.
    if ("v2".equals(version) && parts.length >= 6) {
      if (!safeLiteralKey(key, parts[3], parts[4], join(parts, 5))) return false;
      return sameDate(movement.optString("date", ""), parts[1])
          && optionalSame(first(movement, "time", "hora"), parts[2])
          && optionalSamePart(first(movement, "type", "kind", "category"), parts[3], 240)
          && optionalSamePart(first(movement, "folio", "fojas", "fs"), parts[4], 120)
          && samePart(first(movement, "description", "title", "text"), join(parts, 5), MAX_DESCRIPTION_KEY_LENGTH);
    }
    if ("u1".equals(version) && parts.length >= 3) {
      return sameDate(movement.optString("date", ""), parts[1])
          && sameUrl(first(movement, "url", "link", "downloadUrl", "pdfUrl", "documentUrl"), join(parts, 2));
    }
    // The presentation is rebuilt the same way keysForMovement does it. Stamp dates are compared
    // normalized and times loosely, and the movement must itself carry a stamp date or time.
    if ("r2".equals(version) && parts.length >= 7) {
      Presentation presentation = presentation(movement, first(movement, "description", "title", "text", "type", "kind", "category"));
      return sameDate(movement.optString("date", ""), parts[1])
          && equalPart(first(movement, "type", "kind", "category"), parts[2], 240)
          && equalPart(canonicalFolio(movement), parts[3], 120)
          && normalizedDate(presentation.date).equals(normalizedDate(parts[4]))
          && loose(presentation.time).equals(loose(parts[5]))
          && (!presentation.date.isEmpty() || !presentation.time.isEmpty())
          && samePart(presentation.title, join(parts, 6), MAX_DESCRIPTION_KEY_LENGTH);
    }
    // An unknown kind leaves remoteId empty, so the non-empty id cannot equal it and the key
    // fails.
    if ("i1".equals(version) && parts.length >= 3) {
      String kind = loose(parts[1]);
      String id = loose(join(parts, 2));
      JSONObject metadata = movement.optJSONObject("metadata");
      String remoteId = "";
      if ("act".equals(kind)) remoteId = firstValue(movement, metadata, "actId");
      else if ("document".equals(kind)) remoteId = firstValue(movement, metadata, "documentId");
      else if ("novelty".equals(kind)) remoteId = firstValue(movement, metadata, "novedadId");
      else if ("external".equals(kind)) remoteId = firstValue(movement, metadata, "externalId");
      return !id.isEmpty() && id.equals(loose(remoteId));
    }
    if ("h1".equals(version) && parts.length >= 3) {
      // The hash is recomputed and compared with the whole key, case-insensitively.
      return movementHashKey(movement).equalsIgnoreCase(key);
    }
    // Unversioned keys: date|type|folio|description.
    if (parts.length >= 4) {
      // In this layout parts[0] is the date, with type, folio and description shifted down by one.
      if (!safeLiteralKey(key, parts[1], parts[2], join(parts, 3))) return false;
      return sameDate(movement.optString("date", ""), parts[0])
          && optionalSamePart(first(movement, "type", "kind", "category"), parts[1], 240)
          && optionalSamePart(first(movement, "folio", "fojas", "fs"), parts[2], 120)
          && samePart(first(movement, "description", "title", "text"), join(parts, 3), MAX_DESCRIPTION_KEY_LENGTH);
    }
    return false;
  }

  private static void append(Set<String> target, JSONArray input) {
    if (input == null) return;
    // Reading stops once the set reaches MAX_KEYS; later entries, even new ones, are ignored.
    for (int index = 0; index < input.length() && target.size() < MAX_KEYS; index += 1) {
      String key = limited(input.optString(index, ""));
      if (!key.isEmpty()) target.add(key);
    }
  }

  /**
   * Writes the keys in insertion order, at most MAX_KEYS of them.
   */
  private static JSONArray json(Set<String> keys) {
    JSONArray output = new JSONArray();
    int emitted = 0;
    for (String key : keys) {
      if (emitted++ >= MAX_KEYS) break;
      output.put(key);
    }
    return output;
  }

  private static void addId(Set<String> keys, String kind, String id) {
    String remoteId = clean(id);
    // Produces "i1|kind|id"; an empty id adds nothing.
    if (!remoteId.isEmpty()) keys.add(limited("i1|" + kind + "|" + remoteId));
  }

  /**
   * folioFrom and folioTo each give their first run of digits. Only when both give nothing are all
   * digit runs of folio used, e.g. "fs. 3-4" becomes "3/4".
   */
  private static String canonicalFolio(JSONObject movement) {
    List<String> numbers = new ArrayList<>();
    String from = digitsFrom(first(movement, "folioFrom"));
    String to = digitsFrom(first(movement, "folioTo"));
    if (!from.isEmpty()) numbers.add(from);
    if (!to.isEmpty()) numbers.add(to);
    if (numbers.isEmpty()) {
      Matcher matcher = Pattern.compile("\\d+").matcher(first(movement, "folio", "fojas", "fs"));
      while (matcher.find()) numbers.add(matcher.group());
    }
    return String.join("/", numbers);
  }

  private static String digitsFrom(String value) {
    Matcher matcher = Pattern.compile("\\d+").matcher(clean(value));
    return matcher.find() ? matcher.group() : "";
  }

  private static Presentation presentation(JSONObject movement, String rawTitle) {
    String title = clean(rawTitle);
    String date = "";
    String time = "";
    // Matches a bracketed stamp such as "[Presentado 5/3/24 10:30]": a day, month and
    // optional-century year, then an optional H:MM time.
    Matcher matcher = Pattern.compile(
        "\\[\\s*Presentad[oa]\\s+(\\d{1,2}[/. -]\\d{1,2}[/. -](?:19|20)?\\d{2})(?:\\s+([0-2]?\\d:[0-5]\\d))?\\s*\\]",
        Pattern.CASE_INSENSITIVE).matcher(title);
    if (matcher.find()) {
      date = clean(matcher.group(1));
      time = clean(matcher.group(2));
    }
    // Every bracketed Presentad stamp is stripped from the title, including ones whose date did
    // not match the pattern above.
    title = clean(title.replaceAll("(?i)\\[\\s*Presentad[oa][^\\]]*\\]", " "));
    String presentationDate = first(movement, "presentationDate", "fechaPresentacion", "presentationAt", "presentedAt", "submittedAt");
    String presentationTime = first(movement, "presentationTime", "horaPresentacion");
    // Explicit presentation fields win over values parsed from the stamp.
    return new Presentation(title, presentationDate.isEmpty() ? date : presentationDate, presentationTime.isEmpty() ? time : presentationTime);
  }

  private static String firstValue(JSONObject first, JSONObject second, String key) {
    String value = first == null ? "" : scalar(first.opt(key));
    return value.isEmpty() && second != null ? scalar(second.opt(key)) : value;
  }

  /**
   * Returns the first non-empty value among the keys in order. Non-string values such as numbers
   * are used as their String.valueOf text.
   */
  private static String first(JSONObject object, String... keys) {
    if (object == null) return "";
    for (String key : keys) {
      String value = scalar(object.opt(key));
      if (!value.isEmpty()) return value;
    }
    return "";
  }

  private static String scalar(Object value) {
    // JSON null and a missing key both become the empty string.
    return value == null || value == JSONObject.NULL ? "" : clean(String.valueOf(value));
  }

  private static String join(String[] values, int fromIndex) {
    StringBuilder output = new StringBuilder();
    for (int index = fromIndex; index < values.length; index += 1) {
      if (index > fromIndex) output.append('|');
      output.append(values[index]);
    }
    return output.toString();
  }

  private static boolean sameDate(String left, String right) {
    String leftDate = normalizedDate(left);
    String rightDate = normalizedDate(right);
    // An empty normalized date never matches, not even another empty one.
    return !leftDate.isEmpty() && leftDate.equals(rightDate);
  }

  /**
   * Yields yyyymmdd. ISO year-month-day is tried first, then day/month/year with '/', '.' or '-'.
   * Text matching neither pattern is compared loosely as is.
   */
  private static String normalizedDate(String value) {
    String text = clean(value);
    Matcher iso = Pattern.compile("\\b((?:19|20)\\d{2})-([01]?\\d)-([0-3]?\\d)\\b").matcher(text);
    if (iso.find()) return iso.group(1) + pad(iso.group(2)) + pad(iso.group(3));
    Matcher eu = Pattern.compile("\\b([0-3]?\\d)[/.-]([01]?\\d)[/.-]((?:19|20)?\\d{2})\\b").matcher(text);
    if (eu.find()) {
      String year = eu.group(3);
      // Two-digit years of 70 and above go to the 1900s and the rest to the 2000s, so 69 becomes
      // 2069 and 70 becomes 1970.
      if (year.length() == 2) year = (Integer.parseInt(year) >= 70 ? "19" : "20") + year;
      return year + pad(eu.group(2)) + pad(eu.group(1));
    }
    return loose(text);
  }

  private static String pad(String value) {
    try {
      // Left-pads to two digits, so "5" becomes "05"; text that does not parse is returned
      // unchanged.
      return String.format(Locale.ROOT, "%02d", Integer.parseInt(value));
    } catch (Exception ignored) {
      return value;
    }
  }

  private static boolean same(String left, String right) {
    String a = loose(left);
    String b = loose(right);
    // Unlike equal, same requires a non-empty value, so two blanks do not match.
    return !a.isEmpty() && a.equals(b);
  }

  private static boolean equal(String left, String right) {
    return loose(left).equals(loose(right));
  }

  private static boolean samePart(String left, String right, int maxLength) {
    String leftLoose = loosePart(left, maxLength);
    String rightLoose = loosePart(right, maxLength);
    return !leftLoose.isEmpty() && leftLoose.equals(rightLoose);
  }

  private static boolean equalPart(String left, String right, int maxLength) {
    return loosePart(left, maxLength).equals(loosePart(right, maxLength));
  }

  private static boolean optionalSamePart(String left, String right, int maxLength) {
    // Passes when either side is blank; otherwise the loose, truncated values must be equal.
    return clean(left).isEmpty() || clean(right).isEmpty() || equalPart(left, right, maxLength);
  }

  private static boolean optionalSame(String left, String right) {
    return clean(left).isEmpty() || clean(right).isEmpty() || same(left, right);
  }

  /**
   * Uses the same thresholds keysForMovement checks before it adds a v3 key.
   */
  private static boolean safeLiteralKey(String key, String typeKey, String folioKey, String descriptionKey) {
    return key.length() < MAX_KEY_LENGTH
        && loose(typeKey).length() < 240
        && loose(folioKey).length() < 120
        && loose(descriptionKey).length() < MAX_DESCRIPTION_KEY_LENGTH;
  }

  private static boolean sameUrl(String left, String right) {
    String a = stableUrl(left);
    String b = stableUrl(right);
    return !a.isEmpty() && a.equals(b);
  }

  /**
   * Lower-cases the scheme and authority, sorts query names and each name's values, and drops
   * every "download" parameter. The whole result is lower-cased and cut to 850 characters, so a
   * query b=2&download=true&a=1 becomes a=1&b=2.
   */
  private static String stableUrl(String value) {
    String raw = clean(value);
    if (raw.isEmpty()) return "";
    try {
      Uri uri = Uri.parse(raw);
      List<String> names = new ArrayList<>(uri.getQueryParameterNames());
      Collections.sort(names);
      Uri.Builder builder = new Uri.Builder()
          .scheme(clean(uri.getScheme()).toLowerCase(Locale.ROOT))
          .encodedAuthority(clean(uri.getEncodedAuthority()).toLowerCase(Locale.ROOT))
          .encodedPath(uri.getEncodedPath());
      for (String name : names) {
        if ("download".equalsIgnoreCase(name)) continue;
        List<String> values = new ArrayList<>(uri.getQueryParameters(name));
        Collections.sort(values);
        for (String item : values) builder.appendQueryParameter(name, item);
      }
      return keyPart(builder.build().toString().toLowerCase(Locale.ROOT), MAX_URL_KEY_LENGTH);
    } catch (Exception ignored) {
      // If Uri handling throws, only download=true is removed by regex; parameters are not
      // reordered.
      return keyPart(raw.replaceAll("(?i)([?&])download=true(?:&|$)", "$1").replaceAll("[?&]$", "").toLowerCase(Locale.ROOT), MAX_URL_KEY_LENGTH);
    }
  }

  /**
   * Strips accents through NFD decomposition and replaces each run of other characters with one
   * space, so "Cédula  N°5" becomes "cedula n 5".
   */
  private static String loose(String value) {
    return Normalizer.normalize(clean(value), Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT)
        .replaceAll("[^a-z0-9]+", " ")
        .trim();
  }

  private static String loosePart(String value, int maxLength) {
    String normalized = loose(value);
    // Trimming after the cut removes a space left dangling by truncation.
    if (normalized.length() > maxLength) normalized = normalized.substring(0, maxLength);
    return normalized.trim();
  }

  private static String movementHashKey(JSONObject movement) {
    String description = first(movement, "description", "title", "text");
    if (description.isEmpty()) description = first(movement, "type", "kind", "category");
    // The date lookup here checks more field names than keysForMovement does, and it normalizes
    // the date.
    String material = String.join("|",
        normalizedDate(first(movement, "date", "fecha", "movementDate", "fechaMovimiento", "dateTime", "datetime", "createdAt", "updatedAt")),
        loose(first(movement, "type", "kind", "category")),
        loose(first(movement, "folio", "fojas", "fs")),
        loose(description));
    // The key is "h1|" plus the material's length, then two 8-digit hex hashes of it: forward,
    // then reversed.
    return "h1|" + material.length() + "|" + fnv1a32(material, false) + fnv1a32(material, true);
  }

  // 32-bit FNV-1a over the characters, optionally walked back to front.
  private static String fnv1a32(String value, boolean reverse) {
    // Multiplication overflows as 32-bit int arithmetic, and %08x prints the int's bits as
    // unsigned hex.
    int hash = 0x811c9dc5;
    if (reverse) {
      for (int index = value.length() - 1; index >= 0; index -= 1) hash = (hash ^ value.charAt(index)) * 0x01000193;
    } else {
      for (int index = 0; index < value.length(); index += 1) hash = (hash ^ value.charAt(index)) * 0x01000193;
    }
    return String.format(Locale.ROOT, "%08x", hash);
  }

  private static String keyPart(String value, int maxLength) {
    String text = clean(value);
    // Plain truncation with no loose normalization, so the text keeps its case and punctuation.
    return text.length() <= maxLength ? text : text.substring(0, maxLength);
  }

  private static String clean(String value) {
    if (value == null) return "";
    // Turns null into "", collapses each whitespace run to one space and trims the ends.
    return value.replaceAll("\\s+", " ").trim();
  }

  /**
   * Applied to every stored key, so no key can exceed MAX_KEY_LENGTH.
   */
  private static String limited(String value) {
    String text = clean(value);
    return text.length() <= MAX_KEY_LENGTH ? text : text.substring(0, MAX_KEY_LENGTH);
  }

  /**
   * Holds a title with its presentation stamp removed, plus the stamp's date and time text as
   * found (empty when absent).
   */
  private static final class Presentation {
    final String title;
    final String date;
    final String time;

    Presentation(String title, String date, String time) {
      this.title = title;
      this.date = date;
      this.time = time;
    }
  }
}
