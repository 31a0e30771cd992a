/*
 * Dispatches data-transfer messages by msg.what into four flows, each built on BtcMain.sendCommand
 * with command 7. Image and audio files are pulled chunk by chunk into a file through
 * writeImageStream (subcommands 0x30 and 0x31). Frames are pulled through receiveFrameChunk (0x33)
 * into a 32 KiB staging buffer and handed to a frame listener, and a URL is read in one request
 * (0x32). The file and URL results go to the default listener as events, while the ResultCallback
 * in msg.obj is used only when btcMain is null or the code is unhandled. transferIndex and
 * outputFile are instance fields that each message sets before writeImageStream reads them.
 */
package app.btc.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import ability.MessageWrapper;
import ability.event.BaseMessage.CodedMessage;
import ability.event.BaseMessage.Payload;
import ability.event.Messages.NamedValue3132;
import ability.event.Messages.DataBlock;
import ability.event.Messages.NamedValue3131;
import ability.event.Messages.Listener;
import ability.event.Messages.ListenerHolder;
import ability.event.Messages.TaggedPayload;
import ability.event.Messages.TaggedReply;
import ability.event.Messages.NamedValue3133;
import app.remote.EventListener;
import app.bluetooth.BtcMain;
import app.remote.RemoteControl.ResultCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataTransferHandler extends BaseCommandHandler{
    /**
     * File being written by the current image or audio transfer; writeImageStream uses it for the
     * media-scan broadcast after closing the stream.
     */
    private File outputFile = null;
    private FileOutputStream outputStream = null;
    private Context context = null;
    /**
     * Index sent in every chunk request of writeImageStream, taken from the payload value before
     * each image or audio transfer.
     */
    private int transferIndex = 0;
    /**
     * Receives each assembled frame block in the frame-receive case; replaced on every such
     * message.
     */
    private Listener frameReceiver = null;

    public DataTransferHandler(BtcMain btc, EventListener defaultListener,Context context) {
        super();
        this.btcMain = btc;
        this.listener = defaultListener;
        this.context = context;
    }



    /**
     * Closes os and only logs an IOException, so every failure path in writeImageStream can still
     * return -1 after releasing the file.
     */
    private void closeStream(FileOutputStream os){
        try{
            os.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Requests chunks for transferIndex and appends each to os until the status byte is 1.
     * Response layout: byte 7 is the status, bytes 8-9 the index, bytes 10-11 the chunk length,
     * and data starts at 12. Returns -1 if a request fails, a length overruns the packet, or a
     * write or close fails.
     */
    private int writeImageStream(FileOutputStream os,short subcmd){
        int result = -1;
        int transStatus;
        do{
            RequestPacket packet = new RequestPacket();
            packet.setCommand((short)7);
            packet.setSubCommand(subcmd);
            // The index stays the same on every iteration; only the status byte of the response
            // ends the loop.
            packet.addUint16(transferIndex);
            ResponsePacket responsePacket = btcMain.sendCommand(packet);
            if(responsePacket!=null &&responsePacket.getStatus()==0){
                transStatus = new Integer (ResponsePacket.toUnsigned(responsePacket.data[7]));
                int iEndOfSampleStream = ResponsePacket.bytesToUint16(responsePacket.data,8);
                int iRemainded = ResponsePacket.bytesToUint16(responsePacket.data,10);
                log("transType:"+transStatus+"picIndex:"+iEndOfSampleStream+"transSize:"+iRemainded,0);
                // Rejects a declared length that runs past the packet: a 40-byte packet holds at
                // most 28 data bytes after offset 12, so a length of 30 aborts with -1.
                if(iRemainded > responsePacket.data.length - 12){
                    closeStream(os);
                    return result;
                }
                //write data here
                try{
                    // A failed write ends the transfer with -1.
                    os.write(responsePacket.data,12,iRemainded);
                }catch (IOException e){
                    e.printStackTrace();
                    closeStream(os);
                    return result;
                }
            }else{
                closeStream(os);
                return result;
            }
        }while (transStatus!=1);
        // Flush and close before the broadcast, so the scan request refers to a file that is fully
        // written.
        try{
            os.flush();
            os.close();
            // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the new file so other
            // apps can see it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(outputFile)));
            result = 0;
        }catch (IOException e){
            e.printStackTrace();
            closeStream(os);
            result = -1;
        }
        return result;
    }

    /**
     * Assembles one frame by requesting 0x33 slices until status byte 7 equals 1, and appends each
     * slice at the running offset in staged. Byte 8 holds the frame type, which is only logged,
     * bytes 9-10 the slice length, and the data starts at byte 11. Returns -1 on a failed request
     * or an overrunning slice; on success it returns 0 and sets current.length to the total size.
     */
    private int receiveFrameChunk(byte[] staged, DataBlock current){
        int result = 0;
        // current.end is stamped before the first request and current.start after the last one,
        // both in wall-clock milliseconds.
        current.end = System.currentTimeMillis();
        int totalRemainder = 0;
        int transStatus = 0;
        do{
            RequestPacket packet = new RequestPacket();
            packet.setCommand((short)7);
            packet.setSubCommand((short)0x33);
            ResponsePacket responsePacket = btcMain.sendCommand(packet);
            if (responsePacket != null && responsePacket.getStatus()==0){
                transStatus = new Integer(ResponsePacket.toUnsigned(responsePacket.data[7]));
                int frameType = new Integer(ResponsePacket.toUnsigned(responsePacket.data[8]));
                int sliceLen = ResponsePacket.bytesToUint16(responsePacket.data,9);
                log("transType:"+transStatus+"frameType:"+frameType+"transSize:"+sliceLen,0);
                // Both bounds matter: with a 32768-byte staged buffer already holding 32000 bytes,
                // a slice of 800 fails the second test (800 > 768) and the frame is dropped.
                if (sliceLen > responsePacket.data.length - 11 || sliceLen > staged.length - totalRemainder){
                    return -1;
                }
                System.arraycopy(responsePacket.data,11,staged,totalRemainder,sliceLen);
                totalRemainder += sliceLen;
            }else{
                return -1;
            }
        }while (transStatus!=1);
        current.length = totalRemainder;
        current.start = System.currentTimeMillis();
        return result;
    }


    /**
     * Routes msg by its what code. It returns -1 when msg.obj holds no callback or btcMain is
     * null. The image, audio and URL cases return their transfer results, and the frame loop and
     * unhandled codes return 0.
     */
    public int handleDataTransfer(Message msg){
        int sendRet = 0;
        String filePath = "";
        Payload payload = new MessageWrapper(msg).getRequest();
        // msg.obj must hold the ResultCallback; without one the method returns -1 before touching
        // the device or the listener.
        ResultCallback RemoteAbCallbackNotify = (ResultCallback)msg.obj;
        if(RemoteAbCallbackNotify == null){
            log("WARNING!! the abCallbackNotify is null", 1);
            return -1;
        }
        if(btcMain == null){
            // With no BtcMain, the callback gets a CodedMessage with the payload's code and
            // nothing is sent.
            RemoteAbCallbackNotify.onResult(new CodedMessage(payload.getCode()));
            return -1;
        }
        switch(msg.what) {
            case 275968:
                log("[CP] RemoteBtcMsgDef.DATA_TRANSFER_IMAGE_RECEIVE", 2);
                TaggedReply receiving = (TaggedReply)payload;
                filePath = receiving.getTag();
                transferIndex = receiving.getValue();
                outputFile = new File(filePath);
                log("filePath:"+filePath, 1);
                // A failed createNewFile is only logged; the FileOutputStream below also creates
                // the file, and if it cannot be opened the result is -1.
                if(!outputFile.exists()) {
                    try {
                        outputFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    outputStream = new FileOutputStream(outputFile);
                    sendRet = writeImageStream(outputStream,(short)0x30);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sendRet = -1;
                }
                // The listener gets the result, the path and the index whether the transfer
                // succeeded or not.
                NamedValue3131 ad = new NamedValue3131(sendRet,filePath,transferIndex);
                listener.onEvent(ad);
                return sendRet;
            case 275969:
                log("[CP] RemoteBtcMsgDef.DATA_TRANSFER_FRAME_RECEIVE", 2);
                ListenerHolder sideChannel = (ListenerHolder)payload;
                frameReceiver = sideChannel.getListener();
                // Staging buffer of 0x8000 (32768) bytes, reused for every frame; a larger frame
                // makes receiveFrameChunk return -1, which ends the loop.
                byte[] ring = new byte[0x8000];
                DataBlock block;
                // Deliver frames until a chunk request fails
                while (receiveFrameChunk(ring,block=new DataBlock()) == 0){
                    // Each block gets its own copy of exactly length bytes, because the next frame
                    // overwrites ring.
                    block.data = new byte[block.length];
                    System.arraycopy(ring,0,block.data,0,block.length);
                    frameReceiver.onPacket(block);
                }
                break;
            case 275970:
                log("[CP] RemoteBtcMsgDef.DATA_TRANSFER_AUDIO_RECEIVE",2);
                TaggedPayload audio = (TaggedPayload)payload;
                filePath = audio.getTag();
                transferIndex = audio.getValue();
                log("filePath:"+filePath,1);
                outputFile = new File(filePath);
                if(!outputFile.exists()) {
                    try {
                        outputFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    outputStream = new FileOutputStream(outputFile);
                    // Audio takes the same path as images, using subcommand 0x31 and a
                    // NamedValue3132 event.
                    sendRet = writeImageStream(outputStream,(short)0x31);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sendRet = -1;
                }
                NamedValue3132 par = new NamedValue3132(sendRet,filePath,transferIndex);
                listener.onEvent(par);
                return sendRet;
            case 275971:
                log("[CP] RemoteBtcMsgDef.DATA_TRANSFER_URL_RECEIVE",2);
                String tagUrl = "";
                int urlIndex = 0;
                RequestPacket packet = new RequestPacket();
                packet.setCommand((short)7);
                packet.setSubCommand((short)0x32);
                ResponsePacket responsePacket = btcMain.sendCommand(packet);
                // Only a null response or an oversized length sets -1; a nonzero status leaves
                // sendRet at 0 with an empty URL and index 0.
                if(responsePacket!=null){
                    if(responsePacket.getStatus()==0){
                        // Reply layout: bytes 7-8 hold the index, bytes 9-10 the string length,
                        // and the string starts at byte 11.
                        urlIndex= ResponsePacket.bytesToUint16(responsePacket.data,7);
                        int iRemainS = ResponsePacket.bytesToUint16(responsePacket.data,9);
                        if(iRemainS <= responsePacket.data.length - 11){
                            byte[] urlByte = new byte[iRemainS];
                            System.arraycopy(responsePacket.data,11,urlByte,0,iRemainS);
                            tagUrl = PacketReader.bytesToString(urlByte);
                            log("url:"+tagUrl,1);
                        }else{
                            sendRet = -1;
                        }
                    }
                }else{
                    sendRet = -1;
                }
                // The listener receives the URL event even on failure, with whatever tag and index
                // were read.
                NamedValue3133 tag = new NamedValue3133(sendRet,tagUrl,urlIndex);
                listener.onEvent(tag);
                return sendRet;
            default:
                log("WARNING BTC command cmd 0x"+Integer.toHexString(msg.what)+" not be handled", 1);
                // Unhandled codes answer the callback with the payload's code and fall through to
                // return 0.
                RemoteAbCallbackNotify.onResult(new CodedMessage(payload.getCode()));
        }
        return sendRet;
    }
}
