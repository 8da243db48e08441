/*
 * Binds a list of CallRecord objects to rows, each showing the destination, the date formatted
 * with a shared SimpleDateFormat, and the phone number with its operator.
 */
package calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.CallRecord;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CallListAdapter extends RecyclerView.Adapter<CallListAdapter.CallViewHolder> {

    /**
     * Kept as passed in, and getItemCount reads its size live, so changes to the list need a
     * notify call to reach the RecyclerView.
     */
    List<CallRecord> items;
    Context context;

    public CallListAdapter(Context context, List<CallRecord> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Locale.US fixes the digits and the AM/PM marker whatever the device locale. With H, the hour
     * runs from 0 to 23 even though a marker is appended.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US);

    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
        CallRecord callRecord = items.get(position);

        holder.nameLabel.setText(callRecord.getDestino());

        // Without a date, the label is emptied, so a recycled row shows no earlier record's date.
        if (callRecord.getFecha() != null)
            holder.dateTimeLabel.setText(dateFormat.format(callRecord.getFecha()));
        else holder.dateTimeLabel.setText("");

        // Joins the phone number and the operator with one space, and a null value prints as the
        // text null.
        holder.infoLabel.setText(String.format("%s %s", callRecord.getTelefono(), callRecord.getOperador()));
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View messageView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_llamada_cuenta, parent, false);

        return new CallViewHolder(messageView);
    }

    public static class CallViewHolder extends RecyclerView.ViewHolder {

        TextView dateTimeLabel;
        TextView nameLabel;
        TextView infoLabel;

        public CallViewHolder(@NonNull View itemView) {
            super(itemView);

            dateTimeLabel = itemView.findViewById(R.id.labelDateTime);
            nameLabel = itemView.findViewById(R.id.labelName);
            infoLabel = itemView.findViewById(R.id.labelInfo);
        }
    }
}
