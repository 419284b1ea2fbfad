// Stand-in for the IM core's callback interfaces (open_im_sdk_callback), a native client library
// that can't be had here; the members are those the app and the core stand-in call.
package open_im_sdk_callback;

public interface Base {
  void onError(int errCode, String errMsg);

  void onSuccess(String data);
}
