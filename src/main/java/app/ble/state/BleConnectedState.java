/*
 * Handles the connected state of the BLE connection machine: beyond the common messages it accepts
 * only the deinit (33) and disconnect (39) commands. Each command is forwarded to the remote
 * callbacks, and the machine moves to state 4 or state 5. isHandled screens a code and
 * processMessage acts on it. A deinit result comes back later through a callback, which feeds a
 * Control121 built from the result flags into the machine.
 */
package app.ble.state;

import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleConnectedState extends BleBaseState {
	
	public BleConnectedState(BleConnectionStateMachine context) {
		super(context);
	}

	@Override
	public boolean isHandled(Message msg) {
		// Common messages are accepted before the per-state list is checked; any other unlisted
		// code is logged as a warning and rejected.
		boolean isValid = true;
		if (super.isCommonMessage(msg))
			return isValid;
		else {
			switch (msg.what) {
			case 33: // COMMAND_BLE_DEINIT
			case 39: // COMMAND_BLE_DISCONNECT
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
		Message message = null;

		log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what));

		// When the machine is not valid, nothing is dispatched and false is returned.
		if (super.isStateMachineValid()) {
			// only non-event messages are prepared for the callbacks
			if (ControlMessages.maskHighNibbleGroup(msg.what) != 256) {
				// Stays null for group-256 codes; both command cases below dereference it, so they
				// depend on their codes falling outside that group.
				message = prepareMessage(msg);
			}

			switch (msg.what) {
			case 33: // COMMAND_BLE_DEINIT
				log("-----AbilityCoreMsg.COMMAND_BLE_DEINIT trans to be de-initializing mode");
				// The transition is requested before the command is sent, so the machine is
				// already headed for state 4 when the deinit result is fed back.
				stateMachine.transitionTo(4);
				message.obj = createDeinitCallback();
				stateMachine.callbacks.dispatchMessage(message);
				isValid = true;
				break;

			case 39: // COMMAND_BLE_DISCONNECT
				log("-----AbilityCoreMsg.COMMAND_BLE_DISCONNECT trans to be disconnecting mode");
				// Unlike deinit, the disconnect command is dispatched first and the move to state
				// 5 follows, with no result callback attached.
				stateMachine.callbacks.dispatchMessage(message);
				stateMachine.transitionTo(5);
				isValid = true;
				break;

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

	public ResultCallback createDeinitCallback() {
		return new ResultCallback() {
			@Override
			public void onResult(BaseMessage.Header hdr) {
				log(">> BLEDeinitCommandCallback", 1);

				ControlMessages.Control121 msg = new ControlMessages.Control121(hdr.getFlags());
				// The result flags become a Control121 that is handled by whichever state is
				// current when it arrives.
				stateMachine.processMessage(wrapMessage(msg));

			}
		};
	}

}
