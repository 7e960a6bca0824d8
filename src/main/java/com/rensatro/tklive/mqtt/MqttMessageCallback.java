package com.rensatro.tklive.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/** Called on the main thread by {@link MqttManager}. */
public interface MqttMessageCallback {
    void onConnected(boolean isReconnect);

    void messageArrived(String topic, MqttMessage message);
}
