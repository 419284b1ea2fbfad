/*
 * Receives Telecom requests to create incoming and outgoing call connections and hands each one,
 * with its call token, to TelecomCallBridge. The bridge builds the Connection, or is told that
 * creation failed.
 */
package io.openim.calling;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public final class SystemCallConnectionService extends ConnectionService {
  /**
   * Outgoing requests nest caller extras under EXTRA_OUTGOING_CALL_EXTRAS, so that bundle is
   * searched when present, otherwise the top-level extras. Missing extras or a missing key give an
   * empty string rather than null.
   */
  private String token(ConnectionRequest request) {
    Bundle extras = request.getExtras();
    if (extras == null) return "";
    Bundle outgoing = extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
    return (outgoing == null ? extras : outgoing).getString("token", "");
  }

  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
    return TelecomCallBridge.create(token(request), true);
  }

  @Override
  public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
    return TelecomCallBridge.create(token(request), false);
  }

  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
    TelecomCallBridge.creationFailed(token(request));
  }

  @Override
  public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
    TelecomCallBridge.creationFailed(token(request));
  }
}
