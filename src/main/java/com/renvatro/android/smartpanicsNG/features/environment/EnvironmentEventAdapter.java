/*
 * Fills a RecyclerView with nearby community events: distance, like count, date, description, and
 * an icon with a colored badge chosen from keywords in the description. The "SMARTPANICS: " prefix
 * is stripped from each description; events posted from the logged-in user's own account also show
 * the poster's name and a group marker. A row tap reports its position to the listener passed in.
 * setEventIconAndColor is static and public, so code outside the adapter can style an icon the
 * same way.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;

import java.util.List;

import listeners.OnItemClickListener;

/**
 * Holds the list it is given rather than a copy, so a caller that changes the list must notify the
 * adapter.
 */
public class EnvironmentEventAdapter extends RecyclerView.Adapter<EnvironmentEventAdapter.EventViewHolder> {

    private final Context context;
    private final List<EventRecord> events;
    private final double latitude;
    private final double longitude;
    private OnItemClickListener listener;

    /**
     * Lowercase Spanish keywords that setEventIconAndColor looks for inside the lowercased event
     * description.
     */
    static String KEYWORD_INSECURITY = "inseguridad";
    static String KEYWORD_ACCIDENT = "accidente";
    static String KEYWORD_FIRE = "incendio";
    static String KEYWORD_LOST_PET = "mascota perdida";
    static String KEYWORD_LOST_OBJECT = "objeto perdido";
    static String KEYWORD_COMMUNITY_HELP = "ayuda a la comunidad";

    public EnvironmentEventAdapter(Context context, List<EventRecord> events, double latitude, double longitude, OnItemClickListener listener) {
        this.context = context;
        this.events = events;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listener = listener;
    }

    private void onItemClicked(int position, View v) {
        listener.onItemClick(position);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {

        // Each holder is bound once and never reused, so a view set visible in one row cannot show
        // up on another.
        holder.setIsRecyclable(false);

        EventRecord event = events.get(position);

        holder.distanceText.setText(formatDistance(event.getDistance().doubleValue()));
        holder.countText.setText(event.getCountLike());
        holder.dateText.setText(event.getRecFechaHora());

        holder.descriptionText.setText(event.getCodDescripcion().replace("SMARTPANICS: ", ""));

        // Compares the event's account id, held as a string, with the logged-in user's account id
        // turned into a string.
        if (event.getCueIId().equals(String.valueOf(RenvaTroApplication.getLoginData().getUser().getAccountId()))) {
            holder.descriptionText
                    .setText(String.format("%s: %s",
                            event.getCodDescripcion().replace("SMARTPANICS: ", ""),
                            event.getUsuNombre())
                    );
            holder.myGroupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionText
                    .setText(event.getCodDescripcion().replace("SMARTPANICS: ", ""));
        }

        // The full description, prefix included, is searched for keywords.
        setEventIconAndColor(context, event.getCodDescripcion(), holder.alarmIcon, holder.cardIcon);

        // The listener receives the position captured at bind time.
        holder.itemView.setOnClickListener(v -> onItemClicked(position, v));
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evento_entorno, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Reads the distance as kilometres: 1 or more is rounded to whole kilometres, so 2.6 reads "3
     * km"; below 1 it becomes rounded metres, so 0.4567 reads "457 m". Labels come from string
     * resources.
     */
    public String formatDistance(double distance) {
        String to = context.getString(R.string.to_distance);
        String mts = context.getString(R.string.mts);
        String km = context.getString(R.string.km);

        if (distance >= 1.0) {
            int kilometers = (int) Math.round(distance);

            return to + " " + kilometers + " " + km;
        } else {
            int meters = (int) Math.round(distance * 1000);

            return to + " " + meters + " " + mts;
        }
    }

    /**
     * Looks up every row view once, in the constructor.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        TextView distanceText;
        TextView countText;
        TextView dateText;
        TextView descriptionText;
        CardView cardIcon;
        ImageView alarmIcon;
        ImageView myGroupIcon;
        LinearLayout itemLayout;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);

            distanceText = itemView.findViewById(R.id.tvDistance);
            countText = itemView.findViewById(R.id.tvCount);
            dateText = itemView.findViewById(R.id.tvDate);
            descriptionText = itemView.findViewById(R.id.tvDescription);
            cardIcon = itemView.findViewById(R.id.cvBackgroundIconAlarm);
            alarmIcon = itemView.findViewById(R.id.ivIconAlarm);
            myGroupIcon = itemView.findViewById(R.id.ivMyGroupEvent);
            itemLayout = itemView.findViewById(R.id.llItemList);
        }
    }


    /**
     * Checks run in order and the first match wins, on the lowercased description. When nothing
     * matches, a fallback icon and color are used.
     */
    public static void setEventIconAndColor(Context context, String description, ImageView imgIcAlarm, CardView cvBackgroundIcon) {
        // Each branch picks a color resource, applied once at the end; the first three kinds are
        // red and the next three yellow.
        int colorId;
        // Because the checks run in order, a description holding both "incendio" and "mascota
        // perdida" takes the fire icon. "Mascota Perdida en el parque" lowercases to a match for
        // the lost-pet keyword.
        if (description.toLowerCase().contains(KEYWORD_INSECURITY)) {
            imgIcAlarm.setImageResource(R.drawable.icon_event_inseguridad);
            colorId = R.color.event_entorno_red;

        } else if (description.toLowerCase().contains(KEYWORD_ACCIDENT)) {
            imgIcAlarm.setImageResource(R.drawable.icon_event_accidente);
            colorId = R.color.event_entorno_red;

        } else if (description.toLowerCase().contains(KEYWORD_FIRE)) {
            imgIcAlarm.setImageResource(R.drawable.icon_event_incendio);
            colorId = R.color.event_entorno_red;

        } else if (description.toLowerCase().contains(KEYWORD_LOST_PET)) {
            imgIcAlarm.setImageResource(R.drawable.icon_event_mascota_perdida);
            colorId = R.color.event_entorno_yellow;

        } else if (description.toLowerCase().contains(KEYWORD_LOST_OBJECT)) {
            imgIcAlarm.setImageResource(R.drawable.icon_event_objeto_perdido);
            colorId = R.color.event_entorno_yellow;

        } else if (description.toLowerCase().contains(KEYWORD_COMMUNITY_HELP)) {
            imgIcAlarm.setImageResource(R.drawable.icon_event_ayuda_comunitaria);
            colorId = R.color.event_entorno_yellow;

        } else {
            imgIcAlarm.setImageResource(R.drawable.icon_event_no_image);
            colorId = R.color.event_entorno_no_image;
        }
        // The resource id is resolved to a color here and used as the badge's background.
        cvBackgroundIcon.setCardBackgroundColor(context.getColor(colorId));
    }
}
