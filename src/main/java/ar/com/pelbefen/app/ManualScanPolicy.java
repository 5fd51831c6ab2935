package ar.com.pelbefen.app;

final class ManualScanPolicy {
  private ManualScanPolicy() {}

  /** True when both expected values are non-blank and equal the current ones. */
  static boolean sessionMatches(String expectedAccountKey, String expectedCredential,
      String currentAccountKey, String currentCredential) {
    // Blank is judged after trimming but equality is exact, so surrounding spaces matter. A null
    // current value never matches.
    return nonEmpty(expectedAccountKey) && nonEmpty(expectedCredential)
        && expectedAccountKey.equals(currentAccountKey) && expectedCredential.equals(currentCredential);
  }

  private static boolean nonEmpty(String value) { return value != null && !value.trim().isEmpty(); }

  /** An interactive login may be launched only when all three conditions hold. */
  static boolean mayLaunchInteractiveLogin(boolean screenOff, boolean userAllowsInteractiveLogin, boolean applicationInForeground) {
    return screenOff && userAllowsInteractiveLogin && applicationInForeground;
  }
}
