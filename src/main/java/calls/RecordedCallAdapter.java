/*
 * Binds RecordedCall rows with the duration taken from a string resource, the formatted date, the
 * alarm with its description, and a title background coloured from the record. A tap on a row is
 * forwarded to the listener given in the constructor, with the adapter position read at click
 * time.
 */
package calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.RecordedCall;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecordedCallAdapter extends RecyclerView.Adapter<RecordedCallAdapter.RecordedCallViewHolder> {

    List<RecordedCall> items;
    Context context;
    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US);
    /**
     * Receives row taps. It may be null, and it is checked on each click.
     */
    protected RecordedCallListener fragment;
    /**
     * Starts at NO_POSITION, which means no row is selected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public RecordedCallAdapter(Context context, List<RecordedCall> items, RecordedCallListener fragment) {
        this.items = items;
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecordedCallViewHolder holder, int position) {
        RecordedCall recordedCall = items.get(position);

        // The duration value fills the format argument of the duration string resource.
        holder.durationLabel.setText(context.getString(R.string.duration, recordedCall.getDuracion()));

        // A record without a date leaves the label empty, also on a recycled row.
        if (recordedCall.getFecha() != null)
            holder.dateTimeLabel.setText(dateFormat.format(recordedCall.getFecha()));
        else holder.dateTimeLabel.setText("");

        // Joins the alarm and the description with one space, and a null value prints as the text
        // null.
        holder.nameLabel.setText(String.format("%s %s", recordedCall.getAlarma(), recordedCall.getDescripcion()));
        // The alpha byte is set to 0xFF, so a 24-bit RGB shows opaque and a colour that already
        // carries alpha 0xFF is kept. For example, 0x3366CC becomes 0xFF3366CC.
        holder.titleLayout.setBackgroundColor(recordedCall.getBackgroundColor() | 0xFF000000);

        String archivoURL = recordedCall.getArchivoURL();
    }

    @Override
    public RecordedCallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View messageView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_llamada_grabada_cuenta, parent, false);

        // The wrapper reads fragment when the click happens, so a null fragment just drops the
        // tap.
        return new RecordedCallViewHolder(messageView, new RecordedCallListener() {
            @Override
            public void onItemClick(int position) {
                if (fragment != null) fragment.onItemClick(position);
            }
        });
    }

    public static class RecordedCallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView durationLabel;
        TextView dateTimeLabel;
        TextView nameLabel;
        RelativeLayout titleLayout;
        RecordedCallListener listener;

        public RecordedCallViewHolder(@NonNull View itemView, RecordedCallListener listener) {
            super(itemView);

            dateTimeLabel = itemView.findViewById(R.id.labelDateTime);
            nameLabel = itemView.findViewById(R.id.labelName);
            durationLabel = itemView.findViewById(R.id.labelDuration);
            titleLayout = itemView.findViewById(R.id.layoutTitle);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a removal this can be NO_POSITION, which is passed on unchanged.
            if (listener != null) {
                // The position comes from getAdapterPosition(), read when the click happens.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
