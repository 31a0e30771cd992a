/*
 * Turns power-off message codes into notifications sent through an EventCallback, using a single
 * lazily created instance. handleMessage maps each code to a status and calls interceptPowerOff.
 * That method compares the status with the last one stored, sends the request that matches it and
 * then stores it, so a repeated status sends nothing. resetPowerOffReason restores the starting
 * value of -1.
 */
package printer.state.poweroff;

import ability.EventCallback;
import ability.event.BaseMessage;
import ability.event.Messages;
import app.util.sync.Logger;

public class PowerOffState extends PowerOffBase
{
    private static PowerOffState instance = null ;
    private PowerOffState() 
    {
    }
    
    // lazy mode
    public static PowerOffState getInstance()
    {
        if(instance ==null)
        {
            instance = new PowerOffState() ;
        }
        
        return instance ;
    }
    
    /**
     * Starts at -1, the same value 12772 maps to, so a 12772 received before any other reason
     * sends no SimpleRequest31E4.
     */
    private int powerOffReason = -1 ;
    
    public void resetPowerOffReason()
    {
        powerOffReason =-1 ;
    }
    
    void setPowerOffReason(int status)
    {
        powerOffReason = status ;
    }
    
    
    void interceptPowerOff(int status, EventCallback callback)
    {
        // For example, a 12673 followed by another 12673 sends StatusRequest3181 once; the second
        // call only logs.
        if(powerOffReason == status)
        {
            log("All setting intercept ,it no need to update power off reason "+ powerOffReason, Logger.INFO) ;
        }
        else
        {
            switch (status)
            {
                case 1:
                    log("intercept and notify overheat power off as " + status, Logger.INFO);
                    Messages.StatusRequest3181 overheatRequest = new Messages.StatusRequest3181();
                    
                    callback.onEvent(overheatRequest);
                    break;
                case 0:
                    log("intercept and notify low battery power off as " + status, Logger.INFO);
                    Messages.StatusRequest3182 lowBatteryRequest = new Messages.StatusRequest3182();
                    callback.onEvent(lowBatteryRequest);
                    break;
                case -1:
                    log("intercept  stop power off " + status + " res power off cancel", Logger.INFO);
                    
                    Messages.SimpleRequest31E4 cancelRequest = new Messages.SimpleRequest31E4();
                    callback.onEvent(cancelRequest);
                    break;
                default:
                    // An unknown status sends nothing but is still stored below, so repeating it
                    // is then treated as a duplicate.
                    log("WARNING!! a new status?! for power off ?" + status + " please check it", Logger.WARNING);
            }
            // remember the reason to avoid notifying the same one again
            setPowerOffReason(status);
        }
    }
    
    public boolean handleMessage(BaseMessage.Header headerObj,EventCallback callback)
    {
        boolean finish = true ;
        switch (headerObj.getCode())
        {
            case 12673:
                interceptPowerOff(1,callback);
                break;
            case 12674:
                interceptPowerOff(0,callback);
                break;
            case 12771:
                // For 12771 the status comes from the PairRequest's first value, not from a fixed
                // number. Both 12771 and 12772 return false, while 12673 and 12674 return true.
                interceptPowerOff(((Messages.PairRequest)headerObj).getFirst(),callback);
                finish =false ;
                break;
            case 12772:
                interceptPowerOff(-1,callback);
                finish = false ;
                break;
            default:
                finish = false ;
        }
        return finish ;
    }
}
