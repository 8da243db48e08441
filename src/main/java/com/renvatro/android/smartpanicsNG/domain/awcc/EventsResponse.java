package com.renvatro.android.smartpanicsNG.domain.awcc;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of GET /Rest/eventosinformados: every like and report, {"rows":[row...]}. A row with
 * check 1 and type 0 is a like, type -1 a withdrawn like, types 1-3 reports.
 */
public class EventsResponse {
    private List<Row> rows = new ArrayList<>();

    public List<Row> getRows() { return rows; }

    public static class Row {
        /**
         * Gson leaves a missing numeric field at 0 and a missing Id null. Type 0 is also the like
         * type, so a row with check 1 and no evi_iCheckType reads as a like.
         */
        @SerializedName("evi_iRecId") private int iRecId;
        @SerializedName("evi_iCheck") private int iCheck;
        @SerializedName("evi_iCheckType") private int iCheckType;
        @SerializedName("evi_iUsuario") private int iUsuario;
        @SerializedName("Id") private String Id;

        public int getiRecId() { return iRecId; }
        public int getiCheck() { return iCheck; }
        public int getiCheckType() { return iCheckType; }
        public int getiUsuario() { return iUsuario; }
        public String getId() { return Id; }
    }
}
