/*
 * Handles the BLE machine while it is scanning. Commands outside message group 256 are copied and
 * forwarded to the callbacks object with a result callback. Events in group 256 become listener
 * events, and the start-done and stop-done flags decide whether the machine falls back to 7
 * (initialized, per the log) or keeps scanning. The stop and deinit callbacks post their results
 * back into the machine, not to the listener.
 */
package app.ble.state;

import ability.MessageWrapper;
import app.statemachine.BleConnectionStateMachine;
import ability.event.BaseMessage;
import ability.event.ControlMessages;
import app.remote.RemoteControl.ResultCallback;
import android.os.Message;

public class BleScanState extends BleBaseState {
    public BleScanState(BleConnectionStateMachine stateMachine) {
        super(stateMachine);
    }
    @Override
    public boolean isHandled(Message message) {
        boolean handled = true;
        if (!super.isCommonMessage(message)) {
            switch (message.what) {
                case 33: // COMMAND_BLE_DEINIT
                case 35: // COMMAND_BLE_SCAN_STOP
                case 290: // EVENT_BLE_SCAN_START_DONE
                case 291: // EVENT_BLE_UPDATE_SCAN_LIST
                case 292: // EVENT_BLE_SCAN_STOP_DONE
                    break;
                default:
                    log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                    handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean handled = false;
        // The wrapper is used by the scan-start and scan-stop events, which read their response
        // flags through it; the scan-list case reads the message itself.
        MessageWrapper wrapper = new MessageWrapper(message);
        log(getClass().getSimpleName() + " processMessage 0x" + Integer.toHexString(message.what), 4);
        if (super.isStateMachineValid()) {
            // Codes outside group 256 get an outgoing copy and go to the command switch; group 256
            // goes to the event switch, where no copy is made. A code that lands in the wrong
            // branch reaches that branch's default and returns false.
            if(ControlMessages.maskHighNibbleGroup(message.what) != 256) {
                Message outMessage = prepareMessage(message);
                handled =true;
                switch (message.what) {
                    case 35: // COMMAND_BLE_SCAN_STOP
                        log("-----AbilityCoreMsg.COMMAND_BLE_SCAN_STOP -> Wait event !!---------");
                        // Scan stop keeps the current state. The machine leaves scanning only when
                        // the stop-done event arrives with flag 0.
                        outMessage.obj = createScanStopCallback();
                        machine.callbacks.dispatchMessage(outMessage);
                        break;
                    case 33: // COMMAND_BLE_DEINIT
                        log("-----AbilityCoreMsg.COMMAND_BLE_DEINIT trans to be de-initializing mode");
                        // Deinit moves the machine to 4 (de-initializing, per the log) before the
                        // command goes out, and its callback reports through the machine.
                        machine.transitionTo(4);
                        outMessage.obj = createDeinitCallback();
                        machine.callbacks.dispatchMessage(outMessage);
                        break;
                    default:
                        handled = false;
                        log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
                        break;
                }
            } else {
                handled = true;
                switch (message.what) {
                    case 290: { // EVENT_BLE_SCAN_START_DONE
                        int flag = wrapper.getResponse().getFlags();
                        ControlMessages.Control122 scanStartEvent = new ControlMessages.Control122(flag);
                        // Flag 0 means the scan started and the state stays as it is. Any other
                        // value, such as 5, moves the machine to 7, and the listener still
                        // receives Control122(5).
                        if (flag != 0) {
                            log("-----AbilityCoreMsg.EVENT_BLE_SCAN_START_DONE failed!! trans to initialized mode", 0);
                            machine.transitionTo(7);
                        } else {
                            log("-----AbilityCoreMsg.EVENT_BLE_SCAN_START_DONE !!-------------------");
                        }
                        machine.listener.onEvent(scanStartEvent);
                        break;
                    }
                    case 291: { // EVENT_BLE_UPDATE_SCAN_LIST
                        // A response of any type other than ReferenceControl123 makes the cast
                        // throw. The reference's name and address are logged, then the extracted
                        // response goes to the listener as it is.
                        ControlMessages.ReferenceControl123 event = (ControlMessages.ReferenceControl123) MessageWrapper.extractResponse(message);
                        log("--AbilityCoreMsg.EVENT_BLE_UPDATE_SCAN_LIST-- " + event.getReference().name + " " + event.getReference().address, 2);
                        machine.listener.onEvent(MessageWrapper.extractResponse(message));
                        break;
                    }
                    case 292: { // EVENT_BLE_SCAN_STOP_DONE
                        int flag = wrapper.getResponse().getFlags();
                        ControlMessages.Control124 result = new ControlMessages.Control124(flag);
                        // This is the reverse of the start case: flag 0 moves the machine to 7,
                        // while a nonzero flag such as 2 keeps it scanning. In both cases
                        // Control124 carries the flag to the listener.
                        if (flag == 0) {
                            log("-----AbilityCoreMsg.EVENT_BLE_SCAN_STOP_DONE -> trans to be initialized mode", 0);
                            machine.transitionTo(7);
                        } else {
                            log("-----AbilityCoreMsg.EVENT_BLE_SCAN_STOP_DONE failed!!");
                        }
                        machine.listener.onEvent(result);
                        break;
                    }
                    default:
                        handled = false;
                        log("-----[WARNING] msg 0x" + Integer.toHexString(message.what) + ") not be handled");
                }
            }
        }
        return handled;
    }
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Callback for scan stop. onResult wraps the header flags in a Control124 and posts it to the
     * machine, so the state current at that time handles it.
     */
    public ResultCallback createScanStopCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> BLEScanStopCommandCallback", 1);
                ControlMessages.Control124 result = new ControlMessages.Control124(header.getFlags());
                machine.sendMessage(wrapMessage(result));
            }
        };
    }

    /**
     * Callback for deinit. The header flags go into a Control121 posted to the machine, which has
     * already been moved to 4 by then.
     */
    public ResultCallback createDeinitCallback() {
        return new ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header header) {
                log(">> BLEDeinitCommandCallback", 1);
                ControlMessages.Control121 result = new ControlMessages.Control121(header.getFlags());
                machine.sendMessage(wrapMessage(result));
            }
        };
    }


    @Override
    public void enter() {
        log("enter " + getClass().getSimpleName() + " ----------------------------------------------", 2);
    }
}
