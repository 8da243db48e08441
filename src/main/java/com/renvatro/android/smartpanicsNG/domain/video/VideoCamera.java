package com.renvatro.android.smartpanicsNG.domain.video;

/** One camera of a video group: its name and the address of its stream. */
public class VideoCamera {
    private String name;
    private String url;

    /**
     * CameraView plays url as it is, through Uri.parse.
     */
    public VideoCamera(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
}
