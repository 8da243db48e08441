/*
 * Shows each VideoCamera of a list in its own CameraView. onCreateViewHolder builds, sizes and
 * records a view, onBindViewHolder starts the stream of the camera at that position, and
 * stopVideos later stops every view recorded. The camera list is held as passed in, and the
 * recorded views list only grows.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.smartpanicsNG.domain.video.CameraView;
import com.renvatro.android.smartpanicsNG.domain.video.VideoCamera;

import java.util.ArrayList;

/** The cameras of a video group, each playing in a CameraView sized for the group's view type. */
public class VideoGroupAdapter extends RecyclerView.Adapter<VideoGroupAdapter.CameraHolder> {

    private final Context context;
    private final ArrayList<VideoCamera> cameras;
    private final int columns;
    private final ArrayList<CameraView> views = new ArrayList<>();

    public VideoGroupAdapter(Context context, ArrayList<VideoCamera> cameras, int viewType) {
        this.context = context;
        this.cameras = cameras;
        // Only view types 2 and 3 give that many columns; any other value, 0 or 4 included, gives
        // a single column.
        this.columns = viewType == 2 || viewType == 3 ? viewType : 1;
    }

    @NonNull
    @Override
    public CameraHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CameraView view = new CameraView(context);
        // 4:3 tiles: the width is the parent's share for one column.
        int height = parent.getWidth() > 0 ? parent.getWidth() / columns * 3 / 4 : 400;
        // With a parent width of 1080 and 3 columns: 1080 / 3 = 360, then 360 * 3 / 4 = 270 px
        // high. Before layout the width is 0, and the fixed 400 px is used instead.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Each created view is recorded here so that stopVideos can reach it later, even after it
        // has scrolled away.
        views.add(view);
        return new CameraHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CameraHolder holder, int position) {
        // A recycled holder is bound again, so its view is asked to start whichever camera now
        // sits at the new position.
        holder.view.startCam(cameras.get(position));
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    /** Stops every stream this adapter started. */
    public void stopVideos() {
        for (CameraView view : views) view.stopCam();
    }

    static class CameraHolder extends RecyclerView.ViewHolder {
        final CameraView view;

        CameraHolder(CameraView view) {
            super(view);
            this.view = view;
        }
    }
}
