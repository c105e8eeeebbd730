/*
 * Connects two Android devices over Bluetooth LE as a host and a client and moves length-framed
 * game messages between them. The host advertises a room code and runs a GATT server with one data
 * characteristic. The client scans, lists hosts as JSON, connects, discovers the service and
 * subscribes by writing the CCCD. Each outgoing message is cut into chunks with a 12-byte header
 * and sent one chunk at a time, as write-with-response from the client or notify/indicate from the
 * host. The next chunk starts only from the completion callback, from send, or from the polling
 * calls getConnectionState and pollMessage. Incoming chunks are reassembled per message id under
 * recvLock, while the send queue and in-flight flags are guarded by sendLock.
 */
package com.wellelio.threedgz.bluetooth;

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
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BluetoothBridge {
    private static final String LOG_TAG = "3DGZ-BluetoothBridge";

    /**
     * Caps outgoing payloads in send and the totalLen accepted in ingestIncomingChunk; it also
     * keeps totalLen inside the 16-bit length field of the chunk header (20000 < 65536).
     */
    private static final int MAX_PACKET_SIZE = 20000;
    /**
     * Upper bound on bytes per attribute value, applied in getPayloadMax regardless of how large
     * the negotiated MTU is.
     */
    private static final int MAX_ATTRIBUTE_VALUE_BYTES = 512;

    /**
     * The ATT header takes 3 bytes of the MTU, so the default MTU leaves 20 bytes of value, and
     * after the 12-byte chunk header only 8 bytes of message per chunk.
     */
    private static final int DEFAULT_MTU = 23;
    /**
     * Header layout: magic bytes at 0..1, version at 2, flags at 3, then little-endian 16-bit
     * msgId at 4..5, chunkIndex at 6..7, total message length at 8..9 and this chunk's payload
     * length at 10..11.
     */
    private static final int CHUNK_HEADER_BYTES = 12;
    private static final int CHUNK_VERSION = 1;
    /**
     * A message that fits in one chunk carries both flags, so flags byte 3.
     */
    private static final int CHUNK_FLAG_START = 1;
    private static final int CHUNK_FLAG_END = 2;

    private static final int CHUNK_MAGIC0 = 'G';
    private static final int CHUNK_MAGIC1 = 'Z';

    private static final int MESSAGE_MAGIC = 22222;  // 56CEh
    /**
     * Payload bytes 0 and 1 must hold these two bytes (0xCE then 0x56, little-endian) for
     * isValidMessagePayload to accept a reassembled message.
     */
    private static final int MESSAGE_MAGIC_LO = MESSAGE_MAGIC & 0xFF;
    private static final int MESSAGE_MAGIC_HI = (MESSAGE_MAGIC >> 8) & 0xFF;
    /**
     * Smallest envelope: two magic bytes, a 16-bit declared size at 2..3 and a 16-bit tag at 4..5.
     */
    private static final int MIN_MESSAGE_SIZE = 6;

    private static final long STATS_LOG_INTERVAL_MS = 1000;

    /**
     * When a send would push the queued bytes past 32 KiB, droppable messages are removed until
     * the backlog is at or below 24 KiB minus the incoming length, leaving some headroom instead
     * of trimming to the exact limit.
     */
    private static final int TX_QUEUE_LIMIT_BYTES = 32 * 1024;
    private static final int TX_QUEUE_DROP_TARGET_BYTES = 24 * 1024;

    /**
     * Only messages with this tag are inspected for a case number and can be coalesced or dropped.
     */
    private static final int TAG_CLIENT_MESSAGE = 10006;

    /**
     * 23 - 3 = 20 bytes, the value size guaranteed before any MTU exchange.
     */
    private static final int DEFAULT_PAYLOAD_MAX = DEFAULT_MTU - 3;

    // Discard incomplete messages
    private static final long RX_ASSEMBLY_TIMEOUT_MS = 10_000;
    // Prevent rxAssemblies from growing without bound.
    private static final int RX_MAX_INFLIGHT_MESSAGES = 16;

    // In-flight recovery timeout
    private static final long IN_FLIGHT_TIMEOUT_MS = 12_000;

    /**
     * The role chooses which GATT callback set acts on events and which payload layout
     * computeCoalesceKey reads.
     */
    private static final int ROLE_NONE = 0;
    private static final int ROLE_HOST = 1;
    private static final int ROLE_CLIENT = 2;

    // connectionState values
    public static final int STATE_IDLE = 0;
    /**
     * Host goes HOSTING on startServer, CONNECTING when a client links, CONNECTED once the client
     * enables the CCCD; client goes CONNECTING on connect and CONNECTED in onDescriptorWrite.
     */
    public static final int STATE_HOSTING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_ERROR = 4;

    /**
     * Service UUID advertised by the host, used as the scan filter, and the key of the room-code
     * service data.
     */
    private static final UUID BLE_UUID = UUID.fromString("c3e1b2d4-5f6a-7b8c-9d0e-1f2a3b4c5d6e");
    private static final ParcelUuid BLE_PARCEL_UUID = new ParcelUuid(BLE_UUID);

    private static final UUID BLE_DATA_UUID = UUID.fromString("c3e1b2d4-5f6a-7b8c-9d0e-1f2a3b4c5d6f");
    /**
     * Standard Client Characteristic Configuration Descriptor; writing it turns notifications or
     * indications on or off.
     */
    private static final UUID BLE_CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Created on the first getInstance call from the Unity player's current activity; later calls
     * return the same object, so the first activity captured stays in use.
     */
    private static BluetoothBridge instance = null;

    private final BluetoothAdapter adapter;
    private final Activity activity;

    public static BluetoothBridge getInstance() {
        if (instance == null) {
            instance = new BluetoothBridge(UnityPlayer.currentActivity);
        }
        return instance;
    }

    private BluetoothBridge(Activity activity) {
        this.activity = activity;
        // getDefaultAdapter returns null on devices without Bluetooth, and every public entry
        // point checks adapter first for that reason.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isSupported() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isDiscoverable() {
        try {
            if (adapter == null) return false;
            return adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Ask user to enable discoverability (makes device visible to scanners).
    public void requestDiscoverable(int durationSec) {
        // The request is posted to the UI thread; failures there and in posting are only recorded
        // in lastError and logged, with no return value.
        if (activity == null || adapter == null) return;
        try {
            activity.runOnUiThread(() -> {
                try {
                    Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                            Math.max(60, durationSec));
                    activity.startActivity(i);
                } catch (Exception e) {
                    lastError = String.valueOf(e);
                    Log.w(LOG_TAG, "requestDiscoverable failed: " + e);
                }
            });
        } catch (Exception e) {
            lastError = String.valueOf(e);
            Log.w(LOG_TAG, "requestDiscoverable failed: " + e);
        }
    }

    // Ask user (system dialog) to enable Bluetooth.
    public void requestEnable() {
        if (activity == null) return;
        if (adapter == null) return;
        // No dialog is shown when Bluetooth is already on.
        if (adapter.isEnabled()) return;
        try {
            activity.runOnUiThread(() -> {
                try {
                    Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivity(i);
                } catch (Exception e) {
                    lastError = String.valueOf(e);
                    Log.w(LOG_TAG, "requestEnable failed: " + e);
                }
            });
        } catch (Exception e) {
            lastError = String.valueOf(e);
            Log.w(LOG_TAG, "requestEnable failed: " + e);
        }
    }

    public boolean isLocationEnabled() {
        // Reports true when the state cannot be read, see isLocationEnabledInternal.
        return isLocationEnabledInternal();
    }

    public void requestEnableLocation() {
        // We cannot enable Location programmatically; open system settings.
        if (activity == null) return;
        try {
            activity.runOnUiThread(() -> {
                try {
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(i);
                } catch (Exception e) {
                    lastError = String.valueOf(e);
                    Log.w(LOG_TAG, "requestEnableLocation failed: " + e);
                }
            });
        } catch (Exception e) {
            lastError = String.valueOf(e);
            Log.w(LOG_TAG, "requestEnableLocation failed: " + e);
        }
    }

    // ---- Scanning state ----
    private BluetoothLeScanner scanner;
    /**
     * Kept so stopScan can stop exactly the scan this class started; cleared to null after each
     * stop.
     */
    private ScanCallback scanCallback;

    // ---- Advertising state ----
    private BluetoothLeAdvertiser advertiser;
    /**
     * Same role for advertising: stopAdvertising needs the callback object that was passed to
     * startAdvertising.
     */
    private AdvertiseCallback advertiseCallback;

    /**
     * One scan sighting of a host; each new scan result replaces the previous entry for that
     * address, refreshing lastSeenMs and rssi.
     */
    private static final class HostInfo {
        final String address;
        final String name;
        final String room;
        final int rssi;
        final long lastSeenMs;
        final BluetoothDevice device;

        HostInfo(String address, String name, String room, int rssi, long lastSeenMs, BluetoothDevice device) {
            this.address = address;
            this.name = name;
            this.room = room;
            this.rssi = rssi;
            this.lastSeenMs = lastSeenMs;
            this.device = device;
        }
    }

    /**
     * Keyed by device address and written from the scan callback while getHostsJson and
     * resolveDevice read it, so a concurrent map is used.
     */
    private final Map<String, HostInfo> hosts = new ConcurrentHashMap<>();

    public void clearHosts() {
        hosts.clear();
    }

    /**
     * Returns true once the start request is handed to the advertiser; the real outcome arrives
     * later in advertiseCallback, and a failure there only sets lastError.
     */
    public boolean startAdvertising(String roomCode) {
        if (adapter == null) {
            lastError = "Bluetooth not supported";
            return false;
        }
        if (!adapter.isEnabled()) {
            lastError = "Bluetooth disabled";
            return false;
        }

        try {
            lastError = "";

            advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                lastError = "BLE advertising not supported";
                return false;
            }

            // Stops any earlier advertisement first, so a new room code replaces the old one
            // instead of running beside it.
            stopAdvertising();

            // Always 6 bytes; see buildServiceData for padding and truncation.
            byte[] serviceData = buildServiceData(roomCode);

            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();

            // The primary packet carries only the service UUID that scanners filter on; the room
            // code rides in the scan response, keeping each packet small.
            AdvertiseData data = new AdvertiseData.Builder()
                    .addServiceUuid(BLE_PARCEL_UUID)
                    .build();

            // Scan response carries the room code as service data.
            AdvertiseData scanResp = new AdvertiseData.Builder()
                    .addServiceData(BLE_PARCEL_UUID, serviceData)
                    .build();

            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    Log.i(LOG_TAG, "Advertising started");
                }

                @Override
                public void onStartFailure(int errorCode) {
                    lastError = "Advertising failed: " + errorCode;
                    Log.w(LOG_TAG, lastError);
                }
            };

            advertiser.startAdvertising(settings, data, scanResp, advertiseCallback);
            return true;
        } catch (SecurityException se) {
            lastError = "Advertising SecurityException: " + se.getMessage();
            Log.w(LOG_TAG, lastError);
            return false;
        } catch (Exception e) {
            lastError = "Advertising exception: " + e;
            Log.w(LOG_TAG, lastError);
            return false;
        }
    }

    /**
     * The callback is cleared in finally, so a second call, or a call after a failed stop, does
     * nothing.
     */
    public void stopAdvertising() {
        try {
            if (advertiser != null && advertiseCallback != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
        } catch (Exception ignored) {
        } finally {
            advertiseCallback = null;
        }
    }

    /**
     * Returns true once the scan is requested; results accumulate in hosts until stopScan, and
     * scan failures only set lastError.
     */
    public boolean startScan() {
        if (adapter == null) {
            lastError = "Bluetooth not supported";
            return false;
        }
        if (!adapter.isEnabled()) {
            lastError = "Bluetooth disabled";
            return false;
        }

        try {
            lastError = "";

            // Before Android 12 BLE scans need location services turned on, so the scan is refused
            // up front with a readable error.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (!isLocationEnabledInternal()) {
                    lastError = "Location disabled (required for BLE scan on Android < 12)";
                    return false;
                }
            }

            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                lastError = "BLE scanner not available";
                return false;
            }

            // Stops a running scan and empties the host list so only hosts seen by this scan are
            // reported.
            stopScan();
            clearHosts();

            List<ScanFilter> filters = Collections.singletonList(
                    new ScanFilter.Builder().setServiceUuid(BLE_PARCEL_UUID).build());

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            scanCallback = new ScanCallback() {
                // Every result rebuilds the HostInfo for its address, so the newest rssi, name and
                // room code win; results without an address are skipped.
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result == null || result.getDevice() == null) return;
                    String address = result.getDevice().getAddress();
                    if (address == null || address.isEmpty()) return;

                    String name = safeDeviceName(result.getDevice());
                    String room = safeRoomCodeFromResult(result); // service data
                    int rssi = result.getRssi();

                    HostInfo info = new HostInfo(address, name, room, rssi, System.currentTimeMillis(), result.getDevice());
                    hosts.put(address, info);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    lastError = "Scan failed: " + errorCode;
                    Log.w(LOG_TAG, lastError);
                }
            };

            scanner.startScan(filters, settings, scanCallback);
            return true;
        } catch (SecurityException e) {
            lastError = "Scan SecurityException: " + e.getMessage();
            Log.w(LOG_TAG, lastError);
            return false;
        } catch (Exception e) {
            lastError = "Scan exception: " + e;
            Log.w(LOG_TAG, lastError);
            return false;
        }
    }

    public void stopScan() {
        try {
            if (scanner != null && scanCallback != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception ignored) {
        } finally {
            scanCallback = null;
        }
    }

    /**
     * Builds {"hosts":[{address,name,room,rssi}],"error":lastError}; stale entries are skipped but
     * stay in the map.
     */
    public String getHostsJson() {
        try {
            long now = System.currentTimeMillis();
            JSONArray arr = new JSONArray();

            // An entry counts as stale when not refreshed for over 15 s: seen at t=1000 and read
            // at t=17000, the gap of 16000 ms skips it.
            for (HostInfo h : hosts.values()) {
                // Drop stale
                if (now - h.lastSeenMs > 15_000) continue;

                JSONObject o = new JSONObject();
                o.put("address", h.address);
                o.put("name", h.name != null ? h.name : "");
                o.put("room", h.room != null ? h.room : "");
                o.put("rssi", h.rssi);
                arr.put(o);
            }

            JSONObject root = new JSONObject();
            root.put("hosts", arr);
            root.put("error", lastError != null ? lastError : "");
            return root.toString();
        } catch (Exception e) {
            // Fallback JSON is assembled by hand because JSONObject itself failed; only
            // backslashes and quotes in the error text are escaped.
            return "{\"hosts\":[],\"error\":\"" + escapeJson(String.valueOf(e)) + "\"}";
        }
    }

    /**
     * Written from GATT callbacks, the polling loop and public calls on different threads, hence
     * volatile.
     */
    private volatile int connectionState = STATE_IDLE;
    private volatile String lastError = "";

    public int getConnectionState() {
        if (connectionState == STATE_CONNECTED) {
            // Polling the state while connected also pushes the next outgoing chunk, so the
            // caller's polling keeps the send queue moving.
            drainOutgoing();
        }
        return connectionState;
    }

    public String getLastError() {
        return lastError;
    }

    private BluetoothManager btManager;

    private BluetoothGattServer gattServer;
    /**
     * Host: the single connected client. Client: the device being connected to.
     */
    private BluetoothDevice peerDevice;
    private BluetoothGattCharacteristic serverDataCharacteristic;
    private BluetoothGattCharacteristic clientDataCharacteristic;

    private BluetoothGatt gattClient;

    /**
     * All four are read on callback threads and the polling thread without a lock, hence volatile.
     */
    private volatile int role = ROLE_NONE;
    private volatile int mtu = DEFAULT_MTU;
    private volatile boolean notificationsEnabled = false;
    private volatile boolean serverPreferIndication = true;

    // Notify/ACK scheduling (only one notify in flight at a time while waiting for the sent callback).
    private boolean serverNotifyInFlight = false;
    /**
     * Payload bytes of the chunk now being notified; onNotificationSent adds this to the message
     * offset, so the offset only moves after the stack confirms the send.
     */
    private int serverNotifyInFlightLen = 0;

    private long rxBytesReceived = 0;
    private long rxMessagesDropped = 0;
    private long rxChunksBad = 0;
    private long rxMessagesParsed = 0;

    private long recoverAttempts = 0;

    /**
     * Complete messages that are not coalesced, kept in arrival order.
     */
    private final ConcurrentLinkedQueue<byte[]> inbound = new ConcurrentLinkedQueue<>();
    // Latest-state coalescing for droppable messages:
    // Key encodes (tag, caseNumber, innerDataType(optional)) -> latest payload.
    private final ConcurrentHashMap<Integer, byte[]> inboundLatest = new ConcurrentHashMap<>();

    /**
     * Reassembly state for one msgId: buffer is sized from the start chunk's totalLen,
     * expectedChunkIndex enforces strict chunk order, and lastChunkMs drives timeout and eviction.
     */
    private static final class RxAssembly {
        final int totalLen;
        final byte[] buffer;
        int expectedChunkIndex;
        int len;
        long lastChunkMs;

        RxAssembly(int totalLen, long nowMs) {
            this.totalLen = totalLen;
            this.buffer = new byte[totalLen];
            this.expectedChunkIndex = 0;
            this.len = 0;
            this.lastChunkMs = nowMs;
        }
    }

    /**
     * One queued outgoing message: offset counts bytes already confirmed and chunkIndex names the
     * next chunk. The payload array is stored without copying, so a caller must not change it
     * after send.
     */
    private static final class OutgoingMessage {
        final byte[] payload;
        final int tag;
        final int coalesceKey;
        final boolean droppable;
        boolean cancelRequested; // if replaced by newer same-key message while in-flight
        final int msgId;
        final long enqueuedAtMs;
        int offset;
        int chunkIndex;

        OutgoingMessage(byte[] payload, int tag, int coalesceKey, boolean droppable, int msgId, long enqueuedAtMs) {
            this.payload = payload;
            this.tag = tag;
            this.coalesceKey = coalesceKey;
            this.droppable = droppable;
            this.cancelRequested = false;
            this.msgId = msgId;
            this.enqueuedAtMs = enqueuedAtMs;
            this.offset = 0;
            this.chunkIndex = 0;
        }
    }

    /**
     * recvLock guards rxAssemblies and lastRxCleanupMs; sendLock guards txQueue, the in-flight
     * flags and byte counts. inbound and inboundLatest are concurrent collections and need neither
     * lock.
     */
    private final Object recvLock = new Object();
    private final HashMap<Integer, RxAssembly> rxAssemblies = new HashMap<>();
    private long lastRxCleanupMs = 0;
    private final Object sendLock = new Object();
    private final ArrayDeque<OutgoingMessage> txQueue = new ArrayDeque<>();
    private boolean clientWriteInFlight = false;
    private int clientWriteInFlightLen = 0;
    private OutgoingMessage txInFlightMessage = null;
    private int txQueuedBytes = 0;
    private int txNextMsgId = 1;
    private long txBytesEnqueued = 0;
    private long txBytesSent = 0;
    private long txMessagesEnqueued = 0;
    private long txMessagesDropped = 0;
    private long txSendInitiateFailed = 0;
    private long lastStatsLogMs = 0;
    private long lastStatsTxBytesSent = 0;
    private long lastStatsRxBytesReceived = 0;
    private long txLastDropLogMs = 0;
    private long clientWriteInFlightStartedMs = 0;
    private long lastRecoverMs = 0;
    // Recovery (service changed / write failure)
    private boolean clientRecoveryPending = false;
    /**
     * Counts recovery discovery attempts; tickClientRecovery gives up once it reaches 5.
     */
    private int clientRecoveryAttemptCount = 0;
    private long clientRecoveryNextAttemptMs = 0;
    private long serverNotifyInFlightStartedMs = 0;

    /**
     * Clears both directions, including already received messages; message ids restart at 1 so the
     * next message sent is id 1.
     */
    private void resetQueuesAndBuffers() {
        synchronized (sendLock) {
            txQueue.clear();
            txQueuedBytes = 0;
            txInFlightMessage = null;
            txNextMsgId = 1;
            clientWriteInFlight = false;
            clientWriteInFlightLen = 0;
            serverNotifyInFlight = false;
            serverNotifyInFlightLen = 0;
        }

        synchronized (recvLock) {
            rxAssemblies.clear();
            lastRxCleanupMs = 0;
        }
        inbound.clear();
        inboundLatest.clear();
    }

    /**
     * Releases both GATT objects and clears per-connection send and reassembly state, but does not
     * touch role, connectionState or the inbound queues, so callers set the state themselves and
     * received messages can still be polled.
     */
    private void closeTransportQuietly() {
        try {
            if (gattClient != null) {
                try {
                    gattClient.disconnect();
                } catch (Exception ignored) {
                }
                try {
                    gattClient.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            gattClient = null;
            clientDataCharacteristic = null;
        }

        try {
            if (gattServer != null) {
                try {
                    gattServer.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            gattServer = null;
            serverDataCharacteristic = null;
        }

        peerDevice = null;
        notificationsEnabled = false;
        serverPreferIndication = true;

        // Ensure we don't keep "stuck" in-flight state across reconnects.
        synchronized (sendLock) {
            txQueue.clear();
            txQueuedBytes = 0;
            txInFlightMessage = null;
            txNextMsgId = 1;
            clientWriteInFlight = false;
            clientWriteInFlightLen = 0;
            serverNotifyInFlight = false;
            serverNotifyInFlightLen = 0;
        }
        synchronized (recvLock) {
            rxAssemblies.clear();
            lastRxCleanupMs = 0;
        }
    }

    /**
     * Order matters: scan and old transport are stopped, then role is set to host before
     * openGattServer so server callbacks pass their role check as soon as they fire.
     */
    public boolean startServer() {
        if (adapter == null) {
            lastError = "Bluetooth not supported";
            connectionState = STATE_ERROR;
            return false;
        }
        if (!adapter.isEnabled()) {
            lastError = "Bluetooth disabled";
            connectionState = STATE_ERROR;
            return false;
        }
        if (activity == null) {
            lastError = "Activity is null";
            connectionState = STATE_ERROR;
            return false;
        }

        lastError = "";
        stopScan();
        closeTransportQuietly();
        resetQueuesAndBuffers();

        role = ROLE_HOST;
        mtu = DEFAULT_MTU;
        notificationsEnabled = false;
        serverPreferIndication = true;
        peerDevice = null;
        serverDataCharacteristic = null;
        clientDataCharacteristic = null;

        try {
            btManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                lastError = "BluetoothManager not available";
                connectionState = STATE_ERROR;
                return false;
            }

            // gattServerCallback receives connection, MTU, CCCD and write events for this server.
            gattServer = btManager.openGattServer(activity.getApplicationContext(), gattServerCallback);
            if (gattServer == null) {
                lastError = "GATT server not available";
                connectionState = STATE_ERROR;
                return false;
            }

            BluetoothGattService service = new BluetoothGattService(BLE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The data characteristic accepts writes with and without response from the client and
            // can notify or indicate back; there is no read permission.
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(
                    BLE_DATA_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);

            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(
                    BLE_CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            // Starts unsubscribed; onDescriptorWriteRequest flips notificationsEnabled when the
            // client writes this descriptor.
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            data.addDescriptor(cccd);

            service.addCharacteristic(data);

            if (!gattServer.addService(service)) {
                lastError = "GATT addService failed";
                Log.w(LOG_TAG, lastError);
                closeTransportQuietly();
                connectionState = STATE_ERROR;
                return false;
            }

            serverDataCharacteristic = data;
            // HOSTING means waiting for a client; data flows only after the client subscribes.
            connectionState = STATE_HOSTING;
            Log.i(LOG_TAG, "GATT server started");
            return true;
        } catch (SecurityException se) {
            lastError = "Server SecurityException: " + se.getMessage();
            Log.w(LOG_TAG, lastError);
            closeTransportQuietly();
            connectionState = STATE_ERROR;
            return false;
        } catch (Exception e) {
            lastError = "Server exception: " + e;
            Log.w(LOG_TAG, lastError);
            closeTransportQuietly();
            connectionState = STATE_ERROR;
            return false;
        }
    }

    /**
     * Returns true when the connection attempt has started. The rest runs in gattClientCallback:
     * connected, requestMtu, onMtuChanged, discoverServices, onServicesDiscovered, CCCD write,
     * then onDescriptorWrite sets CONNECTED.
     */
    public boolean connect(String address) {
        if (adapter == null) {
            lastError = "Bluetooth not supported";
            connectionState = STATE_ERROR;
            return false;
        }
        if (!adapter.isEnabled()) {
            lastError = "Bluetooth disabled";
            connectionState = STATE_ERROR;
            return false;
        }
        if (activity == null) {
            lastError = "Activity is null";
            connectionState = STATE_ERROR;
            return false;
        }
        if (address == null || address.isEmpty()) {
            lastError = "Missing address";
            connectionState = STATE_ERROR;
            return false;
        }

        lastError = "";
        stopScan();
        closeTransportQuietly();
        resetQueuesAndBuffers();

        role = ROLE_CLIENT;
        mtu = DEFAULT_MTU;
        notificationsEnabled = false;
        peerDevice = null;
        serverDataCharacteristic = null;
        clientDataCharacteristic = null;

        // Prefers the BluetoothDevice object seen while scanning and falls back to the adapter's
        // lookup by address.
        BluetoothDevice d = resolveDevice(address);
        if (d == null) {
            lastError = "Device not found: " + address;
            connectionState = STATE_ERROR;
            return false;
        }

        peerDevice = d;
        connectionState = STATE_CONNECTING;

        try {
            Log.i(LOG_TAG, "GATT connecting to " + d.getAddress());
            // autoConnect is false, so this is a direct connection attempt over the LE transport;
            // a failure comes back as a disconnect while still CONNECTING.
            gattClient = d.connectGatt(activity.getApplicationContext(), false, gattClientCallback, BluetoothDevice.TRANSPORT_LE);
            if (gattClient == null) {
                lastError = "connectGatt returned null";
                connectionState = STATE_ERROR;
                return false;
            }

            return true;
        } catch (SecurityException se) {
            lastError = "Connect SecurityException: " + se.getMessage();
            Log.w(LOG_TAG, lastError);
            closeTransportQuietly();
            connectionState = STATE_ERROR;
            return false;
        } catch (Exception e) {
            lastError = "Connect exception: " + e;
            Log.w(LOG_TAG, lastError);
            closeTransportQuietly();
            connectionState = STATE_ERROR;
            return false;
        }
    }

    /**
     * Full teardown back to IDLE, including messages received but not yet polled.
     */
    public void disconnect() {
        closeTransportQuietly();
        resetQueuesAndBuffers();
        inbound.clear();
        inboundLatest.clear();

        role = ROLE_NONE;
        mtu = DEFAULT_MTU;
        notificationsEnabled = false;
        serverPreferIndication = true;
        peerDevice = null;
        serverDataCharacteristic = null;
        clientDataCharacteristic = null;
        connectionState = STATE_IDLE;
    }

    public byte[] pollMessage() {
        // Drive timeouts, recovery and sending from the polling loop.
        tickTransport();
        // Ordered messages are returned before coalesced ones; a coalesced state message is only
        // handed out when inbound is empty.
        byte[] payload = inbound.poll();
        if (payload != null) return payload;

        // Drain the latest-state messages (coalesced).
        // ConcurrentHashMap.entrySet() is a weakly consistent view that supports safe removal.
        Set<Map.Entry<Integer, byte[]>> entries = inboundLatest.entrySet();
        // At most one coalesced message is returned per call, and the iteration order of the map
        // does not follow arrival order.
        for (Map.Entry<Integer, byte[]> e : entries) {
            if (e == null) continue;
            Integer key = e.getKey();
            byte[] v = e.getValue();
            if (key == null || v == null) continue;
            // The two-argument remove succeeds only if the value is unchanged, so a newer payload
            // stored between the read and the remove stays for a later call.
            if (inboundLatest.remove(key, v)) {
                return v;
            }
        }
        return null;
    }

    /**
     * true only means the payload was queued; delivery happens chunk by chunk later, and
     * everything queued is discarded if the transport closes.
     */
    public boolean send(byte[] payload) {
        if (payload == null || payload.length == 0) return false;
        if (connectionState != STATE_CONNECTED) return false;
        if (payload.length > MAX_PACKET_SIZE) {
            lastError = "Packet too large: " + payload.length;
            return false;
        }

        // Header sanity check; only logs warnings.
        validateMessageHeader(payload);

        // A payload shorter than 6 bytes gets tag -1, which never matches TAG_CLIENT_MESSAGE, so
        // it is queued as a non-droppable message.
        int tag = readMessageTag(payload);
        int key = computeCoalesceKey(payload, tag, true);
        boolean droppable = key != 0;

        synchronized (sendLock) {
            if (droppable) {
                // Cancel an in-flight same-key message so only the newest state is sent.
                if (txInFlightMessage != null && txInFlightMessage.coalesceKey == key) {
                    // The chunk already handed to the stack completes, then the completion
                    // callback discards the rest of that message so the newest state goes next.
                    txInFlightMessage.cancelRequested = true;
                }
                // Older queued messages with the same key are removed, so at most one queued copy
                // of each state key is waiting.
                txCoalescePendingByKeyLocked(key);
            }

            // A non-droppable payload that still does not fit after trimming is refused and the
            // caller gets false.
            if (!ensureTxCapacityLocked(payload.length)) {
                lastError = "TX backlog";
                return false;
            }

            int msgId = nextMsgIdLocked();
            txQueue.addLast(new OutgoingMessage(payload, tag, key, droppable, msgId, System.currentTimeMillis()));
            txQueuedBytes += payload.length;
            txMessagesEnqueued++;
            txBytesEnqueued += payload.length;
        }

        // Called after sendLock is released; drainOutgoing takes the lock again and starts at most
        // one chunk.
        drainOutgoing();
        return true;
    }

    /**
     * MTU minus the 3-byte ATT header, floored at 20 and capped at 512: MTU 247 gives 244, MTU 517
     * gives 514 which is capped to 512.
     */
    private int getPayloadMax() {
        int payloadMax = DEFAULT_PAYLOAD_MAX;
        if (mtu > 3) payloadMax = mtu - 3;
        payloadMax = Math.max(DEFAULT_PAYLOAD_MAX, payloadMax);
        return Math.min(MAX_ATTRIBUTE_VALUE_BYTES, payloadMax);
    }

    private int getChunkPayloadMax() {
        // Worked values: MTU 23 gives 8 bytes per chunk, MTU 247 gives 232, and the 512 cap gives
        // 500, so a 20000-byte message needs 40 chunks at best and 2500 at the default MTU.
        return Math.max(1, getPayloadMax() - CHUNK_HEADER_BYTES);
    }

    private static int makeCoalesceKey(int tag, int caseNumber, int sub) {
        // 0 => not coalesced
        // Layout: [tag:16][case:8][sub:8]
        int tag16 = tag & 0xFFFF;
        // Example: tag 10006 is 0x2716, so case 2 with sub 5 gives 0x27160205. The tag fills the
        // top 16 bits, so every key built for that tag is non-zero and 0 stays free to mean not
        // coalesced.
        int case8 = caseNumber & 0xFF;
        int sub8 = sub & 0xFF;
        return (tag16 << 16) | (case8 << 8) | sub8;
    }

    private static int readMessageTag(byte[] payload) {
        // Message tag is at offset 4..5 (little-endian).
        if (payload == null || payload.length < MIN_MESSAGE_SIZE) return -1;
        // Returns -1 for payloads under 6 bytes, a value no real 16-bit tag can take.
        return (payload[4] & 0xFF) | ((payload[5] & 0xFF) << 8);
    }

    private static int readInt32LE(byte[] payload, int offset) {
        // Out-of-range reads return 0 instead of throwing; the callers check lengths first anyway.
        if (payload == null || offset < 0 || offset + 4 > payload.length) return 0;
        return (payload[offset] & 0xFF)
                | ((payload[offset + 1] & 0xFF) << 8)
                | ((payload[offset + 2] & 0xFF) << 16)
                | ((payload[offset + 3] & 0xFF) << 24);
    }

    private static int readUShortLE(byte[] payload, int offset) {
        if (payload == null || offset < 0 || offset + 2 > payload.length) return 0;
        return (payload[offset] & 0xFF) | ((payload[offset + 1] & 0xFF) << 8);
    }

    private static int readCaseNumberFrom10006ClientToServer(byte[] payload) {
        // Tag 10006 client -> server:
        // [0..5] header (tag at 4..5)
        // [12..15] caseNumber (int32 LE)
        if (payload == null || payload.length < 16) return Integer.MIN_VALUE;
        // Integer.MIN_VALUE marks a payload too short to hold the case number; it is not in the
        // droppable set, so such messages are never coalesced.
        return readInt32LE(payload, 12);
    }

    private static int readCaseNumberFrom10006ServerToClient(byte[] payload) {
        // Tag 10006 server -> client:
        // [0..5] header
        // [6..9] caseNumber (int32 LE)
        if (payload == null || payload.length < 10) return Integer.MIN_VALUE;
        return readInt32LE(payload, 6);
    }

    /**
     * Only these case numbers may be replaced by a newer message with the same key or trimmed
     * under backlog; every other message is kept and delivered in order.
     */
    private static boolean isDroppableGameCase(int caseNumber) {
        // Cases whose messages may be coalesced or dropped.
        return caseNumber == 2
                || caseNumber == 3
                || caseNumber == 4
                || caseNumber == 5
                || caseNumber == 17
                || caseNumber == 30
                || caseNumber == 31
                || caseNumber == 55;
    }

    private static int readInnerDataTypeByteClientToServer(byte[] payload) {
        // Client -> server outer layout (tag 10006, case=2):
        // [0..5] header
        // [12..15] caseNumber
        // [16..17] inner blob size (ushort)
        // [18..] inner blob: [type:1]...
        if (payload == null || payload.length < 19) return -1;
        // The blob size must be positive and fit in the payload: a 30-byte payload declaring 15
        // bytes needs 18 + 15 = 33, so -1 is returned and the message is not coalesced.
        int innerSize = readUShortLE(payload, 16);
        if (innerSize <= 0) return -1;
        if (18 + innerSize > payload.length) return -1;
        return payload[18] & 0xFF;
    }

    private static int readInnerDataTypeByteServerToClient(byte[] payload) {
        // Server -> client outer layout (tag 10006, case=2):
        // [0..5] header
        // [6..9] caseNumber
        // [10..11] inner blob size (ushort)
        // [12..] inner blob: [type:1]...
        if (payload == null || payload.length < 13) return -1;
        // Same checks as the client-to-server reader, with the size at 10..11 and the type byte at
        // 12.
        int innerSize = readUShortLE(payload, 10);
        if (innerSize <= 0) return -1;
        if (12 + innerSize > payload.length) return -1;
        return payload[12] & 0xFF;
    }

    /**
     * Direction follows from role and whether the message is outgoing: a client sending or a host
     * receiving uses the client-to-server layout with the case at 12; a host sending or a client
     * receiving uses the layout with the case at 6.
     */
    private int computeCoalesceKey(byte[] payload, int tag, boolean isOutbound) {
        if (tag != TAG_CLIENT_MESSAGE) return 0;
        if (role != ROLE_HOST && role != ROLE_CLIENT) return 0;

        boolean clientToServer;
        if (isOutbound) {
            clientToServer = (role == ROLE_CLIENT);
        } else {
            clientToServer = (role == ROLE_HOST);
        }

        int caseNumber = clientToServer
                ? readCaseNumberFrom10006ClientToServer(payload)
                : readCaseNumberFrom10006ServerToClient(payload);

        if (!isDroppableGameCase(caseNumber)) return 0;

        int sub = 0;
        // Only case 2 is split further by its inner type byte, so different inner types keep
        // separate latest copies; an unreadable type byte disables coalescing for that message.
        if (caseNumber == 2) {
            sub = clientToServer ? readInnerDataTypeByteClientToServer(payload) : readInnerDataTypeByteServerToClient(payload);
            if (sub < 0) return 0;
        }

        return makeCoalesceKey(tag, caseNumber, sub);
    }

    private int nextMsgIdLocked() {
        // Ids run 1..65535 and wrap, skipping 0: when txNextMsgId is 65535 that id is returned and
        // the counter becomes 0, then 1.
        int id = txNextMsgId & 0xFFFF;
        txNextMsgId = (txNextMsgId + 1) & 0xFFFF;
        if (txNextMsgId == 0) txNextMsgId = 1;
        return id;
    }

    private void txCoalescePendingByKeyLocked(int key) {
        if (key == 0) return;
        if (txQueue.isEmpty()) return;

        int dropped = 0;
        for (Iterator<OutgoingMessage> it = txQueue.iterator(); it.hasNext(); ) {
            OutgoingMessage m = it.next();
            // The message in flight is left alone here; send marks it with cancelRequested
            // instead, because its current chunk is already in the stack.
            if (m == txInFlightMessage) continue;
            if (m.coalesceKey != key) continue;

            // Only unsent bytes are counted in txQueuedBytes, so a partly sent message releases
            // just its remaining length.
            int remaining = Math.max(0, m.payload.length - m.offset);
            txQueuedBytes = Math.max(0, txQueuedBytes - remaining);
            it.remove();
            dropped++;
        }

        if (dropped > 0) {
            txMessagesDropped += dropped;
            long now = System.currentTimeMillis();
            // The once-per-second log throttle is shared with the backlog trimming log through
            // txLastDropLogMs.
            if (now - txLastDropLogMs > 1000) {
                txLastDropLogMs = now;
                int caseNumber = (key >> 8) & 0xFF;
                int sub = key & 0xFF;
                Log.w(LOG_TAG, "TX coalesce case=" + caseNumber + " sub=" + sub + " dropped=" + dropped);
            }
        }
    }

    /**
     * Example: 31000 bytes queued and 2000 incoming gives 33000 > 32768, so the target is 24576 -
     * 2000 = 22576 and droppable messages are removed from the front until the backlog is at most
     * 22576.
     */
    private boolean ensureTxCapacityLocked(int incomingLen) {
        if (incomingLen <= 0) return true;
        if (txQueuedBytes + incomingLen <= TX_QUEUE_LIMIT_BYTES) return true;

        int target = Math.max(0, TX_QUEUE_DROP_TARGET_BYTES - incomingLen);
        int dropped = 0;
        for (Iterator<OutgoingMessage> it = txQueue.iterator(); it.hasNext() && txQueuedBytes > target; ) {
            OutgoingMessage m = it.next();
            if (m == txInFlightMessage) continue;
            if (!m.droppable) continue;
            int remaining = Math.max(0, m.payload.length - m.offset);
            txQueuedBytes = Math.max(0, txQueuedBytes - remaining);
            it.remove();
            dropped++;
        }

        if (dropped > 0) {
            txMessagesDropped += dropped;
            long now = System.currentTimeMillis();
            if (now - txLastDropLogMs > 1000) {
                txLastDropLogMs = now;
                Log.w(LOG_TAG, "TX backlog: dropped " + dropped + " msgs");
            }
        }

        // If only non-droppable or in-flight messages remained, the backlog may still be too large
        // and the send is refused.
        return txQueuedBytes + incomingLen <= TX_QUEUE_LIMIT_BYTES;
    }

    /**
     * Skips entries whose offset already reached the end, so completed messages left at the head
     * never block the queue.
     */
    private OutgoingMessage peekNextOutgoingLocked() {
        while (!txQueue.isEmpty()) {
            OutgoingMessage m = txQueue.peekFirst();
            if (m == null) {
                txQueue.removeFirst();
                continue;
            }
            if (m.offset >= m.payload.length) {
                txQueue.removeFirst();
                continue;
            }
            return m;
        }
        return null;
    }

    /**
     * Starts at most one chunk per call and only while CONNECTED; the following chunks come from
     * the completion callbacks or the next poll.
     */
    private void drainOutgoing() {
        synchronized (sendLock) {
            if (connectionState != STATE_CONNECTED) return;
            if (role == ROLE_CLIENT) {
                drainOutgoingClientLocked();
            } else if (role == ROLE_HOST) {
                drainOutgoingServerLocked();
            }
        }
    }

    private void drainOutgoingClientLocked() {
        // During recovery the CCCD write may still be pending, and the stack refuses a second write.
        if (clientWriteInFlight || clientRecoveryPending) return;

        // Fields are copied to locals so a concurrent close that nulls them cannot change them
        // between the null check and the write.
        BluetoothGatt g = gattClient;
        BluetoothGattCharacteristic ch = clientDataCharacteristic;
        if (g == null || ch == null) return;

        OutgoingMessage m = peekNextOutgoingLocked();
        if (m == null) return;

        int chunkPayloadMax = getChunkPayloadMax();
        int remaining = m.payload.length - m.offset;
        if (remaining <= 0) return;

        int chunkLen = Math.min(chunkPayloadMax, remaining);
        int flags = 0;
        if (m.offset == 0) flags |= CHUNK_FLAG_START;
        // The end flag is set on the chunk that reaches the payload length, so a message shorter
        // than one chunk gets both start and end.
        if (m.offset + chunkLen >= m.payload.length) flags |= CHUNK_FLAG_END;

        byte[] frame = new byte[CHUNK_HEADER_BYTES + chunkLen];
        frame[0] = (byte) CHUNK_MAGIC0;
        frame[1] = (byte) CHUNK_MAGIC1;
        frame[2] = (byte) CHUNK_VERSION;
        frame[3] = (byte) flags;
        frame[4] = (byte) (m.msgId & 0xFF);
        frame[5] = (byte) ((m.msgId >> 8) & 0xFF);
        frame[6] = (byte) (m.chunkIndex & 0xFF);
        frame[7] = (byte) ((m.chunkIndex >> 8) & 0xFF);
        // The 16-bit total length fits because send refuses payloads above MAX_PACKET_SIZE.
        frame[8] = (byte) (m.payload.length & 0xFF);
        frame[9] = (byte) ((m.payload.length >> 8) & 0xFF);
        frame[10] = (byte) (chunkLen & 0xFF);
        frame[11] = (byte) ((chunkLen >> 8) & 0xFF);
        System.arraycopy(m.payload, m.offset, frame, CHUNK_HEADER_BYTES, chunkLen);

        try {
            // Write-with-response makes onCharacteristicWrite confirm each chunk, which is what
            // paces the next one.
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            ch.setValue(frame);
            boolean ok = g.writeCharacteristic(ch);
            // A refused write ends the connection; closeTransportQuietly also empties the send
            // queue.
            if (!ok) {
                txSendInitiateFailed++;
                lastError = "writeCharacteristic returned false";
                Log.w(LOG_TAG, lastError);
                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            // offset is not advanced here; onCharacteristicWrite adds clientWriteInFlightLen only
            // after the write is confirmed.
            txInFlightMessage = m;
            clientWriteInFlight = true;
            clientWriteInFlightLen = chunkLen;
            clientWriteInFlightStartedMs = System.currentTimeMillis();
            // Counts frame bytes including the 12-byte header, so the logged send rate includes
            // framing overhead.
            txBytesSent += frame.length;
        } catch (SecurityException se) {
            lastError = "Write SecurityException: " + se.getMessage();
            Log.w(LOG_TAG, lastError);
            connectionState = STATE_ERROR;
            closeTransportQuietly();
        } catch (Exception e) {
            lastError = "Write exception: " + e;
            Log.w(LOG_TAG, lastError);
            connectionState = STATE_ERROR;
            closeTransportQuietly();
        }
    }

    private void drainOutgoingServerLocked() {
        // Nothing is sent before the client has enabled the CCCD, and only one notification is
        // outstanding at a time.
        if (serverNotifyInFlight) return;
        if (!notificationsEnabled) return;

        BluetoothGattServer s = gattServer;
        BluetoothDevice d = peerDevice;
        BluetoothGattCharacteristic ch = serverDataCharacteristic;
        if (s == null || d == null || ch == null) return;

        OutgoingMessage m = peekNextOutgoingLocked();
        if (m == null) return;

        int chunkPayloadMax = getChunkPayloadMax();
        int remaining = m.payload.length - m.offset;
        if (remaining <= 0) return;

        int chunkLen = Math.min(chunkPayloadMax, remaining);
        int flags = 0;
        if (m.offset == 0) flags |= CHUNK_FLAG_START;
        if (m.offset + chunkLen >= m.payload.length) flags |= CHUNK_FLAG_END;

        byte[] frame = new byte[CHUNK_HEADER_BYTES + chunkLen];
        frame[0] = (byte) CHUNK_MAGIC0;
        frame[1] = (byte) CHUNK_MAGIC1;
        frame[2] = (byte) CHUNK_VERSION;
        frame[3] = (byte) flags;
        frame[4] = (byte) (m.msgId & 0xFF);
        frame[5] = (byte) ((m.msgId >> 8) & 0xFF);
        frame[6] = (byte) (m.chunkIndex & 0xFF);
        frame[7] = (byte) ((m.chunkIndex >> 8) & 0xFF);
        frame[8] = (byte) (m.payload.length & 0xFF);
        frame[9] = (byte) ((m.payload.length >> 8) & 0xFF);
        frame[10] = (byte) (chunkLen & 0xFF);
        frame[11] = (byte) ((chunkLen >> 8) & 0xFF);
        System.arraycopy(m.payload, m.offset, frame, CHUNK_HEADER_BYTES, chunkLen);

        try {
            ch.setValue(frame);
            // Uses indication when the client subscribed with the indication value, otherwise
            // notification.
            boolean preferIndication = serverPreferIndication;
            boolean ok = s.notifyCharacteristicChanged(d, ch, preferIndication);
            if (!ok) {
                // Retry with the other mode if the first attempt is rejected.
                ok = s.notifyCharacteristicChanged(d, ch, !preferIndication);
            }
            // If both modes are refused the message stays queued with nothing in flight, and the
            // same chunk is tried again on the next drain.
            if (!ok) {
                txSendInitiateFailed++;
                return;
            }

            txInFlightMessage = m;
            serverNotifyInFlight = true;
            serverNotifyInFlightLen = chunkLen;
            serverNotifyInFlightStartedMs = System.currentTimeMillis();
            txBytesSent += frame.length;
        } catch (SecurityException se) {
            lastError = "Notify SecurityException: " + se.getMessage();
            Log.w(LOG_TAG, lastError);
            connectionState = STATE_ERROR;
            closeTransportQuietly();
        } catch (Exception e) {
            lastError = "Notify exception: " + e;
            Log.w(LOG_TAG, lastError);
            connectionState = STATE_ERROR;
            closeTransportQuietly();
        }
    }

    /**
     * Runs on GATT callback threads; the header is checked before any reassembly state is touched.
     */
    private void ingestIncomingChunk(byte[] chunk) {
        if (chunk == null || chunk.length < CHUNK_HEADER_BYTES) {
            rxChunksBad++;
            return;
        }

        // Counts every chunk that reaches this point, including ones rejected below.
        rxBytesReceived += chunk.length;

        int m0 = chunk[0] & 0xFF;
        int m1 = chunk[1] & 0xFF;
        int version = chunk[2] & 0xFF;
        if (m0 != CHUNK_MAGIC0 || m1 != CHUNK_MAGIC1 || version != CHUNK_VERSION) {
            rxChunksBad++;
            return;
        }

        int flags = chunk[3] & 0xFF;
        int msgId = (chunk[4] & 0xFF) | ((chunk[5] & 0xFF) << 8);
        int chunkIndex = (chunk[6] & 0xFF) | ((chunk[7] & 0xFF) << 8);
        int totalLen = (chunk[8] & 0xFF) | ((chunk[9] & 0xFF) << 8);
        int chunkLen = (chunk[10] & 0xFF) | ((chunk[11] & 0xFF) << 8);

        // Example: a chunk claiming totalLen 4 is rejected as bad, since no valid envelope is
        // shorter than 6 bytes.
        if (totalLen < MIN_MESSAGE_SIZE || totalLen > MAX_PACKET_SIZE) {
            rxChunksBad++;
            return;
        }
        // The declared chunk length must match exactly what follows the header: a 20-byte chunk is
        // only accepted with chunkLen 8.
        if (chunkLen < 0 || CHUNK_HEADER_BYTES + chunkLen != chunk.length) {
            rxChunksBad++;
            return;
        }

        boolean isStart = (flags & CHUNK_FLAG_START) != 0;
        boolean isEnd = (flags & CHUNK_FLAG_END) != 0;

        long now = System.currentTimeMillis();
        synchronized (recvLock) {
            // Expired assemblies are purged at most once per second before the new chunk is
            // placed.
            cleanupRxAssembliesLocked(now);

            RxAssembly a = rxAssemblies.get(msgId);
            // A start chunk must have index 0; a new start for an id already being assembled
            // discards the older partial message.
            if (isStart) {
                if (chunkIndex != 0) {
                    rxChunksBad++;
                    return;
                }

                if (a != null) {
                    rxMessagesDropped++;
                    rxAssemblies.remove(msgId);
                }

                // With 16 assemblies open, the one idle the longest is evicted to make room.
                if (rxAssemblies.size() >= RX_MAX_INFLIGHT_MESSAGES) {
                    dropOldestRxAssemblyLocked();
                }

                a = new RxAssembly(totalLen, now);
                rxAssemblies.put(msgId, a);
            } else {
                // A continuation chunk with no open assembly, for example after a timeout or
                // eviction, is counted as bad and ignored.
                if (a == null) {
                    rxChunksBad++;
                    return;
                }
            }

            // The timestamp is refreshed before the checks below, so a chunk that fails them still
            // counts as activity until its assembly is removed.
            a.lastChunkMs = now;

            if (a.totalLen != totalLen) {
                rxChunksBad++;
                rxMessagesDropped++;
                rxAssemblies.remove(msgId);
                return;
            }

            // Chunks must arrive in exact order; a gap or duplicate drops the whole message
            // because nothing requests a resend.
            if (chunkIndex != a.expectedChunkIndex) {
                rxMessagesDropped++;
                rxAssemblies.remove(msgId);
                return;
            }

            // A chunk that would overrun totalLen drops the message instead of writing past the
            // buffer.
            if (a.len + chunkLen > a.totalLen) {
                rxMessagesDropped++;
                rxAssemblies.remove(msgId);
                return;
            }

            System.arraycopy(chunk, CHUNK_HEADER_BYTES, a.buffer, a.len, chunkLen);
            a.len += chunkLen;
            a.expectedChunkIndex++;

            // Only the end chunk completes a message, and only if all bytes arrived and the
            // envelope checks pass.
            if (isEnd) {
                if (a.len == a.totalLen && isValidMessagePayload(a.buffer, a.totalLen)) {
                    // The copy detaches the delivered payload from the assembly before the
                    // assembly is removed.
                    byte[] payload = Arrays.copyOf(a.buffer, a.totalLen);
                    int tag = readMessageTag(payload);
                    int key = computeCoalesceKey(payload, tag, false);
                    if (key != 0) {
                        // Coalesced messages overwrite any older undelivered payload with the same
                        // key, so the poller sees only the newest state.
                        inboundLatest.put(key, payload);
                    } else {
                        inbound.add(payload);
                    }
                    rxMessagesParsed++;
                } else {
                    rxMessagesDropped++;
                }
                rxAssemblies.remove(msgId);
            }
        }
    }

    // Validation of the message envelope; only logs warnings.
    private static void validateMessageHeader(byte[] payload) {
        // A payload that fails these checks is still sent, but a receiver running
        // ingestIncomingChunk rejects it through isValidMessagePayload.
        if (payload == null || payload.length < 4) return;
        int m0 = payload[0] & 0xFF;
        int m1 = payload[1] & 0xFF;
        if (m0 != MESSAGE_MAGIC_LO || m1 != MESSAGE_MAGIC_HI) {
            Log.w(LOG_TAG, "Unexpected payload magic: " + m0 + "," + m1 + " len=" + payload.length);
            return;
        }
        int declaredSize = (payload[2] & 0xFF) | ((payload[3] & 0xFF) << 8);
        if (declaredSize != payload.length) {
            Log.w(LOG_TAG, "Payload size mismatch declared=" + declaredSize + " actual=" + payload.length);
        }
        if (declaredSize < MIN_MESSAGE_SIZE || declaredSize > MAX_PACKET_SIZE) {
            Log.w(LOG_TAG, "Payload size out of range: " + declaredSize);
        }
    }

    /**
     * Checks the magic bytes and that the declared size at 2..3 equals the reassembled length.
     */
    private static boolean isValidMessagePayload(byte[] payload, int expectedLen) {
        if (payload == null || expectedLen < MIN_MESSAGE_SIZE) return false;
        if (payload.length < expectedLen) return false;
        int m0 = payload[0] & 0xFF;
        int m1 = payload[1] & 0xFF;
        if (m0 != MESSAGE_MAGIC_LO || m1 != MESSAGE_MAGIC_HI) return false;
        int declaredSize = (payload[2] & 0xFF) | ((payload[3] & 0xFF) << 8);
        return declaredSize == expectedLen;
    }


    /**
     * Throttled to one sweep per second; an assembly last touched at t=0 is removed by a sweep at
     * t=10500, since 10500 > 10000.
     */
    private void cleanupRxAssembliesLocked(long now) {
        if (now - lastRxCleanupMs < 1000) return;
        lastRxCleanupMs = now;

        if (rxAssemblies.isEmpty()) return;

        for (Iterator<Map.Entry<Integer, RxAssembly>> it = rxAssemblies.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, RxAssembly> e = it.next();
            RxAssembly a = e.getValue();
            if (a == null) {
                it.remove();
                continue;
            }

            if (now - a.lastChunkMs > RX_ASSEMBLY_TIMEOUT_MS) {
                it.remove();
                rxMessagesDropped++;
            }
        }
    }

    /**
     * Evicts the assembly with the smallest lastChunkMs. Ids are 0..65535, so -1 can only mean
     * that nothing was found, and then the first key iterated is removed.
     */
    private void dropOldestRxAssemblyLocked() {
        if (rxAssemblies.isEmpty()) return;
        long oldest = Long.MAX_VALUE;
        int oldestKey = -1;
        for (Map.Entry<Integer, RxAssembly> e : rxAssemblies.entrySet()) {
            RxAssembly a = e.getValue();
            if (a == null) continue;
            if (a.lastChunkMs < oldest) {
                oldest = a.lastChunkMs;
                oldestKey = e.getKey();
            }
        }

        if (oldestKey != -1) {
            rxAssemblies.remove(oldestKey);
            rxMessagesDropped++;
        } else {
            for (Iterator<Integer> it = rxAssemblies.keySet().iterator(); it.hasNext(); ) {
                it.next();
                it.remove();
                rxMessagesDropped++;
                break;
            }
        }
    }

    /**
     * Runs only while CONNECTED. Order: client recovery, reassembly timeouts, the in-flight
     * timeout check, then stats and one more drain.
     */
    private void tickTransport() {
        if (connectionState != STATE_CONNECTED) return;
        long now = System.currentTimeMillis();

        if (role == ROLE_CLIENT) {
            tickClientRecovery(now);
        }

        synchronized (recvLock) {
            cleanupRxAssembliesLocked(now);
        }

        boolean inFlightTimedOut = false;
        String timeoutMsg = null;
        synchronized (sendLock) {
            if (role == ROLE_CLIENT && clientWriteInFlight) {
                // A chunk still unconfirmed after 12 s ends the connection; 0 as the start time
                // means no write was started.
                if (clientWriteInFlightStartedMs > 0 && now - clientWriteInFlightStartedMs > IN_FLIGHT_TIMEOUT_MS) {
                    inFlightTimedOut = true;
                    timeoutMsg = "Write in-flight timeout";
                }
            } else if (role == ROLE_HOST && serverNotifyInFlight) {
                if (serverNotifyInFlightStartedMs > 0 && now - serverNotifyInFlightStartedMs > IN_FLIGHT_TIMEOUT_MS) {
                    inFlightTimedOut = true;
                    timeoutMsg = "Notify in-flight timeout";
                }
            }
        }

        // The error is handled after sendLock is released, because closeTransportQuietly takes the
        // same lock.
        if (inFlightTimedOut) {
            lastError = timeoutMsg;
            Log.w(LOG_TAG, "[Bluetooth] " + timeoutMsg);
            connectionState = STATE_ERROR;
            closeTransportQuietly();
            return;
        }

        logStatsMaybe(now);
        drainOutgoing();
    }

    /**
     * attemptClientRecover already counts as attempt 1, so up to four more discoveries run here
     * before the fifth count fails the connection; retries wait 2 s after an accepted request and
     * 750 ms after a refused one.
     */
    private void tickClientRecovery(long nowMs) {
        if (!clientRecoveryPending) return;
        if (nowMs < clientRecoveryNextAttemptMs) return;

        if (clientRecoveryAttemptCount >= 5) {
            lastError = "GATT recovery failed (too many attempts)";
            Log.w(LOG_TAG, lastError);
            connectionState = STATE_ERROR;
            closeTransportQuietly();
            return;
        }

        BluetoothGatt g = gattClient;
        // Waits without counting an attempt while no client GATT object exists.
        if (g == null) return;

        boolean ok = false;
        try {
            ok = g.discoverServices();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Recover discoverServices exception: " + e);
        }

        clientRecoveryAttemptCount++;
        clientRecoveryNextAttemptMs = nowMs + (ok ? 2000 : 750);
        Log.w(LOG_TAG, "Recover tick discoverServices ok=" + ok + " attempt=" + clientRecoveryAttemptCount);
    }

    /**
     * Rates are bytes per second over the real interval: 5000 bytes sent over 1250 ms logs 4000.
     * On the first call lastStatsLogMs is 0, so the interval is huge and the rates come out near
     * zero.
     */
    private void logStatsMaybe(long now) {
        if (now - lastStatsLogMs < STATS_LOG_INTERVAL_MS) return;
        long intervalMs = now - lastStatsLogMs;
        lastStatsLogMs = now;

        long txDelta = txBytesSent - lastStatsTxBytesSent;
        long rxDelta = rxBytesReceived - lastStatsRxBytesReceived;
        lastStatsTxBytesSent = txBytesSent;
        lastStatsRxBytesReceived = rxBytesReceived;

        int backlog;
        int msgs;
        int inFlight;
        int inFlightLen;
        synchronized (sendLock) {
            backlog = txQueuedBytes;
            msgs = txQueue.size();
            if (role == ROLE_CLIENT) {
                inFlight = clientWriteInFlight ? 1 : 0;
                inFlightLen = clientWriteInFlightLen;
            } else {
                inFlight = serverNotifyInFlight ? 1 : 0;
                inFlightLen = serverNotifyInFlightLen;
            }
        }

        int rxAssembliesCount;
        synchronized (recvLock) {
            rxAssembliesCount = rxAssemblies.size();
        }
        int latestKeys = inboundLatest.size();

        long txRate = intervalMs > 0 ? (txDelta * 1000L / intervalMs) : 0;
        long rxRate = intervalMs > 0 ? (rxDelta * 1000L / intervalMs) : 0;

        Log.i(LOG_TAG, "Stats role=" + roleToString(role)
                + " state=" + connectionState
                + " mtu=" + mtu
                + " payloadMax=" + getPayloadMax()
                + " chunkPayloadMax=" + getChunkPayloadMax()
                + " txBacklog=" + backlog
                + " txMsgs=" + msgs
                + " inFlight=" + inFlight
                + " inFlightLen=" + inFlightLen
                + " txBps=" + txRate
                + " rxBps=" + rxRate
                + " msgs(enq=" + txMessagesEnqueued + ",drop=" + txMessagesDropped + ") sendInitFail=" + txSendInitiateFailed
                + " rxMsgs=" + rxMessagesParsed
                + " rxDrop=" + rxMessagesDropped
                + " rxChunkBad=" + rxChunksBad
                + " rxInflight=" + rxAssembliesCount
                + " rxLatest=" + latestKeys
                + " recover=" + recoverAttempts);
    }

    private static String roleToString(int role) {
        if (role == ROLE_HOST) return "Host";
        if (role == ROLE_CLIENT) return "Client";
        return "None";
    }

    /**
     * The Service Changed characteristic (0x2A05 in the standard GATT base UUID) signals that the
     * server's attribute table changed.
     */
    private static boolean isServiceChangedUuid(UUID uuid) {
        return uuid != null && uuid.toString().equalsIgnoreCase("00002a05-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Client recovery keeps connectionState at CONNECTED and re-runs service discovery. The
     * pending flag pauses drainOutgoingClientLocked until recovery completes in onDescriptorWrite,
     * which clears the flag and drains again.
     */
    private boolean attemptClientRecover(BluetoothGatt gatt, String reason, int status) {
        // Throttled to once per 2 s; a throttled call returns false, so a write failure then falls
        // through to a hard error.
        if (gatt == null) return false;
        long now = System.currentTimeMillis();
        if (now - lastRecoverMs < 2000) return false;
        lastRecoverMs = now;
        recoverAttempts++;

        // Clearing the characteristic also stops drainOutgoingClientLocked until
        // onServicesDiscovered finds it again.
        clientDataCharacteristic = null;

        try {
            Log.w(LOG_TAG, "Recovering GATT (" + reason + ") status=" + statusToString(status));
            clientRecoveryPending = true;
            clientRecoveryAttemptCount = 0;
            clientRecoveryNextAttemptMs = now;

            boolean ok = gatt.discoverServices();
            // Do NOT mark error; let the recovery tick retry discovery.
            clientRecoveryAttemptCount++;
            clientRecoveryNextAttemptMs = now + (ok ? 2000 : 750);
            Log.w(LOG_TAG, "Recover discoverServices ok=" + ok);

            return true;
        } catch (Exception e) {
            // Keep pending; main-loop recovery tick will retry.
            Log.w(LOG_TAG, "Recover discoverServices exception: " + e);
            // clientRecoveryPending stays set, but the write-failure caller treats false as
            // failure and closes the transport.
            return false;
        }
    }

    /**
     * Labels a few common GATT status codes for logs; any other code is printed as a number.
     */
    private static String statusToString(int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) return "0(SUCCESS)";
        if (status == 8) return "8(INVALID_OFFSET)";
        if (status == 1) return "1(INVALID_HANDLE)";
        if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) return "13(INVALID_ATTRIBUTE_LENGTH)";
        if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) return "15(INSUFFICIENT_ENCRYPTION)";
        if (status == 133) return "133(GATT_ERROR)";
        return String.valueOf(status);
    }

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        // A second client is cancelled while one peer is connected. Its own later disconnect event
        // is ignored by the address check below, so the current peer is kept.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (role != ROLE_HOST) return;
            if (device == null) return;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (peerDevice != null && !peerDevice.getAddress().equals(device.getAddress())) {
                    // Only support one client in host mode.
                    try {
                        if (gattServer != null) gattServer.cancelConnection(device);
                    } catch (Exception ignored) {
                    }
                    return;
                }

                // The connection is not usable until the client writes the CCCD; until then the
                // state stays CONNECTING.
                peerDevice = device;
                mtu = DEFAULT_MTU;
                notificationsEnabled = false;
                serverPreferIndication = true;
                connectionState = STATE_CONNECTING;
                Log.i(LOG_TAG, "GATT client connected " + safeDeviceName(device) + " " + device.getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The second device cancelled above leaves too; the current peer is kept.
                if (peerDevice != null && !peerDevice.getAddress().equals(device.getAddress())) return;
                Log.i(LOG_TAG, "GATT client disconnected status=" + status);
                peerDevice = null;
                notificationsEnabled = false;
                serverPreferIndication = true;

                // Send and reassembly state is cleared under each lock, but the server stays open
                // and received messages stay pollable, so a new client can connect.
                synchronized (sendLock) {
                    txQueue.clear();
                    txQueuedBytes = 0;
                    txInFlightMessage = null;
                    txNextMsgId = 1;
                    serverNotifyInFlight = false;
                    serverNotifyInFlightLen = 0;
                    clientWriteInFlight = false;
                    clientWriteInFlightLen = 0;
                }
                synchronized (recvLock) {
                    rxAssemblies.clear();
                    lastRxCleanupMs = 0;
                }
                // Back to HOSTING unless an error was already recorded.
                if (connectionState != STATE_ERROR) connectionState = STATE_HOSTING;
            }
        }

        // The client negotiates the MTU; the new size applies from the next chunk, while the chunk
        // in flight keeps its size.
        @Override
        public void onMtuChanged(BluetoothDevice device, int newMtu) {
            if (role != ROLE_HOST) return;
            mtu = (newMtu > 0) ? newMtu : DEFAULT_MTU;
            Log.i(LOG_TAG, "GATT server MTU=" + mtu);
        }

        // Either the notification or the indication value counts as subscribed, and indication is
        // preferred when that is what was written; a disable value clears the subscription but
        // leaves connectionState as it is.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (role == ROLE_HOST && descriptor != null && BLE_CCCD_UUID.equals(descriptor.getUuid())) {
                boolean enable = value != null && (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                notificationsEnabled = enable;
                if (enable) {
                    serverPreferIndication = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    connectionState = STATE_CONNECTED;
                    Log.i(LOG_TAG, "CCCD enabled (subscribed)");
                    // Chunks queued before the subscription start flowing now.
                    drainOutgoing();
                }
            }

            // The response echoes the written value with success status.
            try {
                if (responseNeeded && gattServer != null) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
            } catch (Exception ignored) {
            }
        }

        // Chunks are reassembled on this callback thread; the write is answered with success
        // whether or not the chunk was accepted.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (role == ROLE_HOST && characteristic != null && BLE_DATA_UUID.equals(characteristic.getUuid())) {
                ingestIncomingChunk(value);
            }

            try {
                if (responseNeeded && gattServer != null) {
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                }
            } catch (Exception ignored) {
            }
        }

        // A failed notification ends the connection; on success the confirmed chunk advances its
        // message and the next chunk is started.
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            if (role != ROLE_HOST) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (sendLock) {
                    serverNotifyInFlight = false;
                    serverNotifyInFlightLen = 0;
                    txInFlightMessage = null;
                }
                lastError = "Notify failed: " + status;
                Log.w(LOG_TAG, lastError);
                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            synchronized (sendLock) {
                serverNotifyInFlight = false;
                int chunkLen = serverNotifyInFlightLen;
                serverNotifyInFlightLen = 0;

                OutgoingMessage m = txInFlightMessage;
                txInFlightMessage = null;
                // Both the offset and the backlog move by exactly the bytes confirmed.
                if (m != null && chunkLen > 0) {
                    m.offset += chunkLen;
                    m.chunkIndex++;
                    txQueuedBytes = Math.max(0, txQueuedBytes - chunkLen);

                    // A cancelled message stops mid-stream; a receiver using ingestIncomingChunk
                    // never sees its end chunk, so that partial assembly is cleared only by the
                    // receive timeout or eviction.
                    if (m.cancelRequested && m.offset < m.payload.length) {
                        int remaining = Math.max(0, m.payload.length - m.offset);
                        txQueuedBytes = Math.max(0, txQueuedBytes - remaining);
                        m.offset = m.payload.length;
                        m.cancelRequested = false;
                        txQueue.removeFirstOccurrence(m);
                        txMessagesDropped++;
                    }

                    // With several messages queued, a partly sent one moves to the back after each
                    // chunk so messages interleave: queue [A with 3 chunks, B with 1] sends A0,
                    // then B, then A1 and A2.
                    if (m.offset >= m.payload.length) {
                        txQueue.removeFirstOccurrence(m);
                    } else if (txQueue.size() > 1) {
                        // Round-robin scheduling: rotate to back after writing one chunk.
                        if (!txQueue.isEmpty() && txQueue.peekFirst() == m) {
                            txQueue.removeFirst();
                            txQueue.addLast(m);
                        } else if (txQueue.removeFirstOccurrence(m)) {
                            txQueue.addLast(m);
                        }
                    }
                }
            }

            drainOutgoing();
        }
    };

    /**
     * Every handler first ignores events from a GATT object other than the current gattClient,
     * such as a late callback from a closed connection.
     */
    private final BluetoothGattCallback gattClientCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (role != ROLE_CLIENT) return;
            if (gattClient == null || gatt != gattClient) return;

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(LOG_TAG, "GATT connected status=" + status);
                mtu = DEFAULT_MTU;
                // A fresh connection starts with no recovery in progress.
                clientRecoveryPending = false;
                clientRecoveryAttemptCount = 0;
                clientRecoveryNextAttemptMs = 0;

                try {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } catch (Exception ignored) {
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                    }
                } catch (Exception ignored) {
                }

                boolean mtuOk = false;
                try {
                    // Asking for 515 gives a 512-byte payload after the cap in getPayloadMax. If
                    // the request is accepted, discovery waits for onMtuChanged; if refused,
                    // discovery starts right away.
                    mtuOk = gatt.requestMtu(515);
                } catch (Exception ignored) {
                }

                if (!mtuOk) {
                    try {
                        gatt.discoverServices();
                    } catch (Exception e) {
                        lastError = "discoverServices failed: " + e;
                        Log.w(LOG_TAG, lastError);
                        connectionState = STATE_ERROR;
                        closeTransportQuietly();
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(LOG_TAG, "GATT disconnected status=" + status);
                // A disconnect while still CONNECTING is a failed connect; any later disconnect
                // returns to IDLE unless an error was already recorded.
                if (connectionState == STATE_CONNECTING) {
                    lastError = "GATT connect failed: " + status;
                    Log.w(LOG_TAG, lastError);
                    connectionState = STATE_ERROR;
                } else if (connectionState != STATE_ERROR) {
                    connectionState = STATE_IDLE;
                }
                closeTransportQuietly();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtuArg, int status) {
            if (role != ROLE_CLIENT) return;
            if (gattClient == null || gatt != gattClient) return;
            // The MTU is kept at its previous value when negotiation fails, and discovery runs in
            // both cases.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = (mtuArg > 0) ? mtuArg : DEFAULT_MTU;
            }
            Log.i(LOG_TAG, "GATT client MTU=" + mtu + " status=" + status);

            try {
                gatt.discoverServices();
            } catch (Exception e) {
                lastError = "discoverServices failed: " + e;
                Log.w(LOG_TAG, lastError);
                connectionState = STATE_ERROR;
                closeTransportQuietly();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (role != ROLE_CLIENT) return;
            if (gattClient == null || gatt != gattClient) return;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                lastError = "Service discovery failed: " + statusToString(status);
                Log.w(LOG_TAG, lastError);
                // During recovery a discovery failure only schedules the next retry 750 ms later
                // instead of ending the connection.
                if (clientRecoveryPending) {
                    clientRecoveryNextAttemptMs = System.currentTimeMillis() + 750;
                    return;
                }
                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            BluetoothGattService svc = gatt.getService(BLE_UUID);
            if (svc == null) {
                lastError = "Service not found";
                Log.w(LOG_TAG, lastError);
                if (clientRecoveryPending) {
                    clientRecoveryNextAttemptMs = System.currentTimeMillis() + 750;
                    return;
                }
                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            BluetoothGattCharacteristic ch = svc.getCharacteristic(BLE_DATA_UUID);
            if (ch == null) {
                lastError = "Characteristic not found";
                Log.w(LOG_TAG, lastError);
                if (clientRecoveryPending) {
                    clientRecoveryNextAttemptMs = System.currentTimeMillis() + 750;
                    return;
                }
                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            // Stored before subscribing; sending stays blocked until onDescriptorWrite, since the
            // state is still CONNECTING or recovery is pending.
            clientDataCharacteristic = ch;

            try {
                // Turns on local delivery to onCharacteristicChanged; the CCCD write below tells
                // the server to start sending.
                boolean ok = gatt.setCharacteristicNotification(ch, true);
                if (!ok) {
                    lastError = "setCharacteristicNotification failed";
                    Log.w(LOG_TAG, lastError);
                    connectionState = STATE_ERROR;
                    closeTransportQuietly();
                    return;
                }

                BluetoothGattDescriptor cccd = ch.getDescriptor(BLE_CCCD_UUID);
                if (cccd == null) {
                    lastError = "CCCD not found";
                    Log.w(LOG_TAG, lastError);
                    connectionState = STATE_ERROR;
                    closeTransportQuietly();
                    return;
                }

                // Subscribe with indications.
                cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // The host reads the indication value and sets serverPreferIndication accordingly.
                boolean wrote = gatt.writeDescriptor(cccd);
                if (!wrote) {
                    lastError = "writeDescriptor returned false";
                    Log.w(LOG_TAG, lastError);
                    connectionState = STATE_ERROR;
                    closeTransportQuietly();
                }
            } catch (SecurityException se) {
                lastError = "CCCD SecurityException: " + se.getMessage();
                Log.w(LOG_TAG, lastError);
                connectionState = STATE_ERROR;
                closeTransportQuietly();
            } catch (Exception e) {
                lastError = "Enable notifications exception: " + e;
                Log.w(LOG_TAG, lastError);
                connectionState = STATE_ERROR;
                closeTransportQuietly();
            }
        }

        // Completes both the first connection and a recovery: the pending flag clears, the state
        // becomes CONNECTED and queued chunks start.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (role != ROLE_CLIENT) return;
            if (gattClient == null || gatt != gattClient) return;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                lastError = "CCCD write failed: " + status;
                Log.w(LOG_TAG, lastError);
                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            clientRecoveryPending = false;
            clientRecoveryAttemptCount = 0;
            clientRecoveryNextAttemptMs = 0;
            connectionState = STATE_CONNECTED;
            Log.i(LOG_TAG, "GATT ready");
            drainOutgoing();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (role != ROLE_CLIENT) return;
            if (gattClient == null || gatt != gattClient) return;
            if (characteristic == null) return;

            UUID chUuid = characteristic.getUuid();
            // A Service Changed indication triggers rediscovery; during recovery
            // clientDataCharacteristic is null, which pauses sending.
            if (isServiceChangedUuid(chUuid)) {
                Log.w(LOG_TAG, "Service Changed indication received -> rediscoverServices()");
                attemptClientRecover(gatt, "service-changed", 0);
                return;
            }

            // Any other characteristic is ignored; data chunks go to reassembly.
            if (!BLE_DATA_UUID.equals(chUuid)) return;
            ingestIncomingChunk(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (role != ROLE_CLIENT) return;
            if (gattClient == null || gatt != gattClient) return;
            // Statuses 1 and 133 try recovery first. The failed chunk's offset was never advanced
            // and the message stays queued, so after recovery the same chunk is written again with
            // the same chunkIndex.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (sendLock) {
                    clientWriteInFlight = false;
                    clientWriteInFlightLen = 0;
                    txInFlightMessage = null;
                }
                lastError = "Write failed: " + statusToString(status);
                Log.w(LOG_TAG, lastError);

                // Try GATT recovery for statuses 1 and 133.
                if (status == 1 || status == 133) {
                    if (attemptClientRecover(gatt, "write-failed", status)) {
                        return;
                    }
                }

                connectionState = STATE_ERROR;
                closeTransportQuietly();
                return;
            }

            // Same completion steps as onNotificationSent: advance by the confirmed bytes, discard
            // a cancelled remainder, remove finished messages, and rotate partly sent ones to the
            // back.
            synchronized (sendLock) {
                clientWriteInFlight = false;
                int chunkLen = clientWriteInFlightLen;
                clientWriteInFlightLen = 0;

                OutgoingMessage m = txInFlightMessage;
                txInFlightMessage = null;
                if (m != null && chunkLen > 0) {
                    m.offset += chunkLen;
                    m.chunkIndex++;
                    txQueuedBytes = Math.max(0, txQueuedBytes - chunkLen);

                    if (m.cancelRequested && m.offset < m.payload.length) {
                        int remaining = Math.max(0, m.payload.length - m.offset);
                        txQueuedBytes = Math.max(0, txQueuedBytes - remaining);
                        m.offset = m.payload.length;
                        m.cancelRequested = false;
                        txQueue.removeFirstOccurrence(m);
                        txMessagesDropped++;
                    }

                    if (m.offset >= m.payload.length) {
                        txQueue.removeFirstOccurrence(m);
                    } else if (txQueue.size() > 1) {
                        if (!txQueue.isEmpty() && txQueue.peekFirst() == m) {
                            txQueue.removeFirst();
                            txQueue.addLast(m);
                        } else if (txQueue.removeFirstOccurrence(m)) {
                            txQueue.addLast(m);
                        }
                    }
                }
            }

            drainOutgoing();
        }
    };

    /**
     * Always 6 bytes with zero padding: "12345" becomes "P12345", and "AB" becomes 'A','B'
     * followed by four zero bytes.
     */
    private byte[] buildServiceData(String roomCode) {
        String code = normalizeRoomCode(roomCode);
        byte[] bytes = code.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[6];
        System.arraycopy(bytes, 0, out, 0, Math.min(out.length, bytes.length));
        return out;
    }

    /**
     * Trims, prefixes a 5-character code with "P" and keeps only the first 6 characters, so "
     * 7ABCDEFG " becomes "7ABCDE".
     */
    private String normalizeRoomCode(String roomCode) {
        if (roomCode == null) return "";
        String s = roomCode.trim();
        if (s.length() == 5) s = "P" + s;
        if (s.length() > 6) return s.substring(0, 6);
        return s;
    }

    /**
     * Reading the name can throw without the needed permission; an empty string is returned then
     * and when there is no name.
     */
    private static String safeDeviceName(BluetoothDevice device) {
        try {
            String n = device.getName();
            return n != null ? n : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Any failure, or data in neither form, yields an empty room code rather than an exception.
     */
    private static String safeRoomCodeFromResult(ScanResult result) {
        try {
            if (result.getScanRecord() == null) return "";

            byte[] serviceData = result.getScanRecord().getServiceData(BLE_PARCEL_UUID);
            if (serviceData != null && serviceData.length > 0) {
                // Preferred: parse bytes directly as ASCII until a NUL byte appears.
                if (serviceData.length >= 6) {
                    // Reads up to the first zero byte among the first 6: 'P','1','2' followed by
                    // zero padding gives "P12".
                    int len = 0;
                    for (int i = 0; i < 6; i++) {
                        if (serviceData[i] == 0) break;
                        len++;
                    }
                    return new String(serviceData, 0, len, StandardCharsets.US_ASCII);
                }
                return new String(serviceData, StandardCharsets.US_ASCII);
            }

            // Fallback: look for the room code in the ScanRecord local name.
            String name = result.getScanRecord().getDeviceName();
            // A local name counts as a room code only as five digits, or as six characters
            // starting with P or R in either case followed by five digits.
            if (name == null) return "";
            name = name.trim();
            if (name.length() == 5) {
                for (int i = 0; i < 5; i++) {
                    char c = name.charAt(i);
                    if (c < '0' || c > '9') {
                        return "";
                    }
                }
                return name;
            }
            if (name.length() == 6) {
                char first = name.charAt(0);
                if (first != 'P' && first != 'p' && first != 'R' && first != 'r') return "";
                for (int i = 1; i < 6; i++) {
                    char c = name.charAt(i);
                    if (c < '0' || c > '9') {
                        return "";
                    }
                }
                return name;
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean isLocationEnabledInternal() {
        try {
            // Without an activity or LocationManager, or on any exception, location is treated as
            // on, so startScan is not blocked by a check that cannot be made.
            if (activity == null) return true;
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return true;

            // From Android 9 there is a single location switch; earlier versions count location as
            // on when the GPS or network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return lm.isLocationEnabled();
            }

            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gps || network;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Only backslashes and double quotes are escaped, which is enough for the short error text in
     * getHostsJson's fallback.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private BluetoothDevice resolveDevice(String address) {
        try {
            HostInfo h = hosts.get(address);
            // The device object from scanning is reused when available; otherwise getRemoteDevice
            // is used, which throws on a malformed address and so yields null here.
            if (h != null && h.device != null) return h.device;
        } catch (Exception ignored) {
        }

        try {
            return adapter == null ? null : adapter.getRemoteDevice(address);
        } catch (Exception ignored) {
            return null;
        }
    }
}
