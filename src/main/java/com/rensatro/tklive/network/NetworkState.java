/*
 * Connection kinds: none, Wi-Fi, or any other transport.
 */
package com.rensatro.tklive.network;

public enum NetworkState {
    NONE, WIFI, MOBILE
}
