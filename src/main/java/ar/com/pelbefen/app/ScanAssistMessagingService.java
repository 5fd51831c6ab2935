/*
 * Passes Firebase Cloud Messaging callbacks to ScanAssistPushManager: token changes, and data-only
 * messages with both priorities.
 */
package ar.com.pelbefen.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ScanAssistMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    ScanAssistPushManager.tokenChanged(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Messages that carry a notification payload are ignored.
    if (message.getNotification() != null) return;
    ScanAssistPushManager.receive(
        this,
        message.getData(),
        message.getOriginalPriority(),
        message.getPriority());
  }
}
