/*
 * Handles the disconnecting state, which is entered from a disconnect or cancel-connect command.
 * Beyond the common messages it accepts deinit (33), cancel-connect-done (294) and disconnect-done
 * (295). Deinit is forwarded to the remote callbacks with a result callback after the move to
 * state 4. Each done event reads its decoded response, then goes to initialized state 7 when the
 * flags are zero or back to connected state 2 otherwise, and reports to the listener.
 */
package app.ble.state;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.result.codes.ConnectionErrors;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleDisconnectingState extends BleBaseState {
	
	public BleDisconnectingState(BleConnectionStateMachine context) {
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
			case 294: // EVENT_BLE_CANCEL_CONNECT_DONE
			case 295: // EVENT_BLE_DISCONNECT_DONE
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
		// Wraps the message so the two done events can read their decoded responses.
		MessageWrapper wrapper = new MessageWrapper(msg);

		boolean isValid = false;
		Message message = null;

		log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what));

		if (super.isStateMachineValid()) {
			// only non-event messages are prepared for the callbacks
			if (ControlMessages.maskHighNibbleGroup(msg.what) != 256) {
				// Null for group-256 codes; only the deinit case dereferences it.
				message = prepareMessage(msg);
			}

			switch (msg.what) {
			case 33: // COMMAND_BLE_DEINIT
				log("-----AbilityCoreMsg.COMMAND_BLE_DEINIT trans to be de-initializing mode");
				stateMachine.transitionTo(4);

				message.obj = createDeinitCallback();
				stateMachine.callbacks.dispatchMessage(message);
				isValid = true;
				break;

			case 294: { // EVENT_BLE_CANCEL_CONNECT_DONE
				ConnectionErrors.ConnectionErrorCode294 response =
					(ConnectionErrors.ConnectionErrorCode294) wrapper.getResponse();
				int flag = response.getFlags();
				// The listener receives a new Control126 built from the response flags, not the
				// response object itself, unlike the disconnect-done case below.
				ControlMessages.Control126 ctrlMsg = new ControlMessages.Control126(flag);

				// For example, flags 0 moves the machine to state 7, while any non-zero value such
				// as 1 returns it to connected state 2.
				if (flag == 0) {
					log("-----AbilityCoreMsg.EVENT_BLE_CANCEL_CONNECT_DONE trans to be initialized mode");
					stateMachine.transitionTo(7);
				} else {
					log("-----AbilityCoreMsg.EVENT_BLE_CANCEL_CONNECT_DONE failed!! trans to connected mode");
					stateMachine.transitionTo(2);
				}

				stateMachine.listener.onEvent(ctrlMsg);
				isValid = true;
			}
				break;

			case 295: { // EVENT_BLE_DISCONNECT_DONE
				ControlMessages.Control127 resp =
					(ControlMessages.Control127) wrapper.getResponse();
					
				if ((resp.getFlags()) == 0) {
					log("-----AbilityCoreMsg.EVENT_BLE_DISCONNECT_DONE trans to be initialized mode");
					/* trans to initialized directly */
					stateMachine.transitionTo(7);
				} else {
					log("-----AbilityCoreMsg.EVENT_BLE_DISCONNECT_DONE failed!! trans to connected mode");
					stateMachine.transitionTo(2);
				}

				stateMachine.listener.onEvent(resp);

				isValid = true;
				break;
			}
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
