/*
 * Handles messages while the machine is idle, and starts image and firmware transfers from here.
 * isHandled and processMessage both split codes by maskCategory into two families, 4096 and 12288.
 * isHandled checks each family against a fixed code list, while processMessage checks readiness
 * and then routes by maskGroup to command, event or image-event handlers. Commands go out through
 * stateMachine.callbacks, events go to stateMachine.listener, and several codes change state with
 * transitionTo. The callback factories chain chunk requests: each reply callback creates the
 * callback for the next request, so a transfer runs reply by reply until the final request or a
 * failure.
 */
package app.state;

import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.Messages;
import app.remote.RemoteControl;
import app.statemachine.SystemStateMachine;
import android.os.Message;

public class IdleState extends SystemState {

    public IdleState(SystemStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void enter() {
        log("enter SystemIdleState ***********************************************", 2);
    }

    @Override
    public boolean isHandled(Message message) {
        // Common messages are accepted before the category check, so handleBleMessage and
        // handlePrinterEvent only see codes that isCommonMessage rejected here.
        if (isCommonMessage(message)) {
            return true;
        }
        boolean result = true;
        // maskCategory picks the family, and an unknown family is logged and refused. Within a
        // family, the matching handle method decides from its own code list.
        switch (BaseMessage.maskCategory(message.what)) {
            case 4096:
                result = handleBleMessage(message);
                break;
            case 12288:
                result = handlePrinterEvent(message);
                break;
            default:
                log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean processMessage(Message message) {
        boolean result = true;
        // When checkReady fails, the message is refused with false and nothing is dispatched.
        if (!super.checkReady())
            return false;

        // Unlike isHandled, common messages get no special case here; they go through the same
        // category routing.
        switch (BaseMessage.maskCategory(message.what)) {
            case 4096:
                result = dispatchBleMessage(message);
                break;

            case 12288:
                result = dispatchBtcMessage(message);
                break;

            default:
                log("[ERROR] message  0x" + Integer.toHexString(message.what) + " wrong group", 0);
                break;
        }
        return result;
    }

    /**
     * Accepts the four listed codes. Any other code is accepted only if isCommonMessage says so,
     * and the warning is logged in both outcomes.
     */
    public boolean handleBleMessage(Message message) {
        boolean result = true;
        switch (message.what) {
            case 4096:
            case 4336:
            case 4337:
            case 4352:
                break;
            default:
                // Reached from isHandled only after isCommonMessage has already returned false for
                // this message; a direct caller gets true for a common message.
                result = super.isCommonMessage(message);
                log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                break;
        }
        return result;
    }

    private boolean dispatchBleMessage(Message message) {
        boolean result = false;
        // result starts false, so a group other than 0 or 256 is refused after the error log.
        switch (BaseMessage.maskGroup(message.what)) {
            case 0:
                result = handleBleCommand(message);
                break;
            case 256:
                result = handleBleEvent(message);
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is wrong ble type", 0);
                break;
        }

        return result;
    }

    private boolean handleBleCommand(Message message) {
        boolean result = true;
        // The switch tests the incoming code; the message returned by prepareMessage is the one
        // dispatched.
        Message messageToHandle = prepareMessage(message);
        switch (message.what) {
            case 4096:
            case 4336:
            case 4337:
                // All three listed commands go out as prepared; other codes in this group return
                // false after an error log.
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is not ble command type", 0);
                result = false;
                break;
        }
        return result;
    }

    private boolean handleBleEvent(Message message) {
        boolean result = true;
        MessageWrapper messageWrapper = new MessageWrapper(message);
        switch (message.what) {
            case 4352:
                // Only 4352 is forwarded, as the response unwrapped by MessageWrapper.
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is not ble event type", 0);
                result = false;
                break;
        }

        return result;
    }

    /**
     * Code list for the 12288 family, which isHandled consults. A code that handleBtcCommand,
     * handleBtcEvent or handleBtcImageEvent is meant to process must also appear here; otherwise
     * isHandled reports false for it unless isCommonMessage accepts it.
     */
    public boolean handlePrinterEvent(Message message) {
        boolean result = true;
        switch (message.what) {
            case 12288:
            case 12289:
            case 12290:
            case 12291:
            case 12304:
            case 12320:
            case 12321:
            case 12528:
            case 12529:
            case 12530:
            case 12545:
            case 12546:
            case 12547:
            case 12548:
            case 12563:
            case 12592:
            case 12597:
            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12678:
            case 12688:
            case 12689:
            case 12690:
            case 12691:
            case 12692:
            case 12693:
            case 12694:
            case 12695:
            case 12696:
            case 12697:
            case 12698:
            case 12699:
            case 12769:
            case 12773:
            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
            case 12805:
            case 12806:
            case 13568:
            case 13569:
            case 13570:
                break;
            default:
                // As in handleBleMessage, the warning is logged even when a common message makes
                // result true.
                result = super.isCommonMessage(message);
                log("[Warning] Message 0x" + Integer.toHexString(message.what) + " does not be handled", 1);
                break;
        }
        return result;
    }

    private boolean dispatchBtcMessage(Message message) {
        boolean result = false;
        // Groups 0 and 512 are both treated as commands, and 1280 as image events. 13568 is listed
        // in both handleBtcCommand and handleBtcImageEvent, so the group that maskGroup gives it
        // decides which of the two dispatches it.
        switch (BaseMessage.maskGroup(message.what)) {
            case 0:
            case 512:
                result = handleBtcCommand(message);
                break;
            case 256:
                result = handleBtcEvent(message);
                break;
            case 1280:
                result = handleBtcImageEvent(message);
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is wrong btc type", 0);
                break;
        }
        return result;
    }

    private boolean handleBtcImageEvent(Message message) {
        boolean result = true;
        Message messageToHandle = prepareMessage(message);
        switch (message.what) {
            case 13568:
            case 13569:
            case 13570:
                // Image events are dispatched to the callbacks, as commands are, instead of being
                // sent to the listener.
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            default:
                log(" Warning not handle processMessage 0x" + Integer.toHexString(message.what), 1);
                result = false;
                break;
        }
        return result;
    }

    private boolean handleBtcCommand(Message message) {
        boolean result = true;
        Message messageToHandle = prepareMessage(message);
        switch (message.what) {
            case 12288:
                // start of an image transfer
                stateMachine.transitionTo(3);
                // obj is replaced, so the reply reaches newStartImageTransferCallback, which
                // starts the chunk chain. The transition above happens before the command is
                // dispatched.
                messageToHandle.obj = newStartImageTransferCallback();
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            case 12289:
            case 12290:
            case 12320:
            case 12321:
            case 12528:
            case 12529:
            case 12530:
            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
            case 12805:
            case 12806:
            case 13568:
                // These commands are sent as prepared, with no state change.
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            case 12291:
                // Moves to state 3 like 12288 but sends the prepared message unchanged, so no
                // chunk chain is started.
                stateMachine.transitionTo(3);
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            case 12304:
                // start of a firmware transfer
                stateMachine.transitionTo(4);
                // Mirrors 12288 with state 4, and starts the firmware chain through
                // newStartFwTransferCallback.
                messageToHandle.obj = newStartFwTransferCallback();
                stateMachine.callbacks.dispatchMessage(messageToHandle);
                break;
            default:
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is not btc command type", 0);
                result = false;
                break;
        }
        return result;
    }

    private boolean handleBtcEvent(Message message) {
        boolean result = true;
        MessageWrapper messageWrapper = new MessageWrapper(message);
        switch (message.what) {
            case 12545:
                log("EVENT_PRINT_IMAGE_DONE: " + messageWrapper.getResponse().getFlags(), 0);
                Message reportBaseInfo = new Message();
                // The follow-up request 275456 with a fresh createCallback is dispatched before
                // the listener is told the print finished.
                reportBaseInfo.what = 275456;
                reportBaseInfo.obj = createCallback();

                stateMachine.callbacks.dispatchMessage(reportBaseInfo);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12546:
                log("get AbilityBTCMsg.EVENT_CLEAR_IMAGE_BUFFER_DONE", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 12547:
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 12548:
                log("get AbilityBTCMsg.EVENT_PRINTER_WAIT_TRANSFER_RESUME", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 12563:
                log("EVENT_UPGRADE_FW_DONE: " + messageWrapper.getResponse().getFlags(), 0);

                // Same handling as 12563 in FwUpgradingState, but without a transition. Only flags
                // 0 dispatches 275457, and the listener is notified whatever the flags are.
                if (messageWrapper.getResponse().getFlags() == 0) {
                    Message reportBaseInfo1 = new Message();
                    reportBaseInfo1.what = 275457;
                    reportBaseInfo1.obj = createCallback();
                    stateMachine.callbacks.dispatchMessage(reportBaseInfo1);
                }
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 12592:
                log("transitionTo DATA_RECV_MODE", 0);

                // Here the listener is notified before transitionTo(5). This is the reverse of the
                // failure paths in the callbacks below, which transition first.
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                stateMachine.transitionTo(5);
                break;
            case 12597:
                // 12597 only changes state to 6; no listener event is sent.
                stateMachine.transitionTo(6);
                break;
            case 12672:
                // From here down, each case logs and forwards the wrapped response to the listener
                // without changing state.
                log("get AbilityBTCMsg.EVENT_BATTERY_STATUS_CHANGE", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 12673:
                log("get AbilityBTCMsg.EVENT_WARNING_BATTERY_OVERHEAT_POWER_OFF", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;
            case 12674:
                log("get AbilityBTCMsg.EVENT_WARNING_LOW_BATTERY_POWER_OFF", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12675:
                log("get AbilityBTCMsg.EVENT_WARNING_BATTERY_OVERHEAT_WARNING", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12676:
                log("get AbilityBTCMsg.EVENT_WARNING_LOW_TEMPERATURE", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12677:
                log("get AbilityBTCMsg.EVENT_WARNING_OVERHEAT_STOP_CHARGING", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12678:
                log("get AbilityBTCMsg.EVENT_WARNING_LOW_TEMPERATURE_STOP_CHARGING", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12688:
                log("get AbilityBTCMsg.EVENT_WARNING_PRINT_GENERAL_ERROR", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12689:
                log("get AbilityBTCMsg.EVENT_WARNING_NO_PAPER", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12690:
                log("get AbilityBTCMsg.EVENT_WARNING_JAMMED", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;

            case 12691:
                log("get AbilityBTCMsg.EVENT_WARNING_IMAGE_ERROR", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12692:
                log("get AbilityBTCMsg.EVENT_WARNING_COVER_OPENED", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12693:
                log("get AbilityBTCMsg.EVENT_WARNING_INVALID_PAPER", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12694:
                log("get AbilityBTCMsg.EVENT_WARNING_GET_PAPER_ERROR", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;

            case 12695:
                log("get AbilityBTCMsg.EVENT_WARNING_PRINTER_HEAD_OVERHEAT", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12696:
                log("get AbilityBTCMsg.EVENT_WARNING_BATTERY_LOW_FOR_PRINT", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12697:
                log("get AbilityBTCMsg.EVENT_WARNING_PRINTER_HEAD_LOW_TEMPERATURE", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12698:
                log("get AbilityBTCMsg.EVENT_WARNING_HARDWARE_ERROR", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12699:
                log("get AbilityBTCMsg.EVENT_WARNING_EJECTING_PAPER", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());

                break;
            case 12769:
                log("get AbilityBTCMsg.EVENT_TEMPERATURE_CHANGE", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;

            case 12773:
                log("get EVENT_TOTAL_PRINTED_NUMBER_CHANGE", 2);
                stateMachine.listener.onEvent(messageWrapper.getResponse());
                break;

            default:
                // An unknown code in the event group returns false; every listed case returns
                // true.
                log("[ERROR] the message 0x" + Integer.toHexString(message.what) + " is not btc event type", 0);
                result = false;
                break;
        }
        return result;
    }

    /**
     * Handles the reply to the image transfer start. Any non-zero flags value returns to idle
     * and reports a failed start result (12288) to listeners. Flags 0 sends the first chunk
     * request 274689 with a fresh chunk callback.
     */
    public RemoteControl.ResultCallback newStartImageTransferCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                log(">> StartImageTransferCmdCallback 0x" + Integer.toHexString(result.getCode()), 1);
                if (result.getFlags() != 0) {
                    log("[Callback] Start image transfer failed: " + result.getFlags(), 1);
                    // The state changes before the listener hears of the failure, and no chunk
                    // request is sent.
                    stateMachine.transitionTo(2);
                    stateMachine.listener.onEvent(new Messages.Request3000(result.getFlags()));
                } else {
                    Message message = new Message();
                    message.what = 274689;
                    // The first chunk request. Its callback is a new instance from
                    // newTransferImageCallback, and each later reply creates the next one.
                    message.obj = newTransferImageCallback();
                    stateMachine.callbacks.dispatchMessage(message);
                }
            }
        };
    }

    /**
     * Called once per chunk reply, and each reply issues at most one new request. Only flags -1
     * counts as a failure here; it returns to idle and reports a failed start result (12288), the
     * event the image's sender ends on. Other non-zero values continue the transfer, unlike the
     * start callbacks, which fail on any non-zero value.
     */
    public RemoteControl.ResultCallback newTransferImageCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                // The cast assumes chunk replies are FlaggedMessage; any other Header type throws
                // ClassCastException.
                BaseMessage.FlaggedMessage header = (BaseMessage.FlaggedMessage) result;
                log(">> TransferImageDataCallback " + header.isFlag(), 1);
                // Worked example with the flag set on the third chunk reply: the start reply sends
                // 274689, the first two chunk replies each send 274689 again, and the third sends
                // 274690. So 274689 goes out three times and 274690 once.
                if (header.getFlags() != -1) {
                    // the flag marks the last chunk; otherwise the next chunk is requested
                    if (header.isFlag()) {
                        Message message = new Message();
                        message.what = 274690;
                        // The final request 274690 carries createCallback instead of a chunk
                        // callback, so no further chunk request follows from its reply.
                        message.obj = createCallback();
                        stateMachine.callbacks.dispatchMessage(message);

                    } else {
                        Message message = new Message();
                        message.what = 274689;
                        message.obj = newTransferImageCallback();
                        stateMachine.callbacks.dispatchMessage(message);
                    }
                } else {
                    log("Transfer image failed, stop transferring" + header.getFlags(), 1);
                    stateMachine.transitionTo(2);
                    stateMachine.listener.onEvent(new Messages.Request3000(header.getFlags()));
                }
            }
        };
    }

    /**
     * Handles the reply to the firmware transfer start. On failure it returns to idle and also
     * dispatches the failing result itself to listeners. On success it
     * requests the first firmware chunk with 274753.
     */
    public RemoteControl.ResultCallback newStartFwTransferCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                log(">> StartFwTransferCmdCallback", 1);
                if (result.getFlags() != 0) {
                    log("Start fw transfer failed: " + result.getFlags() + ", switch back to idle mode", 1);
                    // As with images, the transition comes before the listener is notified.
                    stateMachine.transitionTo(2);

                    stateMachine.listener.onEvent(result);
                } else {
                    Message message = new Message();
                    message.what = 274753;
                    message.obj = newTransferFwCallback();
                    stateMachine.callbacks.dispatchMessage(message);
                }
            }
        };
    }

    /**
     * Same chunk loop as for images, with 274753 per chunk and 274754 after the chunk whose flag
     * is set. Only flags -1 stops the loop; it returns to idle and reports the failed transfer
     * (start -1), as a failed firmware start does.
     */
    public RemoteControl.ResultCallback newTransferFwCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                log(">> TransferFwBinaryCallback", 1);
                // Same FlaggedMessage cast assumption as the image chunk callback.
                BaseMessage.FlaggedMessage header = (BaseMessage.FlaggedMessage) result;
                if (header.getFlags() != -1) {
                    if (header.isFlag()) {
                        Message message = new Message();
                        message.what = 274754;
                        // After 274754 no further chunk callback is created; its reply goes to
                        // createCallback.
                        message.obj = createCallback();
                        stateMachine.callbacks.dispatchMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 274753;
                        message.obj = newTransferFwCallback();
                        stateMachine.callbacks.dispatchMessage(message);
                    }
                } else {
                    log("Transfer fw failed, stop transferring" + header.getFlags(), 1);
                    stateMachine.transitionTo(2);
                    stateMachine.listener.onEvent(new Messages.RangeRequest(-1, 0));
                }
            }
        };
    }
}
