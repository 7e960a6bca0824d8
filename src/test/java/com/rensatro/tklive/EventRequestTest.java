/*
 * Checks that an event-bus tag registered with a request configuration runs that request with the
 * posted values. The subscriber receives either the parsed reply or the failure. It also checks
 * which of the two callbacks of DimenUtils.handleEvent runs in each case.
 */
package com.rensatro.tklive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.landalin.xlib.eventbus.EventBus;
import com.landalin.xlib.eventbus.EventMessage;
import com.landalin.xlib.http.ApiException;
import com.landalin.xlib.http.request.RequestConfig;
import com.landalin.xlib.http.request.RequestParams;
import com.rensatro.tklive.model.BaseResult;
import com.rensatro.tklive.model.ListModel;
import com.rensatro.tklive.model.Platform;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/** An event registered with a RequestConfig runs it with the posted params; the subscriber gets the reply or the error. */
public class EventRequestTest extends AppTestBase {

    /**
     * Records which of the handleEvent callbacks ran, so each test can assert that only one branch
     * ran.
     */
    private final List<String> outcome = new ArrayList<>();

    /**
     * Registers the tag, posts offset=1, runs the main looper so the posted delivery arrives, then
     * unregisters so the tag does not carry over into another test.
     */
    private EventMessage postAndReceive(String tag, RequestConfig config) {
        EventMessage[] received = new EventMessage[1];
        EventBus.register(tag).setRequest(config).subscribe(event -> {
            received[0] = event;
            DimenUtils.handleEvent(event, () -> {
                outcome.add("success");
                return Unit.INSTANCE;
            }, () -> {
                outcome.add("failed");
                return Unit.INSTANCE;
            });
        });
        EventBus.post(tag).setValues(Collections.singletonMap("offset", "1"), RequestParams.DEFAULT).post();
        // Deliveries are posted to the main looper, so without idling received[0] would still be
        // null.
        idle();
        EventBus.getDefault().unregister(tag);
        return received[0];
    }

    @Test
    public void requestReplyReachesSubscriber() {
        EventMessage event = postAndReceive("platforms", new RequestConfig<>("app/user/login-list",
                new TypeToken<ListModel<Platform>>() {}.getType()));
        ListModel<Platform> page = event.getTypedResult(new TypeToken<ListModel<Platform>>() {}.getType());
        assertEquals(2, page.getTotal());
        // Proves the posted values were sent as request parameters, not only carried on the event.
        assertEquals("1", server.received("app/user/login-list").get(0).get("offset"));
        assertEquals(Collections.singletonList("success"), outcome);
    }

    @Test
    public void failedRequestDeliversError() {
        // An endpoint the test server does not serve answers 404; the error arrives as an
        // ApiException carrying that code.
        EventMessage event = postAndReceive("missing", new RequestConfig<>("app/no-such-endpoint", BaseResult.class));
        assertFalse(event.isSuccess());
        assertTrue(event.getException() instanceof ApiException);
        assertEquals(404, ((ApiException) event.getException()).getCode());
        assertEquals(Collections.singletonList("failed"), outcome);
    }
}
