/*
 * Each test writes through the application's save, insert or update calls, then changes or clears
 * the same value in memory, calls loadAllData and checks that the stored copy comes back. Names
 * with single quotes check that quoting survives the database round trip. The tests cover server
 * and reader config with alert buttons, contacts, the lock setting, packet ids, destinations,
 * geofences, delayed events, login data and clearing all data.
 */
package com.renvatro.android.smartpanicsNG.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.domain.DelayedEvent;
import com.renvatro.android.smartpanicsNG.domain.Destination;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import geofence.Geofence;
import model.AlertItem;
import model.Session;
import state.AppState;

/** The application's stored configuration, written through its own save calls and read back by loadAllData. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDataTest {
    private RenvaTroApplication app;

    @Before
    public void setUp() {
        app = RenvaTroApplication.getInstance();
    }

    /**
     * Fills every reader field with fixed values and varies only the email and the alert list; the
     * later checks expect grupoId "3", "Fire" and "Help" as the fire and assistance descriptions,
     * and the automatic audio flag back as 1.
     */
    private void saveReader(String email, ArrayList<AlertItem> alerts) {
        app.saveReaderConfig("http://127.0.0.1", "8080", "555", "911", email, "S1", "S0", "A1", "A0",
                "F1", "F0", "T1", "Fire", "Help", "D1", "D0", "DR", "DC", "DN", "DM", "12", "3", 1, 0, alerts);
    }

    @Test
    public void serverConfigKeepsQuotesThroughInsertAndUpdate() {
        // Two saves with the same name go through insert and then update; the name is nulled in
        // memory so only the reload can restore O'Hara, and the port must be the second save's
        // 8081.
        app.saveServerConfig("http://127.0.0.1", "8080", "O'Hara", "555");
        app.saveServerConfig("http://127.0.0.1", "8081", "O'Hara", "555");
        RenvaTroApplication.getServerConfig().setName(null);
        app.loadAllData();
        assertEquals("O'Hara", RenvaTroApplication.getServerConfig().getName());
        assertEquals("8081", RenvaTroApplication.getServerConfig().getPort());
    }

    @Test
    public void readerConfigAndAlertButtonsReloadFromTheDatabase() {
        saveReader("first@x", null);
        // The second save replaces the first. Of its three alert items, the one with an empty name
        // and "-" code and URL is gone after the reload, leaving Fire's and Medic in their saved
        // order.
        saveReader("o'neil@x", new ArrayList<>(Arrays.asList(new AlertItem("Fire's", "F", "http://a", 1),
                new AlertItem("", "-", "-", 0), new AlertItem("Medic", "M", "http://c", 0))));
        ReaderConfig reader = RenvaTroApplication.getReaderConfig();
        reader.setEmail(null);
        reader.setEnvioAudioAuto("0");
        app.loadAllData();
        assertEquals("o'neil@x", reader.getEmail());
        assertEquals("3", reader.getGrupoId());
        assertEquals("Fire", reader.getFireAlarmDescription());
        assertEquals("Help", reader.getAssistanceAlarmDescription());
        assertEquals(1, reader.getEnvioAudioAuto());
        assertEquals(2, reader.getAlerts().size());
        assertEquals("Fire's", reader.getAlerts().get(0).getName());
        assertEquals("Medic", reader.getAlerts().get(1).getName());

        // A list of the blank item plus one real item reloads as null, not as a one-element list.
        saveReader("x", new ArrayList<>(Arrays.asList(new AlertItem("", "-", "-", 0), new AlertItem("B", "b", "u", 0))));
        app.loadAllData();
        assertNull(reader.getAlerts());
    }

    @Test
    public void contactsAreInsertedUpdatedAndRemoved() {
        // insertContact returns the new row id, and the second id is larger. The update rewrites
        // the first contact by id with alarm flags set and the second is removed, so one contact
        // with sosAlarm and emergencyAlarm 1 must remain.
        int first = app.insertContact(new Contact("Ana", "111", 0, 0, 0, 0, 0, 0));
        int second = app.insertContact(new Contact("Bob", "222", 0, 1, 0, 0, 0, 0));
        assertTrue(second > first);
        app.updateContact(new Contact(first, "Ana", "111", 1, 1, 1, 0, 1, 0));
        app.removeContact(second);
        app.loadAllData();
        List<Contact> contacts = RenvaTroApplication.getConfigStore().getContacts();
        assertEquals(1, contacts.size());
        assertEquals(1, contacts.get(0).getSosAlarm());
        assertEquals(1, contacts.get(0).getEmergencyAlarm());
    }

    @Test
    public void configurationKeepsOnlyWhetherAPinIsSet() {
        // The PIN itself is not what loads back: after two saves lockEnabled reads "true" even
        // though the pin was set to "false" in memory, and after resetConfiguration it reads
        // "false".
        app.saveConfiguration("12'34", 3000, 1, 0, 0, 1);
        app.saveConfiguration("12'34", 4000, 1, 0, 0, 1);
        ConfigStore store = RenvaTroApplication.getConfigStore();
        store.setPin("false");
        app.loadAllData();
        assertEquals("true", store.getLockEnabled());
        app.resetConfiguration();
        app.loadAllData();
        assertEquals("false", store.getLockEnabled());
    }

    @Test
    public void packetIdsAdvanceAndSurviveARestart() {
        // savePacketId returns consecutive ids; zeroing the id in memory and reloading must resume
        // from the stored one, so the next call gives b + 1.
        int a = app.savePacketId();
        int b = app.savePacketId();
        assertEquals(a + 1, b);
        RenvaTroApplication.getConfigStore().setPacketId(0);
        app.loadAllData();
        assertEquals(b + 1, app.savePacketId());
    }

    @Test
    public void destinationsGeofencesAndDelayedEventsRoundTrip() {
        // In this call -58.4 comes back as the longitude and -34.6 as the latitude.
        app.insertDestination(new Destination(0, "Home", -58.4, -34.6, "Main St"));
        Destination home = app.getDestinations().get(0);
        assertEquals(-34.6, home.getLatitude(), 1e-9);
        assertEquals(-58.4, home.getLongitude(), 1e-9);

        Geofence fence = new Geofence();
        fence.setId("g1");
        fence.setNombre("Plant");
        fence.setLatitud(1.5);
        fence.setLongitud(2.5);
        fence.setRadio(100);
        fence.setEnabled(1);
        fence.setGeoType("IN");
        app.saveGeofences(new ArrayList<>(Arrays.asList(fence)));
        // Only the last-received value of fence g1 is changed; the stored fence keeps its
        // longitude 2.5 and holds the new value.
        fence.setUltimoRecibido("2024-01-01");
        app.updateGeofenceLastReceived("g1", fence);
        Geofence stored = app.getGeofences().get(0);
        assertEquals(2.5, stored.getLongitud(), 1e-9);
        assertEquals("2024-01-01", stored.getUltimoRecibido());

        // Queuing two lines stores two delayed events, the first with data line1; removing it by
        // its database id leaves exactly one.
        app.getEventQueue().add(Arrays.asList("line1", "line2"), "7", false);
        List<DelayedEvent> events = app.getDelayedEvents();
        assertEquals("line1", events.get(0).getData());
        app.removeDelayedEvent(events.get(0).getDbId());
        assertEquals(1, app.getDelayedEvents().size());
    }

    @Test
    public void loginSettingsArePersistedAndRestoredAfterARestart() {
        // The login JSON carries a token, a dealer geofence and a server config. setLoginResponse
        // applies them at once; after sosVisible, panicDelay, the alerts and the dealer list are
        // changed in memory, loadAllData must restore sosVisible 0, panicDelay 7, the Flood alert,
        // exactly one dealer named Dealer and the token in AppState.
        Session session = new Gson().fromJson("{\"status\":\"OK\",\"account\":{\"token\":\"tok\"},"
                + "\"accountConfig\":{\"geofenceName\":\"Dealer\",\"geofenceCoords\":\"1,2\",\"geofenceDispersion\":5},"
                + "\"config\":{\"ip\":\"http://127.0.0.1\",\"port\":\"8080\",\"serverName\":\"Ana\",\"serverPhone\":\"555\","
                + "\"sosAlarmCode\":\"S9\",\"btnFire\":\"Fire\",\"sosVisible\":0,\"panicDelay\":7,\"awccUserId\":42,\"imagesUrl\":\"http://127.0.0.1:8080/img\","
                + "\"alerts\":[{\"name\":\"Flood\",\"format\":\"FL\",\"url\":\"http://u\",\"target\":0}]}}", Session.class);
        // The server config is saved first with the same address, port, name and phone as the JSON
        // config.
        app.saveServerConfig("http://127.0.0.1", "8080", "Ana", "555");
        app.setLoginResponse(session, false);
        ReaderConfig reader = RenvaTroApplication.getReaderConfig();
        assertEquals("S9", reader.getSosAlarmCode());
        assertEquals("Fire", reader.getFireAlarmDescription());
        assertEquals(42L, app.getAwccUserId());
        assertEquals("tok", app.getUserToken());

        reader.setSosVisible(1);
        reader.setPanicDelay(0);
        reader.setAlerts(null);
        RenvaTroApplication.getConfigStore().getGeofenceDealers().clear();
        app.loadAllData();
        assertEquals(0, reader.getSosVisible());
        assertEquals(7, reader.getPanicDelay());
        assertEquals("Flood", reader.getAlerts().get(0).getName());
        assertEquals("Dealer", RenvaTroApplication.getConfigStore().getGeofenceDealers().get(0).getName());
        assertEquals(1, RenvaTroApplication.getConfigStore().getGeofenceDealers().size());
        assertEquals("tok", AppState.getLoginResponse().getAccount().getToken());
    }

    @Test
    public void clearingApplicationDataForgetsTheServerAndContacts() {
        app.saveServerConfig("http://127.0.0.1", "8080", "Ana", "555");
        app.insertContact(new Contact("Ana", "111", 0, 0, 0, 0, 0, 0));
        app.saveCredentials("user", "pass", "Ana", "a@x");
        // clearApplicationData wipes the server config and the contacts, while the LOGIN shared
        // preferences written by saveCredentials keep the user name.
        app.clearApplicationData();
        app.loadAllData();
        assertNull(RenvaTroApplication.getServerConfig().getIp());
        assertTrue(RenvaTroApplication.getConfigStore().getContacts().isEmpty());
        assertEquals("user", app.getSharedPreferences("LOGIN", android.content.Context.MODE_PRIVATE).getString("user", ""));
    }
}
