/*
 * Stand-in for the app's server: home endpoints.
 */
package com.rensatro.stubs.server;

final class HomeEndpoints {

    HomeEndpoints(StandInServer s) {
    }
}
