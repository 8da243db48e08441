/*
 * Fetches the media list of one event on the job executor and turns each row into a MediaFile.
 * Addresses that start with "/" are resolved against the API base. A failed request ends in an
 * IOException that carries the answer text.
 */
package interactor;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import api.ApiClient;
import http.GetRequest;
import model.MediaFile;
import usecase.UseCase;

/**
 * Use case: the photos, audio and video of one event. GET {base}/rest/search/getMediaEvento?rec_iid=
 * answers {"rows":[{"tipo":"JPG","url":"/media/..."}]}; an address starting with "/" is on the server.
 */
public class GetEventMedia extends UseCase<String, List<MediaFile>> {

    /**
     * The event id becomes the use case's parameter, which run receives as recIid.
     */
    public GetEventMedia(Executor jobExecutor, Executor uiThread, String recIid) {
        super(jobExecutor, uiThread);
        setParams(recIid);
    }

    @Override
    protected List<MediaFile> run(String recIid) throws Exception {
        String base = ApiClient.getBaseUrl();
        String[] body = new String[1];
        // run fills the one-element array with the answer text and returns false on failure; that
        // same text then goes into the exception message.
        if (!new GetRequest(base + "/rest/search/getMediaEvento?rec_iid=" + recIid,
                RenvaTroApplication.getReaderConfig().getAccessToken(), null).run(body)) {
            throw new IOException("media of event " + recIid + ": " + body[0]);
        }
        JSONArray rows = new JSONObject(body[0]).getJSONArray("rows");
        List<MediaFile> files = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            String url = rows.getJSONObject(i).getString("url");
            // Example: with base B and url /media/a.jpg the file gets B/media/a.jpg, while an
            // address not starting with / is kept as given.
            files.add(new MediaFile(rows.getJSONObject(i).getString("tipo"), url.startsWith("/") ? base + url : url));
        }
        return files;
    }
}
