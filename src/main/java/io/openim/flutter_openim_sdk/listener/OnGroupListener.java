package io.openim.flutter_openim_sdk.listener;

/**
 * Hands each group callback, with its type and data, to the runtime's group event queue under the
 * generation this listener was bound with.
 */
public class OnGroupListener implements open_im_sdk_callback.OnGroupListener {
    public interface Sink {
        void enqueue(String type, String data, long session);
    }

    private final long generation;
    private final Sink sink;

    public OnGroupListener(long generation, Sink sink) {
        this.generation = generation;
        this.sink = sink;
    }

    @Override
    public void onGroupMemberAdded(String memberInfo) {
        sink.enqueue("onGroupMemberAdded", memberInfo, generation);
    }

    @Override
    public void onGroupMemberDeleted(String memberInfo) {
        sink.enqueue("onGroupMemberDeleted", memberInfo, generation);
    }

    @Override
    public void onGroupMemberInfoChanged(String memberInfo) {
        sink.enqueue("onGroupMemberInfoChanged", memberInfo, generation);
    }

    @Override
    public void onGroupInfoChanged(String groupInfo) {
        sink.enqueue("onGroupInfoChanged", groupInfo, generation);
    }
}
