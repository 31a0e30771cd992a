/*
 * Answers status queries, chosen by msg.what, through the ResultCallback in msg.obj. Printer
 * status, battery and temperature come from values cached in BtcMain. Received length, total
 * printed count, paper type and upgrade progress each send one command 0x06 request (subcommands
 * 0x03, 0x04, 0x05 and 0x10) and read fields from the reply. The method returns -1 only when the
 * callback or btcMain is missing; otherwise it returns 0, and each result object carries its own
 * status.
 */
package app.btc.transfer;

import android.os.Message;

import ability.MessageWrapper;
import ability.event.BaseMessage.CodedMessage;
import ability.event.BaseMessage.Payload;
import ability.event.Messages.FlaggedRequest3202;
import ability.event.Messages.Request3206;
import ability.event.Messages.RangeRequest3201;
import ability.event.Messages.TripleValue3204;
import ability.event.Messages.IndexedRequest3203;
import ability.event.Messages.ToggleMessage;
import ability.event.Messages.IndexedRequest3205;
import ability.event.Messages.TripleRequest;
import app.remote.EventListener;
import app.bluetooth.BtcMain;
import app.remote.RemoteControl.ResultCallback;

public class ScanMessageHandler extends BaseCommandHandler{


    public ScanMessageHandler(BtcMain btc, EventListener defaultListener) {
        super();
        this.btcMain = btc;
        this.listener = defaultListener;
    }

    public int handleScanMessage(Message msg) {
        int sendRet = -1;
        Payload payload = new MessageWrapper(msg).getRequest();
        ResultCallback RemoteAbCallbackNotify = (ResultCallback)msg.obj;
        if(RemoteAbCallbackNotify == null){
            log("WARNING!! the abCallbackNotify is null", 1);
            return sendRet;
        }
        if(btcMain == null){
            RemoteAbCallbackNotify.onResult(new CodedMessage(payload.getCode()));
            return sendRet;
        }
        switch(msg.what) {
            case 275200:
                ToggleMessage status = (ToggleMessage) payload;
                log("STATUS_GET_PRINTER_STATUS: " + status.isEnabled(), 2);
                // When the toggle is enabled, the controller is disabled before the cached status
                // is reported.
                if (status.isEnabled()) {
                    btcMain.setControllerEnabled(false);
                }

                sendRet = 0;
                RemoteAbCallbackNotify.onResult(new RangeRequest3201(sendRet, btcMain.getLastStatus(), btcMain.getLastSubStatus()));
                break;
            case 275201:
                log("STATUS_GET_BATTERY_STATUS", 3);
                int batteryLevel = btcMain.getBatteryLevel();
                boolean batteryCharge = btcMain.isCharging();
                sendRet = 0;
                RemoteAbCallbackNotify.onResult(new FlaggedRequest3202(sendRet, batteryLevel, batteryCharge));
                break;
            case 275202:
                log("STATUS_GET_TEMPERATURE_VALUE", 3);
                sendRet = 0;
                int temperature = btcMain.getTemperature();
                RemoteAbCallbackNotify.onResult(new IndexedRequest3203(sendRet,temperature));
                break;
            case 275203:
                log("STATUS_GET_PRINTER_RECEIVED_IMAGE_LEN", 3);
                RequestPacket receivedLenPacket = new RequestPacket();
                receivedLenPacket.setCommand((short)0x06);
                receivedLenPacket.setSubCommand((short)0x03);
                ResponsePacket receivedLenResponse = btcMain.sendCommand(receivedLenPacket);
                // A null response reports status -1 with both lengths set to 0.
                if(receivedLenResponse == null){
                    sendRet = -1;
                    RemoteAbCallbackNotify.onResult(new TripleValue3204(sendRet, 0, 0));
                    break;
                }
                sendRet = receivedLenResponse.getStatus();
                // Each length is read as unsigned 32 bits and cast to int, so values of 2^31 and
                // above appear negative.
                int downloadingLen = (int)receivedLenResponse.readUint32();
                int writtenLen = (int)receivedLenResponse.readUint32();
                RemoteAbCallbackNotify.onResult(new TripleValue3204(sendRet, downloadingLen, writtenLen));
                break;
            case 275204:
                log("STATUS_GET_PRINTER_TOTAL_PRINTED_NUM", 3);
                RequestPacket page = new RequestPacket();
                page.setCommand((short)0x06);
                page.setSubCommand((short)0x04);
                ResponsePacket pageResponse = btcMain.sendCommand(page);
                if(pageResponse == null){
                    // A null response reports -1 and a count of 0.
                    RemoteAbCallbackNotify.onResult(new IndexedRequest3205(-1, 0));
                    break;
                }
                sendRet = pageResponse.getStatus();
                int totalNum = (int)pageResponse.readUint32();
                RemoteAbCallbackNotify.onResult(new IndexedRequest3205(sendRet, totalNum));
                break;
            case 275205:
                log("STATUS_GET_PAPER_TYPE", 3);
                RequestPacket pReq = new RequestPacket();
                pReq.setCommand((short)0x06);
                pReq.setSubCommand((short)0x05);

                ResponsePacket pRes = btcMain.sendCommand(pReq);
                if(pRes == null){
                    sendRet = -1;
                    RemoteAbCallbackNotify.onResult(new Request3206(sendRet));
                    break;
                }

                // Request3206 carries the type itself, and the failure path passes -1 in the
                // same slot.
                short paperType = pRes.readInt8();
                log("Get paper type: " + paperType, 1);
                RemoteAbCallbackNotify.onResult(new Request3206(paperType));
                break;
            case 275216:
                log("STATUS_GET_FW_UPGRADE_PROGRESS", 3);
                RequestPacket upgradePacket = new RequestPacket();
                upgradePacket.setCommand((short)0x06);
                upgradePacket.setSubCommand((short)0x10);
                ResponsePacket upgradeResponse = btcMain.sendCommand(upgradePacket);
                if(upgradeResponse == null){
                    sendRet = -1;
                    RemoteAbCallbackNotify.onResult(new TripleRequest(sendRet, -1, 0));
                    break;
                }
                sendRet = upgradeResponse.getStatus();
                // Progress is read as a signed byte, so raw values 0x80 and above appear negative;
                // the failure path uses -1 for progress.
                int progress = upgradeResponse.readInt8();
                int ps = upgradeResponse.readUint8();
                RemoteAbCallbackNotify.onResult(new TripleRequest(sendRet, progress, ps));
                break;
            default:
                log("WARNING BTC Status cmd 0x"+Integer.toHexString(msg.what)+" not be handled", 1);
                // Unhandled codes answer the callback with the payload's code.
                RemoteAbCallbackNotify.onResult(new CodedMessage(payload.getCode()));
        }
        return 0;
    }
}
