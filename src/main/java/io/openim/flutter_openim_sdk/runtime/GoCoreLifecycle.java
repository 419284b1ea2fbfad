/*
 * Forwards each CoreLifecycle call unchanged to the static Open_im_sdk entry points and keeps no
 * state of its own, so every instance drives the same static core. Arguments, callbacks and return
 * values pass straight through. Ordering rules, such as initializing before login or refusing
 * overlapping logins, are enforced by NativeIMRuntime, not here.
 */
package io.openim.flutter_openim_sdk.runtime;

import open_im_sdk.Open_im_sdk;

import open_im_sdk_callback.Base;
import open_im_sdk_callback.OnAdvancedMsgListener;
import open_im_sdk_callback.OnBatchMsgListener;
import open_im_sdk_callback.OnConnListener;
import open_im_sdk_callback.OnGroupListener;

final class GoCoreLifecycle implements CoreLifecycle {

  public GoCoreLifecycle() {}

  @Override
  public boolean initSDK(OnConnListener listener, String operationID, String configJson) {
    return Open_im_sdk.initSDK(listener, operationID, configJson);
  }

  @Override
  public void setAdvancedMsgListener(OnAdvancedMsgListener listener) {
    Open_im_sdk.setAdvancedMsgListener(listener);
  }

  @Override
  public void setBatchMsgListener(OnBatchMsgListener listener) {
    Open_im_sdk.setBatchMsgListener(listener);
  }

  /**
   * Overrides the no-op interface default so the group listener is actually registered with the
   * core.
   */
  @Override
  public void setGroupListener(OnGroupListener listener) {
    Open_im_sdk.setGroupListener(listener);
  }

  @Override
  public String getSdkVersion() {
    return Open_im_sdk.getSdkVersion();
  }

  @Override
  public void unInitSDK(String operationID) {
    Open_im_sdk.unInitSDK(operationID);
  }

  @Override
  public long getLoginStatus(String operationID) {
    return Open_im_sdk.getLoginStatus(operationID);
  }

  @Override
  public void login(Base callback, String operationID, String uid, String token) {
    Open_im_sdk.login(callback, operationID, uid, token);
  }

  @Override
  public void cancelLogin(Base callback, String operationID, String uid) {
    Open_im_sdk.cancelLogin(callback, operationID, uid);
  }

  @Override
  public void logout(Base callback, String operationID) {
    Open_im_sdk.logout(callback, operationID);
  }

  /**
   * callbackID is passed in the same argument position that the other methods use for operationID;
   * NativeIMRuntime supplies a fixed tag here.
   */
  @Override
  public void getOneConversation(Base callback, String callbackID, int sessionType, String sourceID) {
    Open_im_sdk.getOneConversation(callback, callbackID, sessionType, sourceID);
  }

  @Override
  public void getSelfUserInfo(Base callback, String operationID) {
    Open_im_sdk.getSelfUserInfo(callback, operationID);
  }
}
