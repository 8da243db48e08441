/*
 * Opens one SQLite file at version 1 and, when that file is first created, runs the fixed
 * statement list in order to build every table and seed the packet id row. Callers then go through
 * thin wrappers that each fetch the writable database. These are a raw SQL insert, a full-table
 * query with an optional bound filter, updates across the whole table or on one _id row, and
 * deletes by one column or of every row. String updates pass through toValues, which turns doubled
 * quotes back into single ones before binding.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The application's SQLite database: the server, reader, alerts and configuration rows, the
 * contacts, destinations, geofences, delayed events, home buttons, language, timer alarm and
 * packet id. Single-row tables are updated without a WHERE clause. insert() runs the column list
 * and the already quoted values its callers build; every other write binds its values.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper creates and reopens the database file under this name.
     */
    private static final String NAME = "smartpanics.db";
    /**
     * onCreate runs these top to bottom, so the packetid INSERT must stay after its CREATE TABLE.
     * The alerts entry comes from alertsTable, which runs once while this static array is
     * initialised.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE server (ip TEXT, port INTEGER, name TEXT, phone TEXT)",
            "CREATE TABLE reader (ip TEXT, port INTEGER, messagePhone TEXT, callPhone TEXT, email TEXT,"
                    + " sosAlarmCode TEXT, sosCancelAlarmCode TEXT, assistanceAlarmCode TEXT,"
                    + " assistanceCancelAlarmCode TEXT, fireAlarmCode TEXT, fireCancelAlarmCode TEXT,"
                    + " testAlarmCode TEXT, btnFire TEXT, btnAssistance TEXT, sosDelayedTimerStartCode TEXT,"
                    + " sosDelayedTimerCancelCode TEXT, sosDelayedRestorationCode TEXT, sosDelayedCode TEXT,"
                    + " sosDelayedNowCode TEXT, sosDelayedMinCode TEXT, accountId TEXT, grupoId TEXT,"
                    + " envioAudioAuto TEXT, envioVideoAuto TEXT)",
            alertsTable(),
            "CREATE TABLE configuration (pin TEXT, timer INTEGER, background INTEGER, sound INTEGER,"
                    + " sosOnPowerButton INTEGER, repeatSound INTEGER)",
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                    + " phoneCall INTEGER, sms INTEGER, sosAlarm INTEGER, fireAlarm INTEGER,"
                    + " emergencyAlarm INTEGER, onMyWayAlarm INTEGER)",
            "CREATE TABLE destination_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " latitude TEXT, longitude TEXT, address TEXT)",
            "CREATE TABLE geocerca (_id TEXT, nombre TEXT, latitud TEXT, longitud TEXT, radio INTEGER,"
                    + " enabled INTEGER, tipo TEXT, ultimoRecibido TEXT)",
            "CREATE TABLE geocercaDealer (_id INTEGER PRIMARY KEY AUTOINCREMENT, geocercaName TEXT,"
                    + " geocercaCoords TEXT, geocercaDispersion INTEGER)",
            "CREATE TABLE delayed_events_queue (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data TEXT)",
            "CREATE TABLE home_configuration (sosButtonVisible INTEGER, fireButtonVisible INTEGER,"
                    + " emergencyButtonVisible INTEGER, onMyWayButtonVisible INTEGER, iAmHereButtonVisible INTEGER)",
            "CREATE TABLE language (language TEXT, code TEXT)",
            "CREATE TABLE timerAlarm (time INTEGER, sound TEXT, background INTEGER)",
            // savePacketId only updates this row, so it exists from the start.
            "CREATE TABLE packetid (packetid INTEGER)",
            "INSERT INTO packetid (packetid) VALUES (0)"
    };

    public DatabaseHelper(Context context) {
        // The version is fixed at 1 and onCreate runs only when the database file does not yet
        // exist, so an existing file keeps the tables it was created with.
        super(context, NAME, null, 1);
    }

    /**
     * Builds the alerts CREATE statement with twelve button groups of four columns each after _id,
     * 49 columns in all; for i = 1 it appends ", btn_nombre_1 TEXT, btn_formato_1 TEXT, btn_url_1
     * TEXT, btn_target_1 INTEGER".
     */
    private static String alertsTable() {
        StringBuilder sql = new StringBuilder("CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 1; i <= 12; i++) {
            sql.append(", btn_nombre_").append(i).append(" TEXT, btn_formato_").append(i)
                    .append(" TEXT, btn_url_").append(i).append(" TEXT, btn_target_").append(i).append(" INTEGER");
        }
        // Closes the column list opened in the builder's starting text.
        return sql.append(")").toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each entry gets its own execSQL call, because execSQL runs a single statement.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        // After the first call getWritableDatabase hands back the already open database, so every
        // wrapper below can call this freely.
        return getWritableDatabase();
    }

    public Cursor query(String table, String selection, String[] selectionArgs) {
        // Null columns select every column, with no grouping or ordering, and a null selection
        // returns all rows; the caller owns the returned Cursor and must close it.
        return getDatabase().query(table, null, selection, selectionArgs, null, null, null);
    }

    /** columns: "a, b"; values: the matching SQL literals as the caller wrote them. */
    public void insert(String table, String columns, String values) {
        // Both strings go into the SQL text unchanged, so values must already be literals with
        // text quoted and quotes doubled, e.g. columns "name, number" with values "'Home', '555'".
        getDatabase().execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")");
    }

    public void update(String table, List<String> columns, List<String> values) {
        // A null WHERE clause changes every row, so this suits the single-row tables such as
        // configuration; columns and values pair up by index.
        getDatabase().update(table, toValues(columns, values), null, null);
    }

    public void updateFields(String table, String id, List<String> columns, List<String> values) {
        // Only the row whose _id equals id changes, and because id is bound it needs no quoting.
        getDatabase().update(table, toValues(columns, values), "_id=?", new String[]{id});
    }

    public void updateIntFields(String table, String id, List<String> columns, List<Integer> values) {
        ContentValues row = new ContentValues();
        // Pairs columns and values by index, so values needs at least as many entries as columns;
        // the Integer values are stored as SQL integers.
        for (int i = 0; i < columns.size(); i++) {
            row.put(columns.get(i), values.get(i));
        }
        getDatabase().update(table, row, "_id=?", new String[]{id});
    }

    public void delete(String table, String column, String value) {
        // The column name is spliced into the WHERE text while the value is bound, e.g.
        // delete("contacts", "_id", "3") removes contact 3.
        getDatabase().delete(table, column + "=?", new String[]{value});
    }

    public void deleteAll(String table) {
        // A null WHERE clause removes every row but keeps the table.
        getDatabase().delete(table, null, null);
    }

    /** Callers hand in values with single quotes doubled for SQL; bound values take them plain. */
    private static ContentValues toValues(List<String> columns, List<String> values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.size(); i++) {
            String value = values.get(i);
            // Un-doubles quotes, e.g. "O''Brien" becomes "O'Brien"; a null value is stored as SQL
            // NULL.
            row.put(columns.get(i), value == null ? null : value.replace("''", "'"));
        }
        return row;
    }
}
