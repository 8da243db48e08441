package loaders;

import sync.GeofenceTask;

/** The account's geofences (item 3): the geofence sync, with its outcome told to the listener. */
public class GeofencesLoader {
    public void load(LoadListener listener) {
        new GeofenceTask() {
            @Override
            protected void apply(Void result) {
                if (listener != null) {
                    // 3 is the geofences item; the listener may be null, as in ServerLoader.
                    listener.onLoaded(3);
                }
            }

            @Override
            protected void failed(Exception e) {
                if (listener != null) {
                    listener.onError();
                }
            }
        }.execute();
    }
}
