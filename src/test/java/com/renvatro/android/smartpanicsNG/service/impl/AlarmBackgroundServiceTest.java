/*
 * Runs the alarm service under Robolectric against a local JDK HttpServer that records each
 * request as "METHOD path body" in a blocking queue, so tests can read back exactly what the
 * service posted. setUp starts the server on a free port and points the application's server
 * config at it. startAlarm registers a queued request path and starts the service with alarm
 * extras carrying that queue id. nextLine waits for one recorded request, checks that it is a POST
 * to the alarm handler and splits its body on commas. The tests cover the alarm post, holding the
 * event while no server ip is set, and the cancel broadcast.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import alarm.AlarmState;
import common.AlarmType;
import requests.ServiceClient;
import requests.ServiceRequest;
import status.NetworkStatus;

/** The alarm service sends its queued alarm request to the server, and the cancel code on the cancel broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AlarmBackgroundServiceTest {
    private HttpServer server;
    /**
     * Filled on the HTTP server's own thread and read on the test thread, so a blocking queue lets
     * nextLine wait with a timeout instead of racing the server.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private RenvaTroApplication app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back through getAddress when
        // the config is set below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                // The loop stops once read returns -1 at end of stream, so the whole body is kept
                // even when it is longer than the 1024-byte buffer.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            // getPath drops the query string, so "?imei=1" never appears in the record and
            // nextLine's prefix check ends right after the path and a space.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + body.toString("UTF-8"));
            byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
            // The declared length of 2 matches the "OK" body exactly, so the exchange completes
            // without chunked encoding.
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        app = RenvaTroApplication.getInstance();
        RenvaTroApplication.getServerConfig().setIp("127.0.0.1");
        RenvaTroApplication.getServerConfig().setPort(String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ServiceController<AlarmBackgroundService> startAlarm() {
        // register returns the queue id that the service receives as QUEUE_ID, which is how its
        // post reaches this handler path.
        long queueId = ServiceClient.getInstance().register(new ServiceRequest("/handler/SmartPanicsAlarmHandler?imei=1"));
        Intent intent = new Intent(app, AlarmBackgroundService.class)
                .putExtra("ALARM", AlarmType.SOS).putExtra("CODE", "E120").putExtra("CANCEL_CODE", "R120")
                .putExtra("QUEUE_ID", queueId).putExtra("PACKET_ID", 7);
        // create runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and start
        // id 1, so the intent extras are handled at once.
        return Robolectric.buildService(AlarmBackgroundService.class, intent).create().startCommand(0, 1);
    }

    private String[] nextLine() throws InterruptedException {
        String request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        assertTrue(request, request.startsWith("POST /handler/SmartPanicsAlarmHandler "));
        // Searching for a space from index 5 skips the one after "POST" (index 4) and finds the
        // one after the path, so what follows is the body; the -1 limit keeps trailing empty
        // fields, so "a,b," splits into three parts and high indexes stay in range.
        return request.substring(request.indexOf(' ', 5) + 1).split(",", -1);
    }

    @Test
    public void sendsAlarmCodeOnItsQueuedRequest() throws Exception {
        startAlarm();
        String[] line = nextLine();
        // Index 1 holds the alarm type, 4 the code and 12 the packet id, which was put as the int
        // 7 and arrives as the text "7".
        assertEquals(AlarmType.SOS, line[1]);
        assertEquals("E120", line[4]);
        assertEquals("7", line[12]);
        assertTrue(NetworkStatus.isActive());
        assertEquals(AlarmType.SOS, AlarmState.getCurrentAlarm());
    }

    @Test
    public void alarmWithNoServerWaitsInTheDelayedQueueUntilOneIsSet() throws Exception {
        // With no ip set the alarm cannot be posted, so the event is expected to land in the
        // application's delayed events instead.
        RenvaTroApplication.getServerConfig().setIp(null);
        startAlarm();
        // Up to 500 rounds of 10 ms, about 5 s, each idling the main looper so work the service
        // posted there gets to run.
        for (int i = 0; i < 500 && app.getDelayedEvents().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, app.getDelayedEvents().size());

        RenvaTroApplication.getServerConfig().setIp("127.0.0.1");
        // Once the ip is restored, starting the pending-event service sends the held alarm, and
        // its code arrives as field 4.
        Robolectric.buildService(SendPendingEventService.class).create().startCommand(0, 1);
        assertEquals("E120", nextLine()[4]);
    }

    @Test
    public void cancelBroadcastSendsCancelCodeAndStops() throws Exception {
        ServiceController<AlarmBackgroundService> controller = startAlarm();
        // Consumes the alarm post first, so the next recorded request is the one caused by the
        // cancel broadcast.
        nextLine();
        app.sendBroadcast(new Intent(AlarmBackgroundService.CANCEL_ACTION));
        // Idling the main looper delivers the broadcast to the service's registered receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("R120", nextLine()[4]);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(NetworkStatus.isActive());
    }
}
