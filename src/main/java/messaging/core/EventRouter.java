/*
 * Gives static access to the default EventBus: subscribers registered here receive whatever post
 * sends, and route only narrows the argument to a DeviceEvent before posting it.
 */
package messaging.core;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands events to the subscribers of the default greenrobot EventBus.
 */
public final class EventRouter {

    private EventRouter() {
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    public static void route(DeviceEvent event) {
        post(event);
    }
}
