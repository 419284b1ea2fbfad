/*
 * Declares the native core calls that NativeIMRuntime depends on, so the runtime can run against
 * GoCoreLifecycle or any other implementation passed to its public constructor.
 */
package io.openim.flutter_openim_sdk.runtime;

import open_im_sdk_callback.Base;
import open_im_sdk_callback.OnAdvancedMsgListener;
import open_im_sdk_callback.OnBatchMsgListener;
import open_im_sdk_callback.OnConnListener;
import open_im_sdk_callback.OnGroupListener;

interface CoreLifecycle {

  boolean initSDK(OnConnListener listener, String operationID, String configJson);

  void setAdvancedMsgListener(OnAdvancedMsgListener listener);

  void setBatchMsgListener(OnBatchMsgListener listener);

  /**
   * The default does nothing, so an implementation that ignores group events still satisfies the
   * interface; GoCoreLifecycle overrides it.
   */
  default void setGroupListener(OnGroupListener listener) {}

  String getSdkVersion();

  void unInitSDK(String operationID);

  long getLoginStatus(String operationID);

  void login(Base callback, String operationID, String uid, String token);

  void cancelLogin(Base callback, String operationID, String uid);

  void logout(Base callback, String operationID);

  void getOneConversation(Base callback, String callbackID, int sessionType, String sourceID);

  void getSelfUserInfo(Base callback, String operationID);
}
