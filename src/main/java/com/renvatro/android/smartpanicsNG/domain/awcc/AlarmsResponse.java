/*
 * Holds the parsed event rows; the list stays empty, not null, when "rows" is absent.
 */
package com.renvatro.android.smartpanicsNG.domain.awcc;

import java.util.ArrayList;
import java.util.List;

/** Body of getEventosMiEntorno: {"rows":[event...]}. */
public class AlarmsResponse {
    private List<EventRecord> rows = new ArrayList<>();

    public List<EventRecord> getRows() { return rows; }
}
