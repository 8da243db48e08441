/*
 * Pages an event's media for ViewPager2. getItemViewType sorts each URL into photo or video,
 * onCreateViewHolder wraps a matching VideoView or cropped ImageView in a full-size FrameLayout,
 * and onBindViewHolder loads the URL into that content. Holders are reused only within one view
 * type, so the content's class always matches the URL bound to it.
 */
package carousel;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/** ViewPager2 pages of an event's media: photos through Picasso, .mp4 addresses in a video view with controls. */
public class PhotoPagerAdapter extends RecyclerView.Adapter<PhotoPagerAdapter.PageHolder> {

    private static final int PHOTO = 0, VIDEO = 1;
    private final Context context;
    private final ArrayList<String> urls;

    public PhotoPagerAdapter(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getItemViewType(int position) {
        // The match is case-insensitive and anywhere in the string, so "clip.MP4?t=1" is a video
        // and "a.jpg" is a photo.
        return urls.get(position).toLowerCase().contains(".mp4") ? VIDEO : PHOTO;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View content;
        if (viewType == VIDEO) {
            content = new VideoView(context);
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            content = image;
        }
        FrameLayout page = new FrameLayout(context);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return new PageHolder(page, content);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        String url = urls.get(position);
        if (holder.content instanceof VideoView) {
            VideoView video = (VideoView) holder.content;
            // A fresh controller is made on every bind and anchored to this page's video view.
            MediaController controller = new MediaController(context);
            controller.setAnchorView(video);
            video.setMediaController(controller);
            video.setVideoURI(Uri.parse(url));
            video.seekTo(1);
        } else {
            // Picasso fetches the image and sets it on the view once loaded.
            Picasso.with(context).load(url).into((ImageView) holder.content);
        }
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        /**
         * The content view is kept separately because itemView is the FrameLayout wrapper around
         * it.
         */
        final View content;

        PageHolder(View page, View content) {
            super(page);
            this.content = content;
        }
    }
}
