package com.renvatro.android.smartpanicsNG.domain.video;

import java.util.ArrayList;

/** A saved group of cameras shown together: 1 = a vertical list, 2 or 3 = a grid of that many columns. */
public class VideoGroup {
    private String groupName;
    /**
     * viewType is not checked, so values other than 1, 2 or 3 pass through unchanged.
     */
    private int viewType;
    private ArrayList<VideoCamera> group;

    public VideoGroup(String groupName, int viewType, ArrayList<VideoCamera> group) {
        this.groupName = groupName;
        this.viewType = viewType;
        this.group = group;
    }

    public String getGroupName() { return groupName; }
    public int getViewType() { return viewType; }
    public ArrayList<VideoCamera> getGroup() { return group; }
}
