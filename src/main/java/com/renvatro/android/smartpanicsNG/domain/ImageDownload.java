package com.renvatro.android.smartpanicsNG.domain;

/**
 * One image to download: a name, the file it is saved to, its URL, and its kind (0 logo, 1
 * background or marker).
 */
public class ImageDownload {
    private final String name;
    private final String filePath;
    private final String url;
    private final int type;

    /**
     * filePath and url are both strings, so swapping them still compiles. type is 0 for a logo and
     * 1 for a background or marker.
     */
    public ImageDownload(String name, String filePath, String url, int type) {
        this.name = name;
        this.filePath = filePath;
        this.url = url;
        this.type = type;
    }

    public String getName() { return name; }
    public String getFilePath() { return filePath; }
    public String getUrl() { return url; }
    public int getType() { return type; }
}
