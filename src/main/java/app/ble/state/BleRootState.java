/*
 * Serves as the root state that the machine registers as parent of every other BLE state.
 * isHandled accepts only common messages. processMessage deals with two events: a disconnect-done
 * event and a Bluetooth switch change. A disconnect-done moves the machine to initialized state 7
 * unless the current state name matches one of two fixed names. A switch change sends the machine
 * to not-initialized state 9 when its flag is false. Each event is reported to the listener,
 * except a disconnect-done that arrives in one of those two named states.
 */
package app.ble.state;

import ability.MessageWrapper;
import ability.event.ControlMessages;
import app.statemachine.BleConnectionStateMachine;

import android.os.Message;

public class BleRootState extends BleBaseState {

	public BleRootState(BleConnectionStateMachine context) {
		super(context);
	}

	@Override
	public boolean isHandled(Message msg) {
		return super.isCommonMessage(msg);
	}

	@Override
	public boolean processMessage(Message msg) {
		boolean isValid = false;
		boolean attachResult = false;

		log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(msg.what));

		if (super.isStateMachineValid()) {
			switch (msg.what) {
			case 295: { // EVENT_BLE_DISCONNECT_DONE

				log("AbilityCoreMsg.EVENT_BLE_DISCONNECT_DONE, current state: " + stateMachine.getCurrentStateName(), 1);

				// The current state name is compared with two fixed strings; on a match the event
				// is accepted silently, with no transition and no report.
				if (stateMachine.getCurrentStateName().compareTo("BLEConnectionNotInitState") == 0
					|| stateMachine.getCurrentStateName().compareTo("BLEConnectionDeinitializingState") == 0) {

					isValid = true;
				} else {

					log("-----[WARNING] received EVENT_BLE_DISCONNECT_DONE- trans to be INITIALIZED_MODE", 1);
					// In any other current state, the machine moves to state 7 and the extracted
					// response is forwarded unchanged.
					stateMachine.transitionTo(7);

					stateMachine.listener.onEvent(MessageWrapper.extractResponse(msg));

					isValid = true;
				}

				break;
			}
			case 303: { // EVENT_BLE_NOTIFY_BT_SWITCH_CHANGE

				log("AbilityCoreMsg.EVENT_BLE_NOTIFY_BT_SWITCH_CHANGE current state" + stateMachine.getCurrentStateName(), 1);

				ControlMessages.FlagControl fCtrl = 
						(ControlMessages.FlagControl) MessageWrapper.extractResponse(msg);

				// A true flag leaves the state as it is; either way the extracted response is
				// passed to the listener.
				attachResult = fCtrl.isFlag();
				if (!attachResult) {
					log("-----[WARNING] received EVENT_BLE_NOTIFY_BT_SWITCH_CHANGE- trans to be NOT_INITED_MODE", 1);
					stateMachine.transitionTo(9);
				}

				stateMachine.listener.onEvent(MessageWrapper.extractResponse(msg));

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
