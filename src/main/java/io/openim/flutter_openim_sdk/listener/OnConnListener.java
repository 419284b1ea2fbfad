/*
 * Connection-state callbacks from the core become small maps that the injected post and emit
 * functions carry onward, so this class keeps no session state of its own. The active check runs
 * inside the posted task, not when the callback fires. An event raised just before its init is
 * replaced is therefore still discarded if the switch has happened by the time it is delivered.
 */
package io.openim.flutter_openim_sdk.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Turns the core's connection callbacks into {type, ...} events. Each is posted, and dropped at
 * delivery once the init that owns this listener is no longer active.
 */
public class OnConnListener implements open_im_sdk_callback.OnConnListener {
    private final BooleanSupplier active;
    private final Consumer<Runnable> post;
    private final Consumer<Map<String, Object>> emit;

    public OnConnListener(BooleanSupplier active, Consumer<Runnable> post, Consumer<Map<String, Object>> emit) {
        this.active = active;
        this.post = post;
        this.emit = emit;
    }

    /**
     * Only non-null error fields are added. For example, onConnectFailed(1001, "x") yields {type,
     * errCode 1001, errMsg "x"}, while onUserTokenInvalid carries errMsg alone and the other
     * callbacks carry only type.
     */
    private void send(String type, Integer errCode, String errMsg) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        if (errCode != null) event.put("errCode", errCode);
        if (errMsg != null) event.put("errMsg", errMsg);
        // The map is filled on the callback thread and is not written again before the posted task
        // reads it.
        post.accept(() -> {
            if (active.getAsBoolean()) emit.accept(event);
        });
    }

    @Override
    public void onConnecting() {
        send("onConnecting", null, null);
    }

    @Override
    public void onConnectSuccess() {
        send("onConnectSuccess", null, null);
    }

    @Override
    public void onConnectFailed(int errCode, String errMsg) {
        // The int is boxed here and so is never null, which means errCode is present in every
        // onConnectFailed event, even when it is 0.
        send("onConnectFailed", errCode, errMsg);
    }

    @Override
    public void onKickedOffline() {
        send("onKickedOffline", null, null);
    }

    @Override
    public void onUserTokenExpired() {
        send("onUserTokenExpired", null, null);
    }

    @Override
    public void onUserTokenInvalid(String errMsg) {
        send("onUserTokenInvalid", null, errMsg);
    }
}
