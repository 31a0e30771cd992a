/*
 * Callback through which event headers, such as scan results and connection changes, are
 * delivered.
 */
package app.remote;

import ability.event.BaseMessage;

public interface EventListener {
    public void onEvent(BaseMessage.Header header);
}
