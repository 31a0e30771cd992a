/*
 * Waits for the init-done event (288) and accepts nothing else beyond the common messages. The
 * flags of the event's response decide the outcome: 0 moves the machine to initialized state 7 and
 * any other value sends it back to not-initialized state 9. In both cases the listener receives a
 * Control120 carrying the same flags. Nothing is sent to the remote callbacks.
 */
package app.ble.state;

import ability.MessageWrapper;
import ability.event.ControlMessages;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleInitializingState extends BleBaseState {

	public BleInitializingState(BleConnectionStateMachine context) {
		super(context);
	}

	@Override
	public boolean isHandled(Message msg) {
		boolean isValid = true;
		if (super.isCommonMessage(msg))
			return isValid;
		else {
			switch (msg.what) {
			case 288: // EVENT_BLE_INIT_DONE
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
		MessageWrapper wrapper = new MessageWrapper(msg);

		boolean isValid = false;
		log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what));

		if (super.isStateMachineValid()) {
			switch (msg.what) {
			case 288: { // EVENT_BLE_INIT_DONE
				// For example, flags 0 leads to state 7, while flags 2 leads to state 9 and the
				// listener sees a Control120 built with 2.
				if (wrapper.getResponse().getFlags() == 0) {
					log("-----AbilityCoreMsg.EVENT_BLE_INIT_DONE trans to initialized mode");
					stateMachine.transitionTo(7);
				} else {
					log("-----AbilityCoreMsg.EVENT_BLE_INIT_DONE failed!! trans to not init mode");
					stateMachine.transitionTo(9);
				}

				// InitResult carries the reported status. The status also picks the target
				// state.
				ControlMessages.Control120 ctrlMsg = 
						new ControlMessages.Control120(wrapper.getResponse().getFlags());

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
