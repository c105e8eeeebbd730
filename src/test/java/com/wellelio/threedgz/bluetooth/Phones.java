package com.wellelio.threedgz.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Test wiring: the second phone, played through Robolectric's Bluetooth shadows, and messages laid
 * out as the game lays them out.
 */
final class Phones {
    static final String HOST_ADDRESS = "00:11:22:33:44:01";
    static final String CLIENT_ADDRESS = "00:11:22:33:44:02";
    static final String OTHER_ADDRESS = "00:11:22:33:44:03";
    static final UUID SERVICE_UUID = UUID.fromString("c3e1b2d4-5f6a-7b8c-9d0e-1f2a3b4c5d6e");
    static final int TAG_GAME = 10006;

    private Phones() {
    }

    static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** A phone's bridge as Unity reaches it: currentActivity set, then getInstance(), new each call. */
    static BluetoothBridge bridge() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Field instance = BluetoothBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return BluetoothBridge.getInstance();
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** An envelope: magic 0xCE 0x56, declared size and tag (little-endian), then bytes from seed. */
    static byte[] message(int tag, int size, int seed) {
        byte[] m = new byte[size];
        for (int i = 6; i < size; i++) m[i] = (byte) (seed + i * 7);
        m[0] = (byte) 0xCE;
        m[1] = 0x56;
        put16(m, 2, size);
        put16(m, 4, tag);
        return m;
    }

    /**
     * A tag 10006 message: its case number (int32) at 12 from client to server, at 6 from server
     * to client, followed by an inner blob of one byte, the inner type.
     */
    static byte[] game(boolean clientToServer, int caseNumber, int innerType, int size, int seed) {
        byte[] m = message(TAG_GAME, size, seed);
        int at = clientToServer ? 12 : 6;
        m[at] = (byte) caseNumber;
        m[at + 1] = m[at + 2] = m[at + 3] = 0;
        put16(m, at + 4, 1);
        m[at + 6] = (byte) innerType;
        return m;
    }

    /** One chunk frame: 'G','Z', version 1, flags, msgId, index, total length, data length, data. */
    static byte[] frame(int flags, int msgId, int index, byte[] message, int from, int to) {
        byte[] f = new byte[12 + to - from];
        f[0] = 'G';
        f[1] = 'Z';
        f[2] = 1;
        f[3] = (byte) flags;
        put16(f, 4, msgId);
        put16(f, 6, index);
        put16(f, 8, message.length);
        put16(f, 10, to - from);
        System.arraycopy(message, from, f, 12, to - from);
        return f;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /** What a scan finds: the service UUID list, optional service data and local name. */
    static ScanResult scanResult(String address, UUID service, byte[] serviceData, String localName, int rssi) {
        byte[] uuid = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits())
                .putLong(service.getLeastSignificantBits()).array();
        for (int i = 0; i < 8; i++) {
            byte t = uuid[i];
            uuid[i] = uuid[15 - i];
            uuid[15 - i] = t;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(17);
        b.write(0x07);
        b.write(uuid, 0, 16);
        if (serviceData != null) {
            b.write(17 + serviceData.length);
            b.write(0x21);
            b.write(uuid, 0, 16);
            b.write(serviceData, 0, serviceData.length);
        }
        if (localName != null) {
            byte[] name = localName.getBytes(StandardCharsets.US_ASCII);
            b.write(1 + name.length);
            b.write(0x09);
            b.write(name, 0, name.length);
        }
        return new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(b.toByteArray()), rssi, 0);
    }

    /** A GATT server whose notifications leave: each value is kept for the client to receive. */
    @Implements(BluetoothGattServer.class)
    public static class RecordingGattServer extends ShadowBluetoothGattServer {
        static BluetoothGattServer last;
        static final ArrayDeque<byte[]> sent = new ArrayDeque<>();
        @RealObject
        BluetoothGattServer real;

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            last = real;
            return super.addService(service);
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                boolean confirm, byte[] value) {
            sent.add(value.clone());
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    /**
     * The stack's side of advertising: keeps the packet and the scan response that the bridge's
     * legacy startAdvertising hands on, which Robolectric's own shadow does not reach.
     */
    @Implements(BluetoothLeAdvertiser.class)
    public static class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
        static AdvertiseData advertiseData;
        static AdvertiseData scanResponse;

        @Implementation
        protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
                AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
                AdvertiseData periodicData, int duration, int maxExtendedAdvertisingEvents,
                BluetoothGattServer gattServer, AdvertisingSetCallback callback, Handler handler) {
            RecordingAdvertiser.advertiseData = advertiseData;
            RecordingAdvertiser.scanResponse = scanResponse;
        }
    }

    /**
     * A host phone and a client phone, each with its own bridge, joined as the Bluetooth stack
     * joins them. Robolectric answers a characteristic write inside the call; the link holds each
     * answer back until pump(), as a phone answers later, and hands each frame to the other side.
     */
    static final class Link {
        final BluetoothBridge host;
        final BluetoothBridge client;
        final BluetoothGattServer server;
        final BluetoothGattServerCallback hostSide;
        final BluetoothGattCharacteristic hostData;
        final BluetoothDevice clientDevice = adapter().getRemoteDevice(CLIENT_ADDRESS);
        final ArrayDeque<Runnable> pending = new ArrayDeque<>();
        BluetoothGatt gatt;
        BluetoothGattCallback clientSide;
        BluetoothGattCharacteristic clientData;
        int nextWriteStatus = BluetoothGatt.GATT_SUCCESS;
        int discoveries;
        int frames;

        Link() throws Exception {
            RecordingGattServer.sent.clear();
            host = bridge();
            assertTrue(host.startServer());
            server = RecordingGattServer.last;
            hostSide = shadowOf(server).getGattServerCallback();
            hostData = server.getServices().get(0).getCharacteristics().get(0);
            client = bridge();
        }

        static Link joined() throws Exception {
            Link link = new Link();
            link.join();
            return link;
        }

        /** The client asks to connect; the host's stack sees the link come up. */
        void connect() {
            shadowOf(server).notifyConnection(clientDevice);
            assertTrue(client.connect(HOST_ADDRESS));
            gatt = last(shadowOf(adapter().getRemoteDevice(HOST_ADDRESS)).getBluetoothGatts());
            clientSide = shadowOf(gatt).getGattCallback();

            // The client's own copy of the host's service, as discovery would build it.
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            clientData = new BluetoothGattCharacteristic(hostData.getUuid(), hostData.getProperties(), 0);
            clientData.addDescriptor(new BluetoothGattDescriptor(hostData.getDescriptors().get(0).getUuid(),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(clientData);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(clientData);
            shadowOf(gatt).setGattCallback(new Relay());
        }

        void join() {
            connect();
            clientSide.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            pump();
        }

        /** A frame the client's stack writes to the host. */
        void toHost(byte[] frame) {
            frames++;
            hostSide.onCharacteristicWriteRequest(clientDevice, 0, hostData, false, true, 0, frame);
        }

        /** Delivers every held answer and frame, both ways, until none is left. */
        void pump() {
            for (boolean moved = true; moved; ) {
                moved = false;
                byte[] value;
                while ((value = RecordingGattServer.sent.poll()) != null) {
                    frames++;
                    clientData.setValue(value);
                    clientSide.onCharacteristicChanged(gatt, clientData, value);
                    hostSide.onNotificationSent(clientDevice, BluetoothGatt.GATT_SUCCESS);
                    moved = true;
                }
                Runnable next;
                while ((next = pending.poll()) != null) {
                    next.run();
                    moved = true;
                }
            }
        }

        /** Forwards the client stack's answers, and tells the host what the client did. */
        private final class Relay extends BluetoothGattCallback {
            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                hostSide.onMtuChanged(clientDevice, mtu);
                clientSide.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                discoveries++;
                clientSide.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                hostSide.onDescriptorWriteRequest(clientDevice, 0, hostData.getDescriptors().get(0), false, true, 0,
                        descriptor.getValue());
                clientSide.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                pending.add(() -> {
                    int result = nextWriteStatus;
                    nextWriteStatus = BluetoothGatt.GATT_SUCCESS;
                    if (result == BluetoothGatt.GATT_SUCCESS) toHost(frame);
                    clientSide.onCharacteristicWrite(g, characteristic, result);
                });
            }
        }
    }
}
