package requests;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import api.ApiClient;
import executor.JobExecutor;
import queue.IdGenerator;
import upload.UploadTask;

/**
 * The queue of server requests: a path is registered under an id, and tasks executed with that
 * id are sent to the stored server address plus that path, off the main thread, until the id is
 * cancelled.
 */
public class ServiceClient {

    private static ServiceClient instance;
    private final Map<Long, ServiceRequest> requests = new ConcurrentHashMap<>();
    private final IdGenerator ownIds = new IdGenerator(0);

    public static synchronized ServiceClient getInstance() {
        if (instance == null) {
            instance = new ServiceClient();
        }
        return instance;
    }

    public long register(ServiceRequest request) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // Ids come from the application's generator when there is one. Otherwise they come from
        // this client's own counter, whose first id is 1.
        IdGenerator ids = app != null && app.getIdGenerator() != null ? app.getIdGenerator() : ownIds;
        long id = ids.next();
        requests.put(id, request);
        return id;
    }

    /** The full address of a registered request, or null when the id is unknown or cancelled. */
    public String getUrl(long id) {
        ServiceRequest request = requests.get(id);
        return request == null ? null : ApiClient.getBaseUrl() + request.getPath();
    }

    public void execute(final UploadTask task, final long id) {
        // An unknown or cancelled id is dropped: nothing is queued and the task is never called.
        if (requests.containsKey(id)) {
            JobExecutor.getInstance().execute(() -> {
                // No server set (a new install, or after a reset): no address, so the send fails and the task hands
                // its lines on as pending events.
                String url = RenvaTroApplication.getServerConfig().getIp() == null ? "" : getUrl(id);
                // A cancel between queueing and running makes getUrl return null, so the send is
                // skipped.
                if (url != null) {
                    task.send(url, String.valueOf(id));
                }
            });
        }
    }

    public void cancel(long id) {
        requests.remove(id);
    }
}
