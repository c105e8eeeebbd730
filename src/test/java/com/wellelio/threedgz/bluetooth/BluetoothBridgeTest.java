/*
 * Robolectric tests that drive BluetoothBridge as Unity would: first one test per job, then tests
 * for the rules those jobs rest on. Each test gets fresh bridges from Phones.bridge(). Two-phone
 * tests use Phones.Link, which joins a host bridge and a client bridge through the shadowed GATT
 * server and client, and holds write answers until pump() delivers them. Envelopes come from
 * Phones.message and Phones.game, so received messages are compared byte for byte after
 * pollMessage.
 */
package com.wellelio.threedgz.bluetooth;

import static com.wellelio.threedgz.bluetooth.Phones.HOST_ADDRESS;
import static com.wellelio.threedgz.bluetooth.Phones.OTHER_ADDRESS;
import static com.wellelio.threedgz.bluetooth.Phones.SERVICE_UUID;
import static com.wellelio.threedgz.bluetooth.Phones.adapter;
import static com.wellelio.threedgz.bluetooth.Phones.bridge;
import static com.wellelio.threedgz.bluetooth.Phones.frame;
import static com.wellelio.threedgz.bluetooth.Phones.game;
import static com.wellelio.threedgz.bluetooth.Phones.last;
import static com.wellelio.threedgz.bluetooth.Phones.message;
import static com.wellelio.threedgz.bluetooth.Phones.scanResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The recording shadows queue each notification the host sends so Link can hand it to the client,
 * and keep the advertise data and scan response so the advertising tests can read them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phones.RecordingGattServer.class, Phones.RecordingAdvertiser.class})
public class BluetoothBridgeTest {
    // Tag for ordinary envelopes; the tests expect every PLAIN message to arrive, while TAG_GAME
    // messages from Phones.game are the ones that may be coalesced or dropped.
    private static final int PLAIN = 7;

    @Before
    public void bluetoothOn() {
        // Robolectric starts each test with fresh shadow state, so the adapter is switched on
        // here; tests that need the disabled case switch it off themselves.
        shadowOf(adapter()).setEnabled(true);
    }

    // ---- One test a job ----

    @Test
    public void readinessFollowsAdapterAndLocation() throws Exception {
        BluetoothBridge bridge = bridge();
        // This is the location service of the activity that bridge() just installed as
        // currentActivity, so toggling its shadow changes what isLocationEnabled reports.
        LocationManager location = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(bridge.isSupported());
        assertTrue(bridge.isEnabled());
        shadowOf(adapter()).setEnabled(false);
        assertFalse(bridge.isEnabled());

        shadowOf(location).setLocationEnabled(false);
        assertFalse(bridge.isLocationEnabled());
        shadowOf(location).setLocationEnabled(true);
        assertTrue(bridge.isLocationEnabled());

        // Connectable alone must read as not discoverable; only connectable-and-discoverable
        // counts.
        shadowOf(adapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        assertFalse(bridge.isDiscoverable());
        shadowOf(adapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertTrue(bridge.isDiscoverable());
    }

    @Test
    public void systemScreensOpen() throws Exception {
        BluetoothBridge bridge = bridge();
        Activity activity = UnityPlayer.currentActivity;
        // With the adapter already on, requestEnable must launch nothing, which a null next
        // started activity proves.
        bridge.requestEnable();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(adapter()).setEnabled(false);
        bridge.requestEnable();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // The test expects a 10-second request to reach the intent as 60, and 300 to pass through
        // unchanged.
        bridge.requestDiscoverable(10);
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(60, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        bridge.requestDiscoverable(300);
        assertEquals(300, shadowOf(activity).getNextStartedActivity()
                .getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        bridge.requestEnableLocation();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void advertisesTheServiceUuid() throws Exception {
        BluetoothBridge host = bridge();
        // The packet captured by RecordingAdvertiser must list exactly one service UUID, the
        // game's.
        assertTrue(host.startAdvertising("12345"));
        assertEquals(Arrays.asList(new ParcelUuid(SERVICE_UUID)),
                Phones.RecordingAdvertiser.advertiseData.getServiceUuids());

        // Once the adapter is off, a second call fails, and the reason can be read back through
        // getLastError.
        shadowOf(adapter()).setEnabled(false);
        assertFalse(host.startAdvertising("12345"));
        assertEquals("Bluetooth disabled", host.getLastError());
    }

    @Test
    public void scanListsHostsWithTheService() throws Exception {
        BluetoothBridge client = bridge();
        // The host's record has no local name, so the entry's "Host phone" comes from the remote
        // device's name.
        shadowOf(adapter().getRemoteDevice(HOST_ADDRESS)).setName("Host phone");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // The host record carries service data "P12345" and RSSI -60. The other record advertises
        // a random service UUID, so only the host may be listed.
        scanner.addScanResult(scanResult(HOST_ADDRESS, SERVICE_UUID, "P12345".getBytes(StandardCharsets.US_ASCII), null, -60));
        scanner.addScanResult(scanResult(OTHER_ADDRESS, UUID.randomUUID(), null, "Speaker", -40));

        assertTrue(client.startScan());
        JSONArray hosts = new JSONObject(client.getHostsJson()).getJSONArray("hosts");
        assertEquals(1, hosts.length());
        JSONObject host = hosts.getJSONObject(0);
        assertEquals(HOST_ADDRESS, host.getString("address"));
        assertEquals("Host phone", host.getString("name"));
        // The room is reported as the service data string, prefix included.
        assertEquals("P12345", host.getString("room"));
        assertEquals(-60, host.getInt("rssi"));

        client.clearHosts();
        assertEquals(0, new JSONObject(client.getHostsJson()).getJSONArray("hosts").length());
    }

    @Test
    public void hostServesOneClient() throws Exception {
        // Link's constructor has already started the server, so the host reports hosting before
        // any client appears.
        Phones.Link link = new Phones.Link();
        BluetoothBridge host = link.host;
        assertEquals(BluetoothBridge.STATE_HOSTING, host.getConnectionState());
        ShadowBluetoothGattServer server = shadowOf(link.server);
        BluetoothDevice first = link.clientDevice;
        BluetoothDevice second = adapter().getRemoteDevice(OTHER_ADDRESS);

        // A bare connection only reaches connecting. The host counts the client as connected once
        // it writes the indication-enable value to the characteristic's first descriptor.
        server.notifyConnection(first);
        assertEquals(BluetoothBridge.STATE_CONNECTING, host.getConnectionState());
        link.hostSide.onDescriptorWriteRequest(first, 1, link.hostData.getDescriptors().get(0), false, true, 0,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        assertEquals(BluetoothBridge.STATE_CONNECTED, host.getConnectionState());

        // While one client is connected, a second is refused by cancelling its connection, and its
        // later disconnection must leave the first client's state alone.
        server.notifyConnection(second);
        assertTrue(server.isConnectionCancelled(second));
        server.notifyDisconnection(second); // the stack closes the cancelled link
        assertEquals(BluetoothBridge.STATE_CONNECTED, host.getConnectionState());

        server.notifyDisconnection(first);
        assertEquals(BluetoothBridge.STATE_HOSTING, host.getConnectionState());
    }

    @Test
    public void clientJoinsHost() throws Exception {
        Phones.Link link = new Phones.Link();
        // connect() hooks the client's callbacks but stops short of the connected callback.
        // Delivering that callback and pumping lets Relay carry the client's answers over, after
        // which both sides report connected.
        link.connect();
        assertEquals(BluetoothBridge.STATE_CONNECTING, link.client.getConnectionState());
        link.clientSide.onConnectionStateChange(link.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        link.pump();
        assertEquals(BluetoothBridge.STATE_CONNECTED, link.client.getConnectionState());
        assertEquals(BluetoothBridge.STATE_CONNECTED, link.host.getConnectionState());

        assertFalse(link.client.connect(""));
        assertEquals("Missing address", link.client.getLastError());

        // This fresh bridge connects to a device whose only service has a random UUID, so it must
        // end in the error state.
        BluetoothBridge client = bridge();
        assertTrue(client.connect(OTHER_ADDRESS));
        BluetoothGatt gatt = last(shadowOf(adapter().getRemoteDevice(OTHER_ADDRESS)).getBluetoothGatts());
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(BluetoothBridge.STATE_ERROR, client.getConnectionState());
        assertEquals("Service not found", client.getLastError());
    }

    @Test
    public void messagesCrossBothWaysWhole() throws Exception {
        Phones.Link link = Phones.Link.joined();
        // The same check runs client-to-host and then host-to-client.
        for (BluetoothBridge[] pair : new BluetoothBridge[][] {{link.client, link.host}, {link.host, link.client}}) {
            // The sizes run from 40 to 20000. Each message must come back whole and in order, and
            // then pollMessage must return null.
            byte[][] sent = {message(PLAIN, 40, 1), message(PLAIN, 5000, 2), message(PLAIN, 20000, 3)};
            for (byte[] m : sent) assertTrue(pair[0].send(m));
            link.pump();
            for (byte[] m : sent) assertArrayEquals(m, pair[1].pollMessage());
            assertNull(pair[1].pollMessage());
        }

        // An empty message is refused, and so is 20001 bytes, one more than the largest size
        // accepted above.
        assertFalse(link.client.send(new byte[0]));
        assertFalse(link.client.send(message(PLAIN, 20001, 4)));
        // A bridge with no connection cannot send.
        assertFalse(bridge().send(message(PLAIN, 40, 5)));
    }

    @Test
    public void disconnectLeavesNothingBehind() throws Exception {
        Phones.Link link = Phones.Link.joined();
        // The client has received this message but not polled it, and the 3000-byte send below is
        // never pumped, so both are still held when the client disconnects.
        assertTrue(link.host.send(message(PLAIN, 40, 1)));
        link.pump();
        assertTrue(link.client.send(message(PLAIN, 3000, 2)));

        link.client.disconnect();
        assertEquals(BluetoothBridge.STATE_IDLE, link.client.getConnectionState());
        assertNull(link.client.pollMessage());
        assertFalse(link.client.send(message(PLAIN, 40, 3)));

        // Rejoining and pumping would deliver anything still queued from before, so the host
        // receiving nothing shows the unsent message was discarded.
        link.join();
        link.pump();
        assertNull(link.host.pollMessage());
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void reassemblyDropsBadFramesAndMessages() throws Exception {
        Phones.Link link = Phones.Link.joined();
        byte[] m = message(PLAIN, 30, 1);
        // Each of these frames breaks one header rule: the first byte is 'X' instead of 'G', or
        // the version byte at offset 2 is 2 instead of 1.
        byte[] badMagic = frame(3, 1, 0, m, 0, 30);
        badMagic[0] = 'X';
        byte[] badVersion = frame(3, 2, 0, m, 0, 30);
        badVersion[2] = 2;
        // A single frame of 42 bytes (12 header plus 30 data) padded to 43, so its length
        // disagrees with its data-length field.
        byte[] padded = Arrays.copyOf(frame(3, 3, 0, m, 0, 30), 43);
        // Frames that are well formed but carry a bad envelope: the first magic byte zeroed, or a
        // declared size of 31 for 30 bytes carried.
        byte[] badEnvelope = m.clone();
        badEnvelope[0] = 0;
        byte[] badSize = m.clone();
        badSize[2] = 31;

        link.toHost(badMagic);
        link.toHost(badVersion);
        link.toHost(padded);
        // Message 4 sends index 0 and then index 2, with nothing at index 1, so it must not be
        // assembled.
        link.toHost(frame(1, 4, 0, m, 0, 10));
        link.toHost(frame(2, 4, 2, m, 10, 30));
        link.toHost(frame(3, 5, 0, badEnvelope, 0, 30));
        link.toHost(frame(3, 6, 0, badSize, 0, 30));
        byte[] good = message(PLAIN, 30, 2);
        // Only message 7, split 15 and 15 across indices 0 and 1, may come out; pollMessage
        // returns it and then null.
        link.toHost(frame(1, 7, 0, good, 0, 15));
        link.toHost(frame(2, 7, 1, good, 15, 30));

        assertArrayEquals(good, link.host.pollMessage());
        assertNull(link.host.pollMessage());
    }

    @Test
    public void droppableCasesKeepOnlyTheNewestPerKey() throws Exception {
        Phones.Link link = Phones.Link.joined();
        for (boolean clientToServer : new boolean[] {true, false}) {
            BluetoothBridge from = clientToServer ? link.client : link.host;
            BluetoothBridge to = clientToServer ? link.host : link.client;
            // Nine messages go out: three of case 3, two of case 2 with inner type 5, one with
            // inner type 6, two of case 40 and one plain. The test expects seven frames.
            byte[] case3 = game(clientToServer, 3, 0, 24, 3);
            byte[] case2Type5 = game(clientToServer, 2, 5, 24, 5);
            byte[] case2Type6 = game(clientToServer, 2, 6, 24, 6);
            int framesBefore = link.frames;
            byte[][] all = {game(clientToServer, 40, 0, 24, 40), game(clientToServer, 40, 0, 24, 41), message(PLAIN, 24, 1)};
            for (byte[] m : new byte[][] {game(clientToServer, 3, 0, 24, 1), game(clientToServer, 3, 0, 24, 2), case3,
                    game(clientToServer, 2, 5, 24, 4), case2Type6, case2Type5, all[0], all[1], all[2]}) {
                assertTrue(from.send(m));
            }
            link.pump();
            // frames counts both the client's writes reaching the host and the notifications
            // delivered to the client, so the difference covers whichever direction this pass
            // sends.
            assertEquals("one frame a message left after coalescing", 7, link.frames - framesBefore);

            // The two case-40 messages and the plain one must arrive first and in order. After
            // them come only the newest case-3 message and the newest case-2 message for each
            // inner type, in no set order.
            for (byte[] m : all) assertArrayEquals(m, to.pollMessage());
            Set<String> newest = new HashSet<>();
            for (byte[] m; (m = to.pollMessage()) != null; ) newest.add(Arrays.toString(m));
            assertEquals(new HashSet<>(Arrays.asList(Arrays.toString(case3), Arrays.toString(case2Type5),
                    Arrays.toString(case2Type6))), newest);
        }
    }

    @Test
    public void backlogDropsDroppableThenRefuses() throws Exception {
        Phones.Link link = Phones.Link.joined();
        byte[] big = message(PLAIN, 20000, 1);
        byte[] small = message(PLAIN, 1000, 2);
        // The queue holds 20000 + 6000 + 6000 + 1000 = 33000 bytes when another 12000 arrives.
        // That send is refused with "TX backlog".
        assertTrue(link.client.send(big));
        assertTrue(link.client.send(game(true, 3, 0, 6000, 3)));
        assertTrue(link.client.send(game(true, 4, 0, 6000, 4)));
        assertTrue(link.client.send(small));
        assertFalse(link.client.send(message(PLAIN, 12000, 5)));
        assertEquals("TX backlog", link.client.getLastError());

        link.pump();
        // Neither game message arrives, and the test expects the small message ahead of the big
        // one.
        assertArrayEquals(small, link.host.pollMessage());
        assertArrayEquals(big, link.host.pollMessage());
        assertNull(link.host.pollMessage());
    }

    @Test
    public void roomCodesInAdvertisingAndScanNames() throws Exception {
        assertTrue(bridge().startAdvertising("12345"));
        // Room "12345" goes out as service data "P12345" in the scan response, keyed by the
        // service UUID.
        assertArrayEquals("P12345".getBytes(StandardCharsets.US_ASCII),
                Phones.RecordingAdvertiser.scanResponse.getServiceData().get(new ParcelUuid(SERVICE_UUID)));

        BluetoothBridge client = bridge();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // Each pair is a scanned local name and the room expected from it: five digits, or "r" and
        // five digits, keep the name, and any other name gives an empty room.
        String[][] nameAndRoom = {{"54321", "54321"}, {"r54321", "r54321"}, {"Q54321", ""}, {"5432x", ""}, {"Phone", ""}};
        for (int i = 0; i < nameAndRoom.length; i++) {
            scanner.addScanResult(scanResult("00:11:22:33:55:0" + i, SERVICE_UUID, null, nameAndRoom[i][0], -50));
        }
        assertTrue(client.startScan());
        JSONArray hosts = new JSONObject(client.getHostsJson()).getJSONArray("hosts");
        assertEquals(nameAndRoom.length, hosts.length());
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject host = hosts.getJSONObject(i);
            // Each address ends in the index of its pair, so character 16 maps a listed host back
            // to its expected room whatever order getHostsJson uses.
            int at = host.getString("address").charAt(16) - '0';
            assertEquals(nameAndRoom[at][0], nameAndRoom[at][1], host.getString("room"));
        }
    }

    @Test
    public void clientRecoversByRediscovery() throws Exception {
        Phones.Link failed = Phones.Link.joined();
        byte[] m = message(PLAIN, 2000, 1);
        // Status 133 fails only the next write answer, since Relay resets it to success once used.
        // The client must then run discovery a second time, stay connected and still deliver the
        // message.
        failed.nextWriteStatus = 133;
        assertTrue(failed.client.send(m));
        failed.pump();
        assertEquals(2, failed.discoveries);
        assertEquals(BluetoothBridge.STATE_CONNECTED, failed.client.getConnectionState());
        assertArrayEquals(m, failed.host.pollMessage());

        Phones.Link changed = Phones.Link.joined();
        // 0x2A05 is the standard GATT Service Changed characteristic. An indication from it must
        // also trigger a second discovery, after which sending still works.
        changed.clientSide.onCharacteristicChanged(changed.gatt, new BluetoothGattCharacteristic(
                UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        assertEquals(2, changed.discoveries);
        assertTrue(changed.client.send(m));
        changed.pump();
        assertArrayEquals(m, changed.host.pollMessage());
    }
}
