package upload;

import java.util.List;

/** The outcome of an upload: sent, failed, or events left to send later. */
public interface UploadListener {
    /**
     * Called just before onFailure when the task has events to keep.
     */
    void onPendingEvents(List<String> events, String id);

    void onSuccess(String id, long toastId, String category);

    void onFailure(String id, long toastId);
}
