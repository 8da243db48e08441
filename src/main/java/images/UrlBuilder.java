package images;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.UserPhoto;

/** Builds the server gallery address of a profile photo: host:port/gallery/name. */
public class UrlBuilder {
    public static String getPhotoUrl(UserPhoto photo) {
        // Host h, port 8080 and name a.jpg give h:8080/gallery/a.jpg. No slash is added after
        // host.
        return RenvaTroApplication.getServerConfig().getHost() + ":"
                + RenvaTroApplication.getServerConfig().getPort() + "/gallery/" + photo.getImageName();
    }
}
