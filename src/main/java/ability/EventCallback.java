/*
 * Single-method callback through which BaseMessage.Header events reach the caller.
 */
package ability;

import ability.event.BaseMessage;

public interface EventCallback {

    void onEvent(BaseMessage.Header event);
}
