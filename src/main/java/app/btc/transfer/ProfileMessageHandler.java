/*
 * Handles the info-exchange message (276224). It builds a command 0x05 request from a RecordBlock
 * and sends it through BtcMain. From the reply it reads a version string, MCU and main-board
 * versions, product name, GUID, a palette byte and an 8-byte address. If the MCU version compares
 * at or above "00.42.00", it first waits for the device through checkPrinterReady, then enables
 * the controller and reports a RecordMessage through the ResultCallback in msg.obj. parseVersion
 * turns the record's dotted name into the three version bytes of the request.
 */
package app.btc.transfer;

import android.os.Message;

import ability.MessageWrapper;
import ability.event.BaseMessage.CodedMessage;
import ability.event.BaseMessage.Payload;
import ability.event.Messages.RecordBlock;
import ability.event.Messages.RecordMessage;
import app.remote.EventListener;
import app.bluetooth.BtcMain;
import app.remote.RemoteControl.ResultCallback;

public class ProfileMessageHandler extends BaseCommandHandler {

    public ProfileMessageHandler(BtcMain btc, EventListener defaultListener) {
        super();
        this.btcMain = btc;
        this.listener = defaultListener;
    }


    /**
     * Returns -1 only when there is no callback or no btcMain. Otherwise it returns 0, even if the
     * exchange failed, and a failure is reported as status -1 inside the RecordMessage.
     */
    public int handleProfileMessage(Message msg) {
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
            case 276224:
                log("[CP] RemoteBtcMsgDef.EXCHANGE_ALL_INFORMATION", 2);
                RecordBlock record = (RecordBlock)payload;
                int resValue;

                // Request body: a zero byte, the id's 32-bit hash, three version bytes from the name, the
                // owner string, a length of 8, and then an 8-byte block. The record payload must
                // hold at least 6 bytes, or the arraycopy throws.
                RequestPacket packet = new RequestPacket();
                packet.setCommand((short)0x05);
                packet.setSubCommand((short)0x00);
                packet.addUint8((short)0x00);
                // String.hashCode gives a signed int; masking with 0xFFFFFFFFL sends it as
                // unsigned, so -1 becomes 4294967295.
                packet.addUint32(String.valueOf(record.getId()).hashCode() & 0xFFFFFFFFL);
                packet.addBytes(parseVersion(record.getName()));
                packet.addString(record.getOwner());
                packet.addUint8((short)8);
                byte[] member = new byte[8];
                member[0] = 0x7d;
                member[1] = 0x02;
                System.arraycopy(record.getPayload(),0,member,2,6);
                packet.addBytes(member);

                ResponsePacket responsePacket = btcMain.sendCommand(packet);
                if(responsePacket == null){
                    // On a null response the callback still gets a RecordMessage, with status -1,
                    // empty strings and a one-byte array.
                    RemoteAbCallbackNotify.onResult(new RecordMessage(-1, "", "", "", "", "", "", new byte[1]));
                    break;
                }
                resValue = responsePacket.getStatus();

                String ver = responsePacket.readString();
                // Each version is three bytes written as two hex digits, with a dot only after the
                // first, so bytes 0, 0x42, 0 give "00.4200".
                String mcuVersion = String.format("%02x.", responsePacket.readUint8())
                        + String.format("%02x", responsePacket.readUint8())
                        + String.format("%02x", responsePacket.readUint8());
                String mainBoardVersion = String.format("%02x.", responsePacket.readUint8())
                        + String.format("%02x", responsePacket.readUint8())
                        + String.format("%02x", responsePacket.readUint8());
                String productName = responsePacket.readString();
                String guid = responsePacket.readString();
                log("Product version: " + ver + ", main board version: " + mainBoardVersion + ", MCU version: " + mcuVersion, 3);
                log("Product name: " + productName + ", GUID: " + guid, 3);

                final String palette = String.format("%02x", responsePacket.readUint8());
                byte[] macAddr = responsePacket.readBytes(8);
                btcMain.setMcuVersion(mcuVersion);

                // Compared by characters: "00.4100" is lower because '1' < '2', while "00.4200"
                // passes because '0' sorts after '.'.
                if (mcuVersion.compareTo("00.42.00") >= 0) {
                    log("[CP] Check printer is ready or not before exchange all info", 1);
                    checkPrinterReady();
                }

                btcMain.setControllerEnabled(true);
                RemoteAbCallbackNotify.onResult(new RecordMessage(resValue, ver, mainBoardVersion, mcuVersion, productName, guid, palette, macAddr));
                break;
            default:
                log("WARNING BTC ExchangeInfo cmd 0x" + Integer.toHexString(msg.what) + " not be handled", 1);
                RemoteAbCallbackNotify.onResult(new CodedMessage(payload.getCode()));
        }
        return 0;
    }

    /**
     * Parses "a.b.c" into three bytes, so "1.2.3" gives {1,2,3}. Null, or a string with no dot
     * after its first character, gives three zero bytes. A single dot or non-digit parts throw,
     * and the byte cast keeps only the low 8 bits (300 becomes 44).
     */
    private byte[] parseVersion(String version) {
        byte[] verByte = new byte[3];
        if (version == null) {
            return verByte;
        }

        int firstPosition = version.indexOf(".");
        if (firstPosition <= 0) {
            return verByte;
        }

        int firstDigit = Integer.parseInt(version.substring(0, firstPosition));
        String tmpStr = version.substring(firstPosition + 1);
        int secondPosition = tmpStr.indexOf(".");
        int secondDigit = Integer.parseInt(tmpStr.substring(0, secondPosition));
        int thirdDigit = Integer.parseInt(tmpStr.substring(secondPosition + 1, tmpStr.length()));
        log("parse result - mainVer: " + firstDigit +", subVer: " + secondDigit + ", reVer: " + thirdDigit, 2);

        verByte[0] = (byte) firstDigit;
        verByte[1] = (byte) secondDigit;
        verByte[2] = (byte) thirdDigit;
        return verByte;
    }

    /**
     * Sends 0x06/0xf0 and repeats it every 100 ms until the first byte read is 0. It gives up
     * after 50 repeats (about 5 seconds) or on a null response. The outcome is only logged, so the
     * exchange continues either way.
     */
    private void checkPrinterReady() {

        short errCode;

        RequestPacket packet = new RequestPacket();
        packet.setCommand((short)0x06);
        packet.setSubCommand((short)0xf0);

        ResponsePacket responsePacket = btcMain.sendCommand(packet);
        if (responsePacket == null) {
            log("WARNING: Check printer is ready or not failed!!",0);
            return;
        }
        errCode = responsePacket.readUint8();

        int times = 1;
        while (errCode != 0) {
            if (times > 50) {
                log("Wait printer ready timeout", 0);
                return;
            }
            log("Printer not ready, status: " + errCode, 3);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag that Thread.sleep cleared, so the caller's thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
                return;
            }

            responsePacket = btcMain.sendCommand(packet);
            if (responsePacket == null) {
                log("WARNING: Check printer is ready or not failed!!",0);
                return;
            }
            errCode = responsePacket.readUint8();
            times ++;
        }

        log("Check printer ready!", 1);
    }
}
