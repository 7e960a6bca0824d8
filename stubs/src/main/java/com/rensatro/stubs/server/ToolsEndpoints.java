/*
 * Stand-in for the app's server: tools endpoints.
 */
package com.rensatro.stubs.server;

final class ToolsEndpoints {

    ToolsEndpoints(StandInServer s) {
    }
}
