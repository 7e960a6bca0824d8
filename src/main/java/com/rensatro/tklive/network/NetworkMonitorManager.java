/*
 * Watches the default network through ConnectivityManager and calls methods marked @NetworkMonitor
 * on registered objects when the connection kind changes. register finds an object's marked
 * methods by reflection and keeps them in insertion order. The first registration fetches the
 * service, records the current state as the baseline and registers the system callback. Each
 * system event is reposted to the main thread, where update recomputes the state and calls the
 * observers only if it differs. Removing the last observer unregisters the system callback.
 */
package com.rensatro.tklive.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.rensatro.tklive.TKApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the {@link NetworkMonitor} methods of registered objects, on the main thread, whenever the
 * network state changes.
 */
public final class NetworkMonitorManager {

    private static final NetworkMonitorManager INSTANCE = new NetworkMonitorManager();
    /**
     * Keyed by the observer object; registering the same object again replaces its method list and
     * keeps its original position.
     */
    private final Map<Object, List<Method>> observers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivity;
    private NetworkState state;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // System callbacks arrive off the main thread; posting keeps update, the observer map
            // and the observers' methods on one thread.
            mainHandler.post(NetworkMonitorManager.this::update);
        }

        @Override
        public void onLost(Network network) {
            mainHandler.post(NetworkMonitorManager.this::update);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            mainHandler.post(NetworkMonitorManager.this::update);
        }
    };

    public static NetworkMonitorManager getInstance() {
        return INSTANCE;
    }

    public void register(Object observer) {
        List<Method> methods = new ArrayList<>();
        // getMethods returns public methods only, inherited ones included, so a marked method must
        // be public and take exactly one NetworkState to be picked up.
        for (Method m : observer.getClass().getMethods()) {
            if (m.isAnnotationPresent(NetworkMonitor.class) && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0] == NetworkState.class) {
                methods.add(m);
            }
        }
        observers.put(observer, methods);
        // Runs on the first registration, or the first one after the last unregister. The state
        // read here is the baseline, so observers are not called for the state that already holds.
        if (connectivity == null) {
            connectivity = (ConnectivityManager) TKApplication.Companion.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            state = currentState();
            connectivity.registerDefaultNetworkCallback(callback);
        }
    }

    public void unregister(Object observer) {
        observers.remove(observer);
        // Posts already queued then find connectivity null in update and return without notifying
        // anyone.
        if (observers.isEmpty() && connectivity != null) {
            connectivity.unregisterNetworkCallback(callback);
            connectivity = null;
        }
    }

    private NetworkState currentState() {
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
        // No active network, or one without capabilities, counts as NONE; a Wi-Fi transport gives
        // WIFI and any other transport, Ethernet included, gives MOBILE.
        if (caps == null) {
            return NetworkState.NONE;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkState.WIFI : NetworkState.MOBILE;
    }

    private void update() {
        if (connectivity == null) {
            return;
        }
        NetworkState now = currentState();
        // Capability changes that leave the kind the same, such as Wi-Fi to Wi-Fi, notify nobody.
        if (now == state) {
            return;
        }
        state = now;
        // Iterates over a copy, so an observer may unregister itself or others from inside its
        // callback.
        for (Map.Entry<Object, List<Method>> e : new ArrayList<>(observers.entrySet())) {
            for (Method m : e.getValue()) {
                try {
                    m.invoke(e.getKey(), now);
                } catch (ReflectiveOperationException ex) {
                    // An exception thrown by an observer comes wrapped in
                    // InvocationTargetException, so it is rethrown here on the main thread and the
                    // remaining observers are not called.
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}
