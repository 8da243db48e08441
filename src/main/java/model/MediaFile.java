package model;

/** A media file attached to an event: type "JPG", "MP3" or "MP4", and its address. */
public class MediaFile {
    private final String type;
    private final String url;

    /**
     * When built by GetEventMedia, url is already absolute.
     */
    public MediaFile(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() { return type; }
    public String getUrl() { return url; }
}
