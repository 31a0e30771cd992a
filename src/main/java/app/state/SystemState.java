/*
 * Gives each system state a reference to its SystemStateMachine and a null check to run before
 * processing. It also defines the three codes that every subclass treats as common.
 */
package app.state;

import android.os.Message;
import app.statemachine.SystemStateMachine;
import app.bt.statemachine.BaseState;

/**
 * Keeps the machine twice: typed in machine and as the inherited stateMachine.
 */
public abstract class SystemState extends BaseState
{
    protected SystemStateMachine machine = null ;
    
    protected SystemState(SystemStateMachine systemStateMachine) {
        machine = systemStateMachine ;
        stateMachine = systemStateMachine ;
    }
    
    public boolean checkReady() {
        // The constructor is the only place shown that sets machine, so it is null only when a
        // null machine was passed in. The log names the concrete subclass.
        if(machine ==null)
        {
            String errorMessage = this.getClass().getSimpleName() + " ERROR systemStateMachine is null";
            log(errorMessage);
            return false ;
        }
        else{
            return true ;
        }
    }
    
    @Override
    protected boolean isCommonMessage(Message message)
    {
        // Only 12770, 12771 and 12772 count as common; every other code gives false.
        boolean result =false ;
        switch(message.what)
        {
            case 12770:
            case 12771:
            case 12772:
                result = true ;
                break;
        }
        
        return result ;
    }
}
