/*
 * Maps each AplicacionPais to its country name and gives ArrayAdapter that string list, so spinner
 * position i matches entry i of the list passed in.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import countries.AplicacionPais;

/** Shows the countries of the provider catalogue by name, in the list's order. */
public class CountrySpinnerAdapter extends ArrayAdapter<String> {
    public CountrySpinnerAdapter(Context context, int layout, List<AplicacionPais> countries) {
        super(context, layout, names(countries));
    }

    private static List<String> names(List<AplicacionPais> countries) {
        List<String> names = new ArrayList<>();
        for (AplicacionPais country : countries) {
            // A missing country adds an empty name instead of being skipped, which keeps that
            // position alignment.
            names.add(country.getPais() == null ? "" : country.getPais().getNombre());
        }
        return names;
    }
}
