/*
 * Handles the system state machine's messages while a print is running. processMessage first
 * checks that a machine is set. It then splits messages by the group that BaseMessage.maskGroup
 * returns. Groups 0 and 512 go to forwardMessage, which hands them to machine.callbacks. Group 256
 * goes to handlePrinting, which reports responses to machine.listener and moves to state 2 when a
 * print finishes, is cancelled, fails to start or fails its image check. isHandled decides which
 * codes the state accepts, and it uses the canceling flag to let only one 12290 through until the
 * flag is set again.
 */
package app.state;

import android.os.Message;
import ability.MessageWrapper;
import ability.event.BaseMessage;
import ability.event.CoreEvents;
import ability.event.Messages;
import app.statemachine.SystemStateMachine;
import app.util.sync.Logger;

public class PrintingState2 extends SystemState
{
    public PrintingState2(SystemStateMachine systemStateMachine)
    {
        super(systemStateMachine);
    }
    
    @Override
    public void enter()
    {
        // Re-arming the flag on every entry lets the first 12290 in each printing session pass
        // isHandled.
        canceling = true ;
        log("enter SystemPrintingState ***********************************************",Logger.INFO);
    }
    
    @Override
    public boolean processMessage(Message message)
    {
        // Stays false when checkReady fails or the group matches no case, so the caller sees the
        // message as not processed.
        boolean result =false ;
        if(super.checkReady())
        {
            // dispatch by message group
            switch(BaseMessage.maskGroup(message.what))
            {
                case 0:
                case 512:
                    result =  forwardMessage(message) ;
                    break ;
                case 256:
                    result = handlePrinting(message) ;
                    break ;
                default:
                    // Level 0 is Logger.ERROR; the message is dropped and false is returned.
                    log("[ERROR] the message 0x"+ Integer.toHexString(message.what)+" is wrong type", 0) ;
            }
        }
        return result ;
    }
    
    private boolean forwardMessage(Message message)
    {
        boolean result = true;
        // The prepared message is what reaches the callbacks, while the switch below still reads
        // the original's what.
        Message msg = prepareMessage(message) ;
        switch (message.what)
        {
            case 12290:
            case 12291:
            case 12800:
            case 12801:
            case 12802:
            case 12803:
            case 12804:
                // Codes 12290, 12291 and 12800 to 12804 pass straight through; any other group-0
                // or group-512 code is logged and reported as false.
                machine.callbacks.dispatchMessage(msg) ;
                break;
            default:
                log(" Warning not handle processMessage 0x"+ Integer.toHexString(message.what), Logger.WARNING);
                result =false;
                break;
        }
        return result ;
    }
    
    private boolean handlePrinting(Message message)
    {
        boolean result = true;
        // Every case below reads its response through this wrapper, so it is built once, before
        // the switch.
        MessageWrapper wrapper = new MessageWrapper(message) ;
        switch (message.what)
        {
            case 4512:
                CoreEvents.StatusEvent response = (CoreEvents.StatusEvent) wrapper.getResponse() ;
                // A zero flags value is the only case the code treats as a passed image check;
                // printing then continues with a RangeRequest3100 built from 3 and 100.
                if(response.getFlags()==0)
                {
                    log("Check image integrity OK", Logger.WARNING) ;
                    
                    Messages.RangeRequest3100 rangeRequest = new Messages.RangeRequest3100(3, 100) ;
                    machine.listener.onEvent(rangeRequest) ;
                }
                else
                {
                    // On a nonzero flags value the machine goes to state 2 before the listener is
                    // told. The IndexedRequest3101 it receives carries both the flags and the
                    // status of the failed check.
                    log("Return to IDLE mode because image data verification failed: " + response.getFlags(), Logger.ERROR);
                    // back to idle mode
                    machine.transitionTo(2) ;
                    
                    Messages.IndexedRequest3101 responseS = new Messages.IndexedRequest3101(response.getFlags(),response.getStatus()) ;
                    machine.listener.onEvent(responseS) ;
                }
                break ;
            
            case 12544:
            case 12672:
            case 12673:
            case 12674:
            case 12675:
            case 12676:
            case 12677:
            case 12678:
            case 12769:
                // These codes need no local handling; the wrapped response goes to the listener
                // unchanged.
                machine.listener.onEvent(wrapper.getResponse());
                break ;
            
            case 12545:
                log("EVENT_PRINT_IMAGE_DONE: "+ wrapper.getResponse().getFlags(), Logger.ERROR) ;
                // The transition to state 2 comes first. Then a new message with what 275456 and a
                // callback object from createCallback goes to machine.callbacks, and only after
                // that does the listener get the response.
                machine.transitionTo(2);
                Message printMsg= new Message() ;
                printMsg.what = 275456 ;
                printMsg.obj = createCallback() ;
                machine.callbacks.dispatchMessage(printMsg) ;
                machine.listener.onEvent(wrapper.getResponse());
                break ;
            
            case 12547:
                log("Cancel printing, back to idle mode", Logger.WARNING) ;
                // Setting the flag again lets a later 12290 pass isHandled after this
                // cancellation.
                canceling = true;
                machine.transitionTo(2) ;
                machine.listener.onEvent(wrapper.getResponse());
                break ;
            
            // The braces keep errorCode local to this case. stateMachine and machine hold
            // the same object, since the SystemState constructor sets both.
            case 12564:
                {
                    // The response flags serve as the error code, which the listener receives
                    // wrapped in a Request3114.
                    int errorCode = wrapper.getResponse().getFlags() ;
                    log("AbilityBTCMsg.EVENT_START_SEND_IMAGE_FAILED: " + errorCode, Logger.ERROR) ;
                    machine.transitionTo(2);
                    stateMachine.listener.onEvent(new Messages.Request3114(errorCode)) ;
                }
                break ;
            
            case 12688:
                // Codes 12688 to 12699 only log a warning and forward the response; none of them
                // changes state, so printing stays the current state.
                log("WARNING! while printing, EVENT_WARNING_PRINT_GENERAL_ERROR", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12689:
                log("WARNING! while printing, EVENT_WARNING_NO_PAPER", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12690:
                log("WARNING! while printing, EVENT_WARNING_JAMMED", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12691:
                log("WARNING! while printing, EVENT_WARNING_IMAGE_ERROR", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12692:
                log("WARNING! while printing, EVENT_WARNING_COVER_OPENED", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12693:
                log("WARNING! while printing, EVENT_WARNING_INVALID_PAPER", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12694:
                log("WARNING! while printing, EVENT_WARNING_GET_PAPER_ERROR", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12695:
                log("WARNING! while printing, EVENT_WARNING_PRINTER_HEAD_OVERHEAT", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12696:
                log("WARNING! while printing, EVENT_WARNING_BATTERY_LOW_FOR_PRINT", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12697:
                log("WARNING! while printing, EVENT_WARNING_PRINTER_HEAD_LOW_TEMPERATURE", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12698:
                log("WARNING! while printing, EVENT_WARNING_HARDWARE_ERROR", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            case 12699:
                log("WARNING! while printing, EVENT_WARNING_EJECTING_PAPER", Logger.WARNING) ;
                machine.listener.onEvent(wrapper.getResponse()) ;
                break ;
            
            default :
                // Unlisted group-256 codes return false, as forwardMessage does for its own
                // unknown codes.
                log(" Warning not handle processMessage 0x"+ Integer.toHexString(message.what), Logger.WARNING) ;
                result = false ;
        }
        
        return result ;
    }
    
    // true while a cancel request for image sending may still be accepted
    private boolean canceling = true;
    
    @Override
    public boolean isHandled(Message message)
    {
        // Codes that isCommonMessage accepts (12770 to 12772) return true without reaching the
        // switch.
        boolean result = true;
        if(!isCommonMessage(message))
        {
            boolean valid = false ;
            switch (message.what)
            {
                case 4512:
                case 12291:
                case 12544:
                case 12545:
                case 12547:
                case 12564:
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
                case 12800:
                case 12801:
                case 12802:
                case 12803:
                case 12804:
                    valid = true ;
                    break ;
                case 12290:
                    // A false flag means a 12290 has already been accepted in this session, so
                    // this one is refused. For example, two 12290s in a row after enter() give
                    // true and then false.
                    if(!canceling)
                    {
                        log("Cancel image sending in canceling situation!!", Logger.ERROR) ;
                        break ;
                    }
                    // Clearing the flag at the moment of acceptance is what keeps any further
                    // 12290 out until enter() or a 12547 sets it again.
                    canceling = false;
                    valid = true ;
                    break ;
                default:
                    // Any code not listed is refused, and valid stays false.
                    log("[Warning] Message 0x"+ Integer.toHexString(message.what)+" does not be handled", Logger.WARNING) ;
            }
            
            result = valid ;
        }
        
        return result ;
    }
}
