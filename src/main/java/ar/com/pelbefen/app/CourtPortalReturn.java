/*
 * Runs capture and recover only on the first finish with a loaded portal; refresh runs on every
 * call.
 */
package ar.com.pelbefen.app;

final class CourtPortalReturn {
  private boolean retired;

  void finish(boolean portalLoaded, Runnable capture, Runnable recover, Runnable refresh) {
    if (portalLoaded && !retired) {
      capture.run();
      recover.run();
      retired = true;
    }
    refresh.run();
  }
}
