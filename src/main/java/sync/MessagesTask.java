/*
 * Counts the unread messages off the main thread and turns the count into a badge flag on the UI
 * thread: SyncTask hands fetch's count to apply, and a fetch that throws skips apply, so the
 * stored flag and the badge stay unchanged.
 */
package sync;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import api.ApiClient;
import common.QueryBuilder;
import usecase.UseCase;

/**
 * Fetches the device's messages from the server and shows the notification badge while any is
 * unread.
 */
public class MessagesTask extends SyncTask<Integer> {

    @Override
    protected Integer fetch() throws Exception {
        int unread = 0;
        for (JsonElement message : UseCase.body(ApiClient.getService()
                .get("rest/messages" + QueryBuilder.build(true))).getAsJsonArray("rows")) {
            // A row without a boolean read field throws, which fails the whole fetch.
            if (!message.getAsJsonObject().get("read").getAsBoolean()) {
                unread++;
            }
        }
        return unread;
    }

    @Override
    protected void apply(Integer unread) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        app.setParameterUnread(unread > 0);
        Intent intent = new Intent("NOTIFICATION_FILTER");
        intent.putExtra("showBadge", unread > 0);
        app.sendBroadcast(intent);
    }
}
