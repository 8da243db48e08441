/*
 * Lists group members in a RecyclerView, each with an avatar loaded from the server and a name. A
 * row tap hands that member's latitude and longitude to the LocationSelectListener given to the
 * constructor, for example to centre a map. Avatars skip both the memory and network caches, so
 * every bind fetches the image again, and a gray-tinted user icon is shown if the load fails.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.MemberLocation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private final Context context;
    private final List<MemberLocation> users;
    private LocationSelectListener locationListener;

    /**
     * The View argument exists to fit the click-listener lambda and is not read.
     */
    private void onUserClicked(MemberLocation user, View v) {
        locationListener.onLocationSelected(user.getLatitud(), user.getLongitud());
    }

    /**
     * Returns null when the resource cannot be loaded.
     */
    private Drawable createTintedDrawable(int drawableResId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            // mutate gives this drawable its own state, so the gray tint does not spread to other
            // uses of the same resource.
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        return drawable;
    }

    private String buildImageUrl(MemberLocation user) {
        return RenvaTroApplication.getServerConfig().getServerAddress() + ":" + RenvaTroApplication.getServerConfig().getServerPort() + "/gallery" + "/" + user.getImgName();
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        // Holders are never reused, so an avatar load started for one row cannot end up on
        // another.
        holder.setIsRecyclable(false);

        MemberLocation user = users.get(position);

        // Skipping both caches makes every bind download the avatar again, so a new image stored
        // under the same name shows up.
        Picasso.with(context)
                .load(buildImageUrl(user))
                .error(createTintedDrawable(R.drawable.ic_user, Color.GRAY))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(holder.avatarImage);

        holder.nameText.setText(user.getUser());

        // Captures the member object itself, so a tap always reports the member bound to this row.
        holder.itemView.setOnClickListener(v -> onUserClicked(user, v));
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usuario_entorno, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Coordinates arrive as the Double values stored on the member.
     */
    public interface LocationSelectListener {
        void onLocationSelected(Double latitude, Double longitude);
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarImage;
        TextView nameText;
        CardView cardView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cvBackgroundIconUser);
            avatarImage = itemView.findViewById(R.id.ivUser);
            nameText = itemView.findViewById(R.id.tvName);
        }
    }

    /**
     * Keeps the caller's list rather than copying it.
     */
    public UserAdapter(Context context, List<MemberLocation> users, LocationSelectListener listener) {
        this.context = context;
        this.users = users;
        this.locationListener = listener;
    }


    /**
     * Both start at NO_POSITION, meaning no row.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private int pressedPosition = RecyclerView.NO_POSITION;

}
