package com.rensatro.tklive.activity.pusher;

/**
 * The pusher host the live plugins take: the same members as LiveComponents.
 */
public interface OnPusherHost extends LiveComponents {
}
