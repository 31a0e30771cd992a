/*
 * Handles the initialized, idle state of the BLE machine, the state from which scanning,
 * connecting, waking a device, advertising and deinit start. processMessage splits codes by group.
 * Group-256 codes are events that are only reported to the listener; all other codes are commands
 * copied by prepareMessage and sent to the remote callbacks, often after a transition. Commands
 * whose result matters carry a ResultCallback in message.obj. That callback turns the result flags
 * into a Control message and feeds it back through stateMachine.processMessage; the advertise
 * callbacks build the same Control129 and Control12A types that the 297 and 298 cases expect.
 */
package app.ble.state;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleInitializedState extends BleBaseState {

	public BleInitializedState(BleConnectionStateMachine context) {
		super(context);
	}

	@Override
	public boolean isHandled(Message msg) {
		boolean isValid = true;
		if (super.isCommonMessage(msg))
			return isValid;
		else {
			switch (msg.what) {
			// Code 32 is accepted here and answered below with an immediate success report instead
			// of being forwarded.
			case 32:
			case 33: // COMMAND_BLE_DEINIT
			case 34: // COMMAND_BLE_SCAN_START
			case 36: // COMMAND_BLE_CONNECT
			case 37: // COMMAND_BLE_CONNECT_WITH_DLE
			case 40: // COMMAND_BLE_WAKEUP_DEVICE
			case 41: // COMMAND_BLE_ADVERTISE_START
			case 42: // COMMAND_BLE_ADVERTISE_STOP
			case 289: // EVENT_BLE_DEINIT_DONE
			// Accepted as events; processMessage casts their responses to Control129 and
			// Control12A.
			case 297:
			case 298:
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

		if (super.isStateMachineValid()) {
			// events (group 256) are reported, everything else is passed on as a command
			if (ControlMessages.maskHighNibbleGroup(msg.what) == 256) {
				switch (msg.what) {
				case 289: { // EVENT_BLE_DEINIT_DONE
					log("-----AbilityCoreMsg.EVENT_BLE_DEINIT_DONE trans to be not init-----");
					// The event flags are ignored here: the machine always goes to state 9, and
					// the listener gets a Control121 with 0.
					stateMachine.transitionTo(9);

					ControlMessages.Control121 ctrlMsg =
							new ControlMessages.Control121(0);
					stateMachine.listener.onEvent(ctrlMsg);

					isValid = true;
					break;
				}
				case 297: {
					// The response must be a Control129; it goes to the listener unchanged, and no
					// transition follows.
					MessageWrapper wrapper = new MessageWrapper(msg);
					ControlMessages.Control129 resp =
						(ControlMessages.Control129) wrapper.getResponse();
					stateMachine.listener.onEvent(resp);
					isValid = true;
					break;
				}

				case 298: {
					MessageWrapper wrapper = new MessageWrapper(msg);
					ControlMessages.Control12A resp = 
							(ControlMessages.Control12A) wrapper.getResponse();
					stateMachine.listener.onEvent(resp);
					isValid = true;
					break;
				}
				default: {
					log("-----[WARNING] msg 0x" + Integer.toHexString(msg.what) + ") not be handled");
					isValid = false;
					break;
				}
				}

			} else {
				// Every non-event code gets a prepared copy here, including codes that end in the
				// default case and are never dispatched.
				message = prepareMessage(msg);

				switch (msg.what) {
				case 32: {
					// already initialized: report a successful init result
					ControlMessages.Control120 ctrlMsg = 
							new ControlMessages.Control120(0);
					// The prepared copy is not dispatched for this code, and the state does not
					// change.
					stateMachine.listener.onEvent(ctrlMsg);
					isValid = true;
					break;
				}
				case 34: // COMMAND_BLE_SCAN_START
					log("-----AbilityCoreMsg.COMMAND_BLE_SCAN_START trans to be scanning mode");
					// Moves to state 10 before the dispatch; the attached callback brings the scan
					// outcome back as a Control122.
					stateMachine.transitionTo(10);

					message.obj = createScanStartCallback();
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;

				case 36: // COMMAND_BLE_CONNECT
					log("-----AbilityCoreMsg.COMMAND_BLE_CONNECT trans to be Connecting mode");
					// Both connect variants move to connecting state 3 without a result callback;
					// the outcome arrives later as the connect-done event handled in that state.
					stateMachine.transitionTo(3);
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;
				case 37: // COMMAND_BLE_CONNECT_WITH_DLE
					log("-----AbilityCoreMsg.COMMAND_BLE_CONNECT_WITH_DLE trans to be Connecting mode");
					stateMachine.transitionTo(3);
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;

				case 33: { // COMMAND_BLE_DEINIT
					log("-----AbilityCoreMsg.COMMAND_BLE_DEINIT trans to be de-initializing mode");
					stateMachine.transitionTo(4);

					message.obj = createDeinitCallback();
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;
				}
				case 40: // COMMAND_BLE_WAKEUP_DEVICE
					log("-----AbilityCoreMsg.COMMAND_BLE_WAKEUP_DEVICE trans to be WakeUpIng mode");
					// Moves to state 11, which the machine registers as a BleConnectingState2,
					// without a result callback.
					stateMachine.transitionTo(11);
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;

				case 41: // COMMAND_BLE_ADVERTISE_START
					// Advertise start and stop leave the state unchanged; only the attached
					// callbacks bring their results back.
					log("COMMAND_BLE_ADVERTISE_START", 1);

					message.obj = createAdvStartCallback();
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;

				case 42: // COMMAND_BLE_ADVERTISE_STOP
					log("COMMAND_BLE_ADVERTISE_STOP", 1);

					message.obj = createAdvStopCallback();
					stateMachine.callbacks.dispatchMessage(message);
					isValid = true;
					break;

				default: {
					log("-----[WARNING] msg 0x" + Integer.toHexString(msg.what) + ") not be handled");
					isValid = false;
					break;
				}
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

	public ResultCallback createScanStartCallback() {
		return new ResultCallback() {
			@Override
			public void onResult(BaseMessage.Header hdr) {
				log(">> BLEScanStartCommandCallback", 1);

				ControlMessages.Control122 msg = new ControlMessages.Control122(hdr.getFlags());
				// Feeds the scan result back as a Control122, handled by whichever state is
				// current by then.
				stateMachine.processMessage(wrapMessage(msg));
			}
		};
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

	public ResultCallback createAdvStartCallback() {
		return new ResultCallback() {
			@Override
			public void onResult(final BaseMessage.Header hdr) {
				log(">> BLEAdvStartCommandCallback: " + hdr.getFlags(), 1);

				ControlMessages.Control129 msg = new ControlMessages.Control129(hdr.getFlags());
				// Feeds the flags back as a Control129, the type the 297 case above casts to and
				// forwards to the listener.
				stateMachine.processMessage(wrapMessage(msg));
			}
		};
	}

	public ResultCallback createAdvStopCallback() {
		return new ResultCallback() {
			@Override
			public void onResult(final BaseMessage.Header hdr) {
				log(">> BLEAdvStopCommandCallback", 1);

				ControlMessages.Control12A msg = new ControlMessages.Control12A(hdr.getFlags());
				// Feeds the flags back as a Control12A, the type the 298 case above expects.
				stateMachine.processMessage(wrapMessage(msg));
			}
		};
	}

}
