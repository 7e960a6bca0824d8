/*
 * Stand-in for the app's server: pusher endpoints.
 */
package com.rensatro.stubs.server;

final class PusherEndpoints {

    PusherEndpoints(StandInServer s) {
    }
}
