/*
 * Holds one process-wide listener set by setListener and forwards each dispatch(kind, body) to it;
 * without a listener the event is dropped.
 */
package ca.syrivel.intake;

import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public final class EventBridge {
    /**
     * Volatile, so a listener set on one thread is seen by dispatching threads.
     */
    private static volatile Function2 listener;
    public static final EventBridge INSTANCE = new EventBridge();

    private EventBridge() {}

    public final void dispatch(String kind, JSONObject body) {
        try {
            Function2 current = listener;
            if (current != null) {
                current.invoke(kind, body);
            }
        } catch (Exception e) {
            // listener failures are not passed on to the caller
        }
    }

    public final void setListener(Function2 listener) {
        EventBridge.listener = listener;
    }
}
