/*
 * Payloads and headers are stored as a one-element list nested inside another list under "reqData"
 * or "resData", and the extract methods undo that nesting. The bundle is attached to the Message
 * only by toMessage, which the getters call themselves.
 */
package ability;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import ability.event.BaseMessage;

import java.util.ArrayList;

/**
 * Wraps a Message and keeps request and response objects in its data bundle.
 *
 */
public class MessageWrapper {

    private Message message = null;
    private Bundle data = null;
    private int messageCode = -1;

    public MessageWrapper(int argCode) {
        messageCode = argCode;
        message = new Message();
        message.what = argCode;
        data = new Bundle();
    }

    /**
     * Reuses the given Message and the bundle from its getData, so later puts write into that
     * original message's data.
     */
    public MessageWrapper(Message orgMessage) {

        messageCode = orgMessage.what;
        message = orgMessage;
        message.what = orgMessage.what;
        message.obj = orgMessage.obj;
        data = orgMessage.getData();
    }

    /**
     * Attaches the bundle on every call and always returns the same Message object, not a copy.
     */
    public Message toMessage() {

        message.setData(data);
        return message;
    }

    public void putString(String key, String value) {
        data.putString(key, value);
    }

    public String getString(String key) {
        return data.getString(key);
    }

    /**
     * Replaces any earlier request, since the key "reqData" is overwritten with a fresh outer list
     * holding one inner list with one payload.
     */
    public void setRequest(BaseMessage.Payload requestArg) {
        ArrayList parcelContainer = new ArrayList<>();
        ArrayList<BaseMessage.Payload> singleData = new ArrayList<>();
        singleData.add(requestArg);
        parcelContainer.add(singleData);
        data.putParcelableArrayList("reqData", parcelContainer);
    }

    public BaseMessage.Payload getRequest() {

        return MessageWrapper.extractRequest(toMessage());
    }

    /**
     * Reads the first payload of the first inner list. When the key is absent it logs a warning
     * and returns null instead of throwing.
     */
    public static BaseMessage.Payload extractRequest(Message requestMsg) {

        BaseMessage.Payload request;
        ArrayList parcelContainer = requestMsg.getData().getParcelableArrayList("reqData");
        if (parcelContainer != null && parcelContainer.get(0) != null) {
            request = (BaseMessage.Payload) ((ArrayList) parcelContainer.get(0)).get(0);
        } else {

            request = null;
            Log.w("[MessageEx]", "Warning!!! can't get reqData");
        }

        return request;
    }

    public void setResponse(BaseMessage.Header headerArg) {
        ArrayList parcelContainer = new ArrayList<>();
        ArrayList<BaseMessage.Header> singleData = new ArrayList<>();
        singleData.add(headerArg);
        parcelContainer.add(singleData);
        data.putParcelableArrayList("resData", parcelContainer);
    }

    public BaseMessage.Header getResponse() {

        return MessageWrapper.extractResponse(toMessage());
    }

    /**
     * Mirrors extractRequest for the "resData" key and Header objects, with the same
     * null-and-warning result when nothing is stored.
     */
    public static BaseMessage.Header extractResponse(Message replyMsg) {

        BaseMessage.Header response;
        ArrayList parcelContainer = replyMsg.getData().getParcelableArrayList("resData");
        if (parcelContainer != null && parcelContainer.get(0) != null) {
            response = (BaseMessage.Header) ((ArrayList) parcelContainer.get(0)).get(0);
        } else {

            response = null;
            Log.w("[MessageEx]", "Warning!!! can't get resData");
        }

        return response;
    }
}
