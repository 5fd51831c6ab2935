/*
 * Pure rules for deciding whether case identifiers (expedients) seen on portal pages refer to the
 * same case, for building fingerprints, and for a few panel predicates. Comparison gets looser in
 * stages. First, an exact reference comparison through PortalImportPjnReference applies when a
 * value holds three or more '/'. Next comes text equality that ignores accents and punctuation.
 * Last, parsed PJN number keys are compared, with an optional camera prefix. scanIdentityMatches,
 * and manualIdentityMatches through it, rely on pageIdentityMatches for the detected values.
 */
package ar.com.pelbefen.app;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PortalCaseRules {
    private PortalCaseRules() {}

    static boolean shouldClearKnownContext(
            String currentExpedient,
            boolean accepted,
            String receivedExpedient,
            boolean eventHasSourceIdentity,
            boolean hardPortalTransition
    ) {
        // Only accepted events without a source identity can clear the context, and a hard
        // transition always clears them. Otherwise the context is cleared when a known expedient
        // is replaced by an empty or different one: current "A" with received "" gives true, while
        // an empty current value gives false.
        if (!accepted || eventHasSourceIdentity) return false;
        if (hardPortalTransition) return true;
        return !empty(currentExpedient)
                && (empty(receivedExpedient) || !currentExpedient.equals(receivedExpedient));
    }

    static boolean pageIdentityMatches(
            String leftSource,
            String rightSource,
            String leftExpedient,
            String rightExpedient
    ) {
        // Two non-empty sources that differ never match. When one source is empty, the other one
        // is used.
        if (!empty(leftSource) && !empty(rightSource) && !leftSource.equals(rightSource)) return false;
        String source = empty(leftSource) ? rightSource : leftSource;
        // For pjn, a multi-incident value on either side makes the exact reference comparison the
        // final answer, with no fallback to the looser rules below.
        if ("pjn".equals(source) && (
                multiIncidentShape(leftExpedient) || multiIncidentShape(rightExpedient)
        )) {
            return PortalImportPjnReference.exact(
                    PortalImportPjnReference.parse(leftExpedient),
                    PortalImportPjnReference.parse(rightExpedient)
            );
        }
        // A missing expedient on either side counts as compatible.
        if (empty(leftExpedient) || empty(rightExpedient)) return true;
        String left = normalized(leftExpedient);
        String right = normalized(rightExpedient);
        // "CIV 123/2020" and "civ-123-2020" both normalize to "civ1232020". For pjn, "123/20" also
        // matches "CIV 123/2020", because both parse to 123:2020 and one side has no camera.
        return left.equals(right) || "pjn".equals(source) && pjnNumbersMatch(leftExpedient, rightExpedient);
    }

    static String detectedFingerprint(
            String source,
            String expedient,
            String eventSourceKey,
            String portalPageKey
    ) {
        // The fingerprint falls back in order: the multi-incident reference (or the quoted raw
        // text when it does not parse), then the number, then eventSourceKey, then the normalized
        // page title. It is empty if none of these exists or the source is blank.
        String normalizedSource = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        if (normalizedSource.isEmpty()) return "";
        if ("pjn".equals(normalizedSource) && multiIncidentShape(expedient)) {
            JSONObject reference = PortalImportPjnReference.parse(expedient);
            return reference == null
                    ? normalizedSource + "|invalid-reference:"
                    + JSONObject.quote(expedient == null ? "" : expedient.trim())
                    : normalizedSource + "|reference:"
                    + PortalImportPjnReference.parts(reference).toString();
        }
        PjnNumber number = "pjn".equals(normalizedSource) ? pjnNumber(expedient) : null;
        // Source " PJN " with "CIV 123/2020" yields "pjn|number:civ:123:2020". A non-pjn source
        // uses the normalized text, so "Exp. 45/2021" gives "exp452021".
        String value = number == null ? normalized(expedient) : number.fingerprintKey();
        if (!value.isEmpty()) return normalizedSource + "|number:" + value;
        if (!empty(eventSourceKey)) return normalizedSource + "|" + eventSourceKey;
        String title = normalized(portalPageKey);
        if (title.isEmpty()) return "";
        return normalizedSource + "|title:" + title;
    }

    /** Delega en scanIdentityMatches. */
    static boolean manualIdentityMatches(
            String incomingSource,
            String existingSource,
            String sourceFilter,
            String incomingExpedient,
            String existingExpedient,
            String incomingPageKey,
            String existingPageKey
    ) {
        // Passes its arguments in order, so incomingSource becomes pageSource, existingSource
        // becomes pageKey, and sourceFilter becomes importedSource.
        return scanIdentityMatches(
                incomingSource,
                existingSource,
                sourceFilter,
                incomingExpedient,
                existingExpedient,
                incomingPageKey,
                existingPageKey
        );
    }

    static boolean scanIdentityMatches(
            String pageSource,
            String pageKey,
            String importedSource,
            String reference,
            String legacyExpedient,
            String detectedReference,
            String legacyDetectedExpedient
    ) {
        // pageSource must be non-empty and equal pageKey, and a non-empty importedSource must
        // equal it too.
        if (empty(pageSource) || !pageSource.equals(pageKey)) return false;
        if (!empty(importedSource) && !pageSource.equals(importedSource)) return false;
        // For pjn, a multi-incident detected value that fails the exact comparison rejects the
        // pair up front.
        if ("pjn".equals(pageSource) && (
                multiIncidentShape(detectedReference)
                        || multiIncidentShape(legacyDetectedExpedient)
        ) && !pageIdentityMatches(
                pageSource,
                pageKey,
                detectedReference,
                legacyDetectedExpedient
        )) return false;
        if (empty(reference) && empty(detectedReference)) return false;
        // When both references are present they must be equal character for character. A complete
        // detected pair then decides the result, and otherwise the match holds.
        if (!empty(reference) && !empty(legacyExpedient)) {
            if (!reference.equals(legacyExpedient)) return false;
            if (!empty(detectedReference) && !empty(legacyDetectedExpedient)) {
                return pageIdentityMatches(
                        pageSource,
                        pageKey,
                        detectedReference,
                        legacyDetectedExpedient
                );
            }
            return true;
        }
        // Without a reference pair, only a complete detected pair can match. Values present on one
        // side only give false.
        if (!empty(detectedReference) && !empty(legacyDetectedExpedient)) {
            return pageIdentityMatches(
                    pageSource,
                    pageKey,
                    detectedReference,
                    legacyDetectedExpedient
            );
        }
        return false;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean multiIncidentShape(String value) {
        // Three or more '/' count as the multi-incident shape, for example "CIV 1/2020/1/CA1". A
        // null value is never counted.
        int separators = 0;
        for (int index = 0; value != null && index < value.length(); index += 1) {
            if (value.charAt(index) == '/' && ++separators >= 3) return true;
        }
        return false;
    }

    private static String normalized(String value) {
        // Decomposes, drops combining marks, lowercases and keeps only a-z and 0-9. For example,
        // "Ñandú 12/20" becomes "nandu1220".
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }

    /**
     * Clave número:año[:sufijo] del expediente PJN. Devuelve vacío si no se
     * reconoce el patrón.
     */
    private static String pjnNumberKey(String value) {
        PjnNumber number = pjnNumber(value);
        return number == null ? "" : number.numberKey;
    }

    private static boolean pjnNumbersMatch(String leftValue, String rightValue) {
        PjnNumber left = pjnNumber(leftValue);
        PjnNumber right = pjnNumber(rightValue);
        // Number keys must be equal. Cameras are compared only when both sides have one.
        if (left == null || right == null || !left.numberKey.equals(right.numberKey)) return false;
        return left.camera.isEmpty() || right.camera.isEmpty() || left.camera.equals(right.camera);
    }

    private static PjnNumber pjnNumber(String value) {
        // Takes the first match anywhere in the text. Case-insensitivity lets lowercase letters
        // fill the camera group, and leading zeros are skipped. For example, "CIV 001.234/19/02"
        // gives camera "civ" and key "1234:2019:2": the dot is a thousands separator, "19" becomes
        // 2019, and the suffix 02 becomes 2.
        Pattern pattern = Pattern.compile(
                "(?:^|\\b)([A-Z]{1,8})?[\\s-]*0*((?:\\d{1,3}(?:\\.\\d{3})+)|\\d{1,9})\\s*[/.-]\\s*"
                        + "((?:19|20)?\\d{2})(?:\\s*[/.-]\\s*0*(\\d{1,5}))?",
                Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        if (!matcher.find()) return null;
        int rawYear = Integer.parseInt(matcher.group(3));
        // Two-digit years are mapped by adding 2000, so "20" becomes 2020.
        int fullYear = rawYear < 100 ? 2000 + rawYear : rawYear;
        int number = Integer.parseInt(matcher.group(2).replace(".", ""));
        String numberKey = number + ":" + fullYear + (matcher.group(4) == null
                ? ""
                : ":" + Integer.parseInt(matcher.group(4)));
        String camera = matcher.group(1) == null ? "" : matcher.group(1).toLowerCase(Locale.ROOT);
        return new PjnNumber(camera, numberKey);
    }

    /**
     * The camera is an empty string when absent, and fingerprintKey adds it in front of the number
     * key only when present.
     */
    private static final class PjnNumber {
        final String camera;
        final String numberKey;

        PjnNumber(String camera, String numberKey) {
            this.camera = camera;
            this.numberKey = numberKey;
        }

        String fingerprintKey() {
            return camera.isEmpty() ? numberKey : camera + ":" + numberKey;
        }
    }

    static boolean contextRevisionMatches(long eventRevision, long replaceableRevision) {
        // Revisions of zero or less never match, even against an equal value.
        return eventRevision > 0L && replaceableRevision == eventRevision;
    }

    static boolean shouldCloseMovementFlowOnBack(
            boolean flowActive,
            boolean panelVisible,
            boolean readConfirmationActive
    ) {
        // Back closes the movement flow if any of the three states is active.
        return flowActive || panelVisible || readConfirmationActive;
    }

    static boolean shouldShowMovementPanel(
            boolean preferenceEnabled,
            boolean hasContext,
            boolean flowCloseInProgress,
            boolean tabAllowsPanel
    ) {
        // The panel is shown only when all four conditions hold.
        return preferenceEnabled && hasContext && !flowCloseInProgress && tabAllowsPanel;
    }
}
