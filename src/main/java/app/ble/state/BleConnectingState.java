/*
 * Handles the BLE connecting state. Beyond the common messages it accepts the deinit (33) and
 * cancel-connect (38) commands and the connect-done event (293). Commands are copied by
 * prepareMessage and sent to the remote callbacks while the machine moves to state 4 or state 5.
 * For the connect-done event, the flags of the decoded response pick state 2 when they are zero
 * and state 7 otherwise, and the listener then receives a Control125 with the same flags. A deinit
 * result returns through a callback that feeds a Control121 back into the machine.
 */
package app.ble.state;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.result.codes.ConnectionErrors;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleConnectingState extends BleBaseState {
	
	public BleConnectingState(BleConnectionStateMachine context) {
		super(context);
	}

	@Override
	public boolean isHandled(Message msg) {
		boolean isValid = true;
		if (super.isCommonMessage(msg))
			return isValid;
		else {
			switch (msg.what) {
			case 33: // COMMAND_BLE_DEINIT
			case 293: // EVENT_BLE_CONNECT_DONE
			case 38: // COMMAND_BLE_CANCEL_CONNECT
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
		// Wraps the incoming message so the connect-done case can read its decoded response; the
		// other cases ignore it.
		MessageWrapper wrapper = new MessageWrapper(msg);

		boolean isValid = false;
		Message message = null;

		log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what));

		if (super.isStateMachineValid()) {
			// only non-event messages are prepared for the callbacks
			if (ControlMessages.maskHighNibbleGroup(msg.what) != 256) {
				// Left null for group-256 codes, which the comment above treats as events; only
				// the command cases dereference it.
				message = prepareMessage(msg);
			}

			switch (msg.what) {
			case 33: { // COMMAND_BLE_DEINIT
				log("-----AbilityCoreMsg.COMMAND_BLE_DEINIT trans to be de-initializing mode");
				stateMachine.transitionTo(4);
				message.obj = createDeinitCallback();
				stateMachine.callbacks.dispatchMessage(message);
				isValid = true;
				break;
			}
			case 293: { // EVENT_BLE_CONNECT_DONE
				ConnectionErrors.ConnectionErrorCode293 resp = 
						(ConnectionErrors.ConnectionErrorCode293) wrapper.getResponse();
				int flag = resp.getFlags();

				try {
					log("Temp delay 500");
					// Blocks the calling thread for 500 ms before the transition and the report;
					// an interrupt is only printed, and handling continues.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ControlMessages.Control125 ctrlMsg = new ControlMessages.Control125(flag);
				// Zero flags mean success. For example, flags 0 moves the machine to connected
				// state 2 and flags 3 moves it back to initialized state 7; the listener gets a
				// Control125 with that value either way.
				if (flag == 0) {
					log("-----AbilityCoreMsg.EVENT_BLE_CONNECT_DONE !! trans to connected mode");
					stateMachine.transitionTo(2);
				} else {
					log("-----AbilityCoreMsg.EVENT_BLE_CONNECT_DONE failed!! trans to initialized mode");
					stateMachine.transitionTo(7);
				}

				stateMachine.listener.onEvent(ctrlMsg);
				isValid = true;
			}
				break;

			case 38: // COMMAND_BLE_CANCEL_CONNECT
				log("-----AbilityCoreMsg.COMMAND_BLE_CANCEL_CONNECT !! trans to disconnecting mode");
				// Moves to state 5 before the command is sent, the same order used for deinit; the
				// disconnecting state accepts the cancel-done event that follows.
				stateMachine.transitionTo(5);
				stateMachine.callbacks.dispatchMessage(message);
				isValid = true;
				break;
			default: {
				log("-----[WARNING] msg 0x" + Integer.toHexString(msg.what) + ") not be handled");
				isValid = false;
				break;
			}
			} // switch
		}

		return isValid;
	}

	public ResultCallback createDeinitCallback() {
		return new ResultCallback() {
			@Override
			public void onResult(BaseMessage.Header hdr) {
				log(">> BLEDeinitCommandCallback", 1);

				ControlMessages.Control121 msg = new ControlMessages.Control121(hdr.getFlags());
				stateMachine.processMessage(wrapMessage(msg));

			}
		};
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
