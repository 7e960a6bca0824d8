/*
 * Keeps one shared MQTT connection through the Paho asynchronous client and hands its events to
 * one MqttMessageCallback on the main thread. init stores the broker and client id and drops any
 * earlier client. connect builds the client lazily and starts an attempt, with busy guarding
 * against overlapping attempts. subscribe remembers the topics so unsubscribe can undo them later,
 * and disconnect closes and forgets the client. Paho calls connectComplete and messageArrived on
 * its own threads, and they are reposted to the main Looper.
 */
package com.rensatro.tklive.mqtt;

import android.os.Handler;
import android.os.Looper;

import com.rensatro.tklive.AppLog;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The one MQTT connection of the app (Paho async client). Connection and messages are reported to
 * the {@link MqttMessageCallback} on the main thread.
 */
public final class MqttManager implements MqttCallbackExtended {

    private static final MqttManager INSTANCE = new MqttManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String serverUri;
    private String clientId;
    private MqttAsyncClient client;
    /**
     * Replaced by setConnectOptions; the options read at the moment connect runs are the ones
     * used.
     */
    private MqttConnectOptions options = createConnectOptions();
    private MqttMessageCallback callback;
    private String[] topics;
    /**
     * Volatile because Paho's action listener clears it on a client thread while connect reads it
     * on the caller's thread.
     */
    private volatile boolean busy;

    public static MqttManager getInstance() {
        return INSTANCE;
    }

    /**
     * Paho takes both times in seconds: 10 for the connection timeout and 20 for keep-alive. With
     * automatic reconnect, Paho restores a lost link by itself. With a clean session the broker
     * keeps no subscriptions across connections, so onConnected(true) is the point where topics
     * can be subscribed again.
     */
    public static MqttConnectOptions createConnectOptions() {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(20);
        return options;
    }

    public void init(String serverUri, String clientId) {
        // Closing first means a new broker or client id takes effect only on the next connect,
        // with a freshly built client.
        disconnect();
        this.serverUri = serverUri;
        this.clientId = clientId;
    }

    public void setConnectOptions(MqttConnectOptions options) {
        this.options = options;
    }

    public void setCallback(MqttMessageCallback callback) {
        this.callback = callback;
    }

    /** True while a connection attempt is under way. */
    public boolean isBusy() {
        return busy;
    }

    public void connect() {
        // Does nothing before init, while an attempt is pending, or when already connected; a
        // client that exists but is disconnected is reused.
        if (serverUri == null || busy || client != null && client.isConnected()) {
            return;
        }
        try {
            // Registering this object as the Paho callback routes connectComplete, messageArrived
            // and connectionLost through the handlers below.
            if (client == null) {
                client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
                client.setCallback(this);
            }
            // Set before the asynchronous connect so a second connect call made before the
            // listener fires returns early.
            busy = true;
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    busy = false;
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    busy = false;
                    AppLog.log("MQTT connect failed: " + e);
                }
            });
        } catch (MqttException e) {
            busy = false;
            AppLog.log("MQTT connect failed: " + e);
        }
    }

    /**
     * Expects connect to have created the client; the topics are remembered only when the call
     * returns without an exception.
     */
    public void subscribe(String[] topics, int[] qos) {
        try {
            client.subscribe(topics, qos);
            this.topics = topics;
        } catch (MqttException e) {
            AppLog.log("MQTT subscribe failed: " + e);
        }
    }

    public void unsubscribe() {
        if (topics != null && client != null && client.isConnected()) {
            try {
                client.unsubscribe(topics);
            } catch (MqttException e) {
                AppLog.log("MQTT unsubscribe failed: " + e);
            }
        }
        // Cleared even when no unsubscribe was sent, so a later unsubscribe does nothing until
        // subscribe runs again.
        topics = null;
    }

    /** Closes the connection; a later {@link #connect()} opens a new one to the same broker. */
    public void disconnect() {
        // Cleared first so that a connect after this call is not blocked by an attempt whose
        // client is being thrown away.
        busy = false;
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                // Quiesce time 0 ms and disconnect timeout 1000 ms; close(true) then releases the
                // client even if that did not finish cleanly.
                client.disconnectForcibly(0, 1000);
            }
            client.close(true);
        } catch (MqttException e) {
            AppLog.log("MQTT disconnect failed: " + e);
        }
        // Dropping the reference makes the next connect build a new client for the stored
        // serverUri and clientId.
        client = null;
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // The callback field is read when the posted task runs, so a callback set or cleared
        // before then decides who receives the event.
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onConnected(reconnect);
            }
        });
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.messageArrived(topic, message);
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only logged; reconnecting is left to the automatic-reconnect option, whose success
        // arrives as connectComplete with reconnect true.
        AppLog.log("MQTT connection lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
