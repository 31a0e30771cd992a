/*
 * Waits in the deinitializing state for the deinit-done event (289), the only code it accepts
 * beyond the common messages. On that event it moves the machine to not-initialized state 9 and
 * reports a Control121 with flag 0 to the listener. It sends nothing to the remote callbacks, so
 * no message is prepared.
 */
package app.ble.state;

import ability.event.ControlMessages;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleDeinitializingState extends BleBaseState {

	public BleDeinitializingState(BleConnectionStateMachine context) {
		super(context);
	}

	@Override
	public boolean isHandled(Message msg) {
		boolean isValid = true;
		if (super.isCommonMessage(msg))
			return isValid;

		else {
			switch (msg.what) {
			case 289: // EVENT_BLE_DEINIT_DONE
				break;

			default: {
				log("[Warning] Message 0x" + Integer.toHexString(msg.what)
					+ " does not be handled", 1);

				isValid = false;
				break;
			}
			}
		}

		return isValid;
	}

	@Override
	public boolean processMessage(Message msg) {
		boolean isValid = false;

		log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what));

		if (super.isStateMachineValid()) {
			switch (msg.what) {
			case 289: { // EVENT_BLE_DEINIT_DONE
				log("-----AbilityCoreMsg.EVENT_BLE_DEINIT_DONE trans to be not init-----");
				// The event's own flags are never read: the target is always state 9 and the
				// report always carries 0.
				stateMachine.transitionTo(9);

				ControlMessages.Control121 ctrlMsg = 
						new ControlMessages.Control121(0);

				stateMachine.listener.onEvent(ctrlMsg);
				isValid = true;

				break;
			}
			default: {
				log("-----[WARNING] msg 0x" + Integer.toHexString(msg.what) + ") not be handled");
				isValid = false;
				break;
			}
			}
		}

		return isValid;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void enter() {
		log("enter " + getClass().getSimpleName() + " ----------------------------------------------", 2);
	}

}
