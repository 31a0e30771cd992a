/*
 * Common base for the states: it provides logging, turns incoming messages into outgoing commands,
 * and turns results back into messages. prepareMessage builds the outgoing command. wrapMessage
 * builds the message a callback feeds back into the machine. createCallback supplies the default
 * result handler, which forwards results to stateMachine.listener.
 */
package app.bt.statemachine;

import android.os.Message;
import ability.MessageWrapper;
import ability.event.BaseMessage;
import app.remote.RemoteControl;
import app.util.sync.Logger;

public abstract class BaseState implements State {

    protected ControlStateMachine stateMachine = null;
    private final boolean active = true;

    protected void log(String text, int level) {
        Logger.log(text, level);
    }

    protected void log(String text) {
        Logger.logVerbose(text);
    }

    protected abstract boolean isCommonMessage(Message _message);

    public abstract boolean isHandled(Message _message);

    public Message prepareMessage(Message _message) {
        Message msg = null;
        // no command message is built for group 256
        if (256 == BaseMessage.maskGroup(_message.what)) {
            return msg;
        }
        MessageWrapper wrapper = new MessageWrapper(_message);

        msg = new Message();
        // The copy keeps the original fields; then what is overwritten with the request's kind and
        // obj with the default callback.
        msg.copyFrom(_message);

        BaseMessage.Payload command = wrapper.getRequest();
        // A missing request is an error: the copy's what is cleared to 0 and a RuntimeException is
        // thrown, so the caller gets no message back.
        if (command == null) {
            msg.what = 0;
            throw new RuntimeException("reqData is null please check input data! ");
        }
        msg.what = command.getKind();
        msg.obj = createCallback();

        return msg;
    }

    public Message wrapMessage(BaseMessage.Header _event) {
        MessageWrapper wrapper = new MessageWrapper(_event.getCode());
        wrapper.setResponse(_event);

        Message message = wrapper.toMessage();
        message.obj = createCallback();
        return message;
    }

    public RemoteControl.ResultCallback createCallback() {
        return new RemoteControl.ResultCallback() {
            @Override
            public void onResult(BaseMessage.Header result) {
                stateMachine.listener.onEvent(result);
            }
        };
    }

    public void enter() {
    }

    public void exit() {
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }
}
