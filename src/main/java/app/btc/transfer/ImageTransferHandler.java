/*
 * Drives a Bluetooth peer through chunked image and firmware uploads, printing, live view, audio,
 * unbinding and link-throughput tests by turning Android Message codes into request packets sent
 * through btcMain. handleCommand is the single entry point: it switches on msg.what, replies
 * through the ResultCallback carried in msg.obj, and reports progress and outcomes to the listener
 * as events. The image and firmware paths share one set of fields (payload bytes, total size,
 * offset, integrity header, cancel flag), so starting either one resets what the other was using.
 * A transfer is a start call that stores the payload, then repeated send calls that each push one
 * chunk and advance the offset until the last-packet flag is reported, then an integrity-check
 * call. Cancel calls set a flag that the next send call honours.
 */
package app.btc.transfer;

import android.os.Message;

import ability.MessageWrapper;
import ability.event.Messages.Request3103;
import ability.event.Messages.Request3002;
import ability.event.Messages.Request3102;
import ability.event.Messages.Request3001;
import ability.event.Messages.ConnectAck;
import ability.event.Messages.Request3111;
import ability.event.Messages.Request3011;
import ability.event.Messages.RangeRequest;
import ability.event.Messages.SizedBlock3010;
import ability.event.Messages.Request3010;
import ability.event.Messages.Request3112;
import ability.event.Messages.Request3012;
import ability.event.Messages.HelloAck;
import ability.event.Messages.Request3114;
import ability.event.Messages.RangeRequest3100;
import ability.event.Messages.SizedBlock3000;
import ability.event.Messages.Request3000;
import ability.event.Messages.PingRequest;
import ability.event.Messages.PongRequest;
import ability.event.Messages.IndexedMessage3003;
import ability.event.Messages.IndexedRequest3003;
import ability.event.Messages.IndexedMessage30F2;
import ability.event.Messages.TimedRequest30F2;
import ability.event.Messages.ResetRequest;
import ability.event.Messages.IndexedMessage30F0;
import ability.event.Messages.ThroughputRequest;
import ability.event.Messages.Request3021;
import ability.event.Messages.IndexedMessage3020;
import ability.event.Messages.IndexedRequest3020;
import ability.event.Messages.IndexedMessage30F1;
import ability.event.Messages.TimedRequest30F1;
import ability.event.BaseMessage.FlaggedMessage;
import ability.event.BaseMessage.CodedMessage;
import ability.event.BaseMessage.Payload;
import app.remote.EventListener;
import app.remote.log.AppLogger;
import app.bluetooth.BtcMain;
import bluetooth.lite.entry.ThroughputConfig;
import app.remote.RemoteControl.ResultCallback;

import java.util.Arrays;

/**
 * Keeps transfer state in instance fields between handleCommand calls, so one transfer spans
 * several messages rather than one method call.
 */
public class ImageTransferHandler extends BaseCommandHandler {

    // Transfer parameters
    private byte[] imageData = null;
    /**
     * Byte length of the image or firmware payload; zero or less makes the send calls reset state
     * instead of sending.
     */
    private int totalSize = 0;
    /**
     * Index of the next payload byte to send; a resumed image start sets it to the device-supplied
     * offset, and each chunk adds its length.
     */
    private int resumeOffset = 0;
    /**
     * Set by either cancel command; the next send call sees it, resets state and returns without
     * sending or calling back.
     */
    private boolean cancelled = false;
    /**
     * Sent as the first byte of the integrity-check packet; image start takes it from getFlags,
     * firmware start from getOffset.
     */
    private int checkType = 0;
    /**
     * Header bytes copied at start and sent with the integrity check; null after a reset, so a
     * check before any start throws NullPointerException.
     */
    private byte[] integrityData = null;
    /**
     * Chunks sent since the last reset; on newer firmware every sendInterval-th non-last chunk
     * triggers getInputSize.
     */
    private int packetCount = 0;
    /**
     * Two-byte image slot sent with the start packet, each image chunk, the image integrity check
     * and print; resets leave it unchanged.
     */
    private int imageIndex = 0;
    private int imageFlags = 0;
    /**
     * True from a print request until the print-done event or an error status; while true the
     * image cancel command is refused.
     */
    private boolean printing = false;
    /**
     * Time base for the cost logged after the last chunk; image sends set it at offset 0, firmware
     * sends after the first chunk, and resets leave it alone.
     */
    private long transferStartTime = 0;
    /**
     * Used as the divisor for packetCount, so it must be non-zero or the modulo in the send paths
     * throws ArithmeticException.
     */
    private int sendInterval = 1;

    /**
     * Payload bytes per image chunk; the last chunk carries whatever remains, so a 2000-byte image
     * goes as 979, 979 and 42.
     */
    private static final int CHUNK_SIZE = 979;
    /**
     * Two bytes more than CHUNK_SIZE, matching the two-byte image index that firmware chunk
     * packets omit; 3000 bytes go as 981, 981, 981 and 57.
     */
    private static final int FW_CHUNK_SIZE = 981;

    /**
     * Stores the link and event sink in the fields inherited from BaseCommandHandler; no transfer
     * state is set until a start command arrives.
     */
    public ImageTransferHandler(BtcMain btcMain, EventListener eventCallback) {
        this.btcMain = btcMain;
        this.listener = eventCallback;
    }

    /**
     * Takes effect on the next chunk; with 1 every non-last chunk on newer firmware is followed by
     * getInputSize, with 4 only the 4th, 8th and so on.
     */
    public void setSendInterval(int interval) {
        sendInterval = interval;
    }

    /**
     * Asks the device to start (or resume) the image transfer at the given offset,
     * retrying while the device reports busy.
     */
    private int startImageTransfer(long imageOffset) {
        // Busy replies wait 250 ms each, so the loop gives the device about 25 seconds before
        // giving up with -1.
        final int MAX_RETRY_COUNT = 100;

        // Start packet: command 7/0, four-byte total size, two-byte image index, a two-byte zero,
        // then the four-byte offset; the same packet is reused on every retry.
        RequestPacket req = new RequestPacket();
        req.setCommand((short) 7);
        req.setSubCommand((short) 0);
        req.addUint32(Long.valueOf(totalSize));
        req.addUint16(imageIndex);
        req.addUint16(0);
        req.addUint32(Long.valueOf(imageOffset));

        log("COMMAND_START_IMAGE_TRANSFER Start!!!", 1);

        for (int retry = 0; retry < MAX_RETRY_COUNT; retry++) {
            ResponsePacket res = btcMain.sendCommand(req);
            // A missing reply or a non-zero status ends the attempt at once with -1; only send
            // status 1 leads to another try.
            if (res == null) {
                log("ERROR!! the liteResInfo is null ", 0);
                return -1;
            }

            if (res.getStatus() != 0) {
                log("ERROR!! get response result as  " + res.getStatus()
                        + " return general failed", 0);
                return -1;
            }

            short sendStatus = res.getSendStatus();
            // Ready: the 3100-type event with (0, 0) tells the listener the transfer has started
            // before 0 is returned.
            if (sendStatus == 0) {
                log("Retry start image transfer OK!!  IMAGE_SENDING_STATUS_READY_TO_START", 2);
                RangeRequest3100 event = new RangeRequest3100(0, 0);
                listener.onEvent(event);
                return 0;
            } else if (sendStatus == 10) {
                log("Query start image transfer get direct share busy response!!", 0);
                return sendStatus;
            } else if (sendStatus == 1) {
                int waitTime = 250;
                try {
                    log("WARNING!! remote device is busy, wait " + waitTime + " ms", 1);
                    Thread.sleep(waitTime);
                } catch (InterruptedException e2) {
                    log("WARNING!! retry start send image but interruptedException", 1);
                    e2.printStackTrace();
                }
            } else {
                log("Command start image transfer failed!!: resResult:"
                        + res.getStatus()
                        + " sendStatus " + sendStatus, 0);
                btcMain.handleErrorCode(sendStatus, true);
                return sendStatus;
            }
        }

        log("ERROR!! retry more than " + MAX_RETRY_COUNT + "times", 1);
        return -1;
    }

    /**
     * Clear image buffer on device
     */
    private void clearImageBuffer() {
        // Sends command 4/1, the same packet the clear and cancel commands send; only a missing
        // reply is logged as an error, the status is not read.
        RequestPacket req = new RequestPacket();
        req.setCommand((short) 4);
        req.setSubCommand((short) 1);
        ResponsePacket res = btcMain.sendCommand(req);
        if (res == null) {
            log("ERROR!!: clear image buffer failed", 0);
        }
        log("Clear image buffer done", 2);
    }

    /**
     * Returns 0 unless a branch sets ret; several branches report their outcome only through the
     * callback or listener, so the return value alone does not show success.
     */
    public int handleCommand(Message msg) {
        int ret = 0;
        // The payload is unwrapped before the callback check, so both the no-link check and the
        // default branch can echo its code.
        Payload payload = new MessageWrapper(msg).getRequest();
        ResultCallback callback = (ResultCallback) msg.obj;

        // Without a callback nothing is sent and no event is raised; the caller only sees -1.
        if (callback == null) {
            log("WARNING!! the abCallbackNotify is null", 1);
            return -1;
        }

        // With no link every command, whatever its code, gets a coded reply built from the payload
        // plus a -1 return.
        if (btcMain == null) {
            callback.onResult(new CodedMessage(payload.getCode()));
            return -1;
        }

        switch (msg.what) {
            // Image start: resets all image state, copies the payload and integrity header, then
            // asks the device to begin at offset 0 or at a resume offset.
            case 274688: {
                log("[CP] RemoteBtcMsgDef.COMMAND_START_IMAGE_TRANSFER", 2);
                // Resetting first drops a cancel flag or offset left by an earlier transfer.
                resetImageState();

                SizedBlock3000 sizedBlockReq = (SizedBlock3000) payload;
                totalSize = sizedBlockReq.getTotalSize();
                imageIndex = sizedBlockReq.getOffset();
                checkType = sizedBlockReq.getFlags();
                imageFlags = sizedBlockReq.getCount();

                // Rejected before any copy, so a non-positive size never allocates and the
                // callback gets -1.
                if (totalSize <= 0) {
                    log("ERROR!! Invalid image total size: " + totalSize, 0);
                    resetImageState();
                    callback.onResult(new Request3000(-1));
                    break;
                }

                // The body must hold at least totalSize bytes and the header at least
                // getHeaderLength bytes, or System.arraycopy throws.
                imageData = new byte[totalSize];
                System.arraycopy(sizedBlockReq.getBody(), 0, imageData, 0, totalSize);
                integrityData = new byte[sizedBlockReq.getHeaderLength()];
                System.arraycopy(sizedBlockReq.getHeader(), 0,
                        integrityData, 0, sizedBlockReq.getHeaderLength());

                // A resume keeps the device buffer and starts at the offset from getStatus; a
                // fresh start clears the buffer with command 4/1 first.
                if (sizedBlockReq.isComplete()) {
                    resumeOffset = sizedBlockReq.getStatus();
                    log("Resume image transfer - index: " + imageIndex
                            + ", total size: " + totalSize
                            + ", resume offset: " + resumeOffset, 1);
                } else {
                    resumeOffset = 0;
                    log("Start image transfer - index: " + imageIndex
                            + ", total size: " + totalSize
                            + ", Integrity: " + AppLogger.toHexString(
                            integrityData, 0, sizedBlockReq.getHeaderLength()), 1);
                    clearImageBuffer();
                }

                // On success startImageTransfer has already raised the (0, 0) start event.
                ret = startImageTransfer(resumeOffset);
                if (ret == 0) {
                    // A one-byte image is reported as -1 even when the device accepted the start.
                    if (totalSize == 1) {
                        ret = -1;
                    }
                    callback.onResult(new Request3000(ret));
                } else {
                    Request3114 event = new Request3114(ret);
                    listener.onEvent(event);
                }
                break;
            }
            // Image chunk: each message sends one chunk from resumeOffset and advances it; the
            // caller repeats this message until the callback's flag marks the last packet.
            case 274689: {
                log("[CP] RemoteBtcMsgDef.COMMAND_SEND_IMAGE_DATA", 2);
                ResponsePacket res;

                // After a cancel, or with no start, state is reset and no packet, event or
                // callback follows; the return value stays 0.
                if (cancelled) {
                    log("Canceled send image data", 1);
                    resetImageState();
                } else if (totalSize <= 0) {
                    log("Image total size is 0! send image data failed", 0);
                    resetImageState();
                } else {
                    int chunkDataSize = CHUNK_SIZE;
                    boolean isLastPacket;

                    // Offset 0 means the first chunk of a fresh transfer: timing starts and the
                    // controller is stopped until the integrity check or a cancel restarts it. A
                    // resumed transfer skips both.
                    if (resumeOffset == 0) {
                        transferStartTime = System.currentTimeMillis();
                        btcMain.stopController();
                    }

                    // With 2000 bytes, offsets 0 and 979 send 979-byte chunks, then at 1958 the
                    // remaining 42 bytes go as the last packet.
                    int remaining = totalSize - resumeOffset;
                    if (remaining > chunkDataSize) {
                        isLastPacket = false;
                    } else {
                        isLastPacket = true;
                        chunkDataSize = remaining;
                    }

                    // Chunk packet: command 8/0, one-byte last flag, two-byte image index,
                    // two-byte length, then the bytes.
                    RequestPacket req = new RequestPacket();
                    req.setCommand((short) 8);
                    req.setSubCommand((short) 0);

                    if (isLastPacket) {
                        req.addUint8((short) 1);
                    } else {
                        req.addUint8((short) 0);
                    }

                    req.addUint16(imageIndex);
                    req.addUint16(chunkDataSize);
                    req.addBytes(Arrays.copyOfRange(imageData, resumeOffset,
                            resumeOffset + chunkDataSize));
                    packetCount += 1;

                    // String.compareTo orders versions character by character, which matches
                    // numeric order only while every version keeps this fixed-width upper-case
                    // form.
                    if (btcMain.getMcuVersion().compareTo("00.1B.00") >= 0) {
                        // Each chunk waits for the device's reply while holding the link, so
                        // replies never pile up and the event poll never takes one; the last
                        // chunk's reply may take up to 10000 ms.
                        if (isLastPacket) {
                            res = btcMain.sendCommandWithTimeout(req, false, 10000);
                        } else {
                            res = btcMain.sendCommand(req);
                            // Counts chunks since the last reset; the last chunk never triggers
                            // getInputSize.
                            if (packetCount % sendInterval == 0) {
                                btcMain.getInputSize();
                            }
                        }
                    } else {
                        // Older firmware uses sendCommandOptional with false; the reply matters
                        // only for the last chunk below.
                        res = btcMain.sendCommandOptional(req, false);
                    }

                    // Only the last chunk sets ret from its reply; replies to earlier chunks are
                    // not examined.
                    if (isLastPacket) {
                        if (res == null) {
                            log("send partial image data failed", 1);
                            ret = -1;
                        } else {
                            log("send image size: " + totalSize
                                    + ", cost: " + (System.currentTimeMillis() - transferStartTime), 1);
                            ret = 0;
                        }
                    }

                    // A buffer state of 0 is treated as a lost link and sets ret to -1 for any
                    // chunk, but the offset still advances and the callback still fires.
                    if (btcMain.getBufferState() == 0) {
                        log("BTC disconnected, stop image transfer", 0);
                        ret = -1;
                    }

                    // Progress rounds to the nearest percent: 979 of 2000 gives 49, 1958 gives 98,
                    // and 2000 gives 100.
                    resumeOffset += chunkDataSize;
                    int progress = (resumeOffset == 0) ? 0 :
                            Math.round(100.0f * ((float) resumeOffset / (float) totalSize));
                    RangeRequest3100 rangeEvent = new RangeRequest3100(1, progress);
                    listener.onEvent(rangeEvent);

                    // msg.what, ret and the last-packet flag go back together, so the caller can
                    // tell a failed chunk from the final one.
                    FlaggedMessage flaggedResult = new FlaggedMessage(
                            msg.what, ret, isLastPacket);
                    callback.onResult(flaggedResult);
                }
                break;
            }
            // Image integrity check: sends the stored check type, index and header bytes; it must
            // follow an image start, since integrityData is null otherwise.
            case 274690: {
                log("[CP] RemoteBtcMsgDef.COMMAND_CHECK_IMAGE_INTEGRITY", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 8);
                req.setSubCommand((short) 1);
                req.addUint8((short) checkType);
                req.addUint16(imageIndex);
                req.addUint16(integrityData.length);
                req.addBytes(integrityData);

                // Any reply counts as passed, its status is not read; the result reaches only the
                // listener, as (2, 100) or (-1, 0), never the callback.
                if (btcMain.sendCommand(req) != null) {
                    RangeRequest3100 rangeEvent = new RangeRequest3100(2, 100);
                    listener.onEvent(rangeEvent);
                } else {
                    log("send check image integrity failed", 1);
                    RangeRequest3100 rangeEvent = new RangeRequest3100(-1, 0);
                    listener.onEvent(rangeEvent);
                }
                // Restarts the controller stopped by the first chunk, whether or not the check got
                // a reply.
                btcMain.startController();
                break;
            }
            // Print: printing is set before the request goes out, so a cancel arriving meanwhile
            // is refused.
            case 274691: {
                log("[CP] RemoteBtcMsgDef.COMMAND_START_PRINT_IMAGE", 2);
                printing = true;
                // Stays -1 if no reply comes back; printing then remains true until the print-done
                // event.
                ret = -1;

                IndexedMessage3003 printReq = (IndexedMessage3003) payload;
                // A differing index is only logged; the device is told the stored imageIndex.
                if (printReq.getIndex() != imageIndex) {
                    log("Warning: unexpected image index "
                            + printReq.getIndex()
                            + " (expect " + imageIndex + ")", 1);
                }

                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 0);
                req.addUint16(imageIndex);

                ResponsePacket res = btcMain.sendCommand(req);
                req.addUint8((short) printReq.getVersion());

                // A non-zero status clears printing and goes through handleErrorCode before being
                // returned in the callback.
                if (res != null) {
                    ret = res.getStatus();
                    if (ret != 0) {
                        printing = false;
                        btcMain.handleErrorCode(ret, true);
                    }
                }

                callback.onResult(new IndexedRequest3003(ret, imageIndex));
                break;
            }
            // Clear buffer: the status, or -1 with no reply, goes both to the callback and to the
            // listener as a Request3102 event.
            case 274692: {
                log("[CP] RemoteBtcMsgDef.COMMAND_CLEAR_IMAGE_BUFFER", 2);
                ret = -1;
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 1);

                ResponsePacket res = btcMain.sendCommand(req);
                if (res != null) {
                    ret = res.getStatus();
                }
                callback.onResult(new Request3001(ret));
                Request3102 clearEvent = new Request3102(ret);
                listener.onEvent(clearEvent);
                break;
            }
            // Image cancel: refused with -1 while printing; otherwise sets the flag that stops the
            // next chunk call, asks newer firmware to abort, then clears the device buffer.
            case 274693: {
                log("[CP] RemoteBtcMsgDef.COMMAND_CANCEL_IMAGE_TRANSFER", 1);
                if (printing) {
                    log("Already start printing, cannot cancel now", 1);
                    ret = -1;
                } else {
                    cancelled = true;

                    // On newer firmware, command 8/2 with a zero byte goes via sendCommandOptional
                    // with true, and the reply is awaited by polling every 50 ms with a 10000 ms
                    // read limit.
                    if (btcMain.getMcuVersion().compareTo("00.1B.00") >= 0) {
                        RequestPacket cancelReq = new RequestPacket();
                        cancelReq.setCommand((short) 8);
                        cancelReq.setSubCommand((short) 2);
                        cancelReq.addUint8((short) 0);
                        btcMain.sendCommandOptional(cancelReq, true);
                        waitForResponse(50, 10000);
                    }

                    RequestPacket clearReq = new RequestPacket();
                    clearReq.setCommand((short) 4);
                    clearReq.setSubCommand((short) 1);

                    ResponsePacket res = btcMain.sendCommand(clearReq);
                    // The clear status, or -1 with no reply, becomes the cancel result.
                    ret = -1;
                    if (res != null) {
                        ret = res.getStatus();
                    }
                }

                // Runs even for a refused cancel: the controller is restarted and then disabled,
                // and both the callback and a Request3103 event carry ret.
                btcMain.startController();
                btcMain.setControllerEnabled(false);
                callback.onResult(new Request3002(ret));
                Request3103 cancelEvent = new Request3103(ret);
                listener.onEvent(cancelEvent);
                break;
            }
            // Live view start (4/48) and stop (4/49) each raise their event only on status 0 but
            // always reply through the callback with the status, or -1 with no reply.
            case 274704: {
                log("[CP] RemoteBtcMsgDef.COMMAND_START_LIVE_VIEW", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 48);
                ResponsePacket res = btcMain.sendCommand(req);
                ret = (res == null) ? -1 : res.getStatus();
                if (ret == 0) {
                    HelloAck outcome = new HelloAck(ret);
                    listener.onEvent(outcome);
                }
                callback.onResult(new ResetRequest(ret));
                break;
            }
            case 274705: {
                log("[CP] RemoteBtcMsgDef.COMMAND_STOP_LIVE_VIEW", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 49);
                ResponsePacket res = btcMain.sendCommand(req);
                ret = (res == null) ? -1 : res.getStatus();
                if (ret == 0) {
                    ConnectAck event = new ConnectAck(ret);
                    listener.onEvent(event);
                }
                callback.onResult(new PongRequest(ret));
                break;
            }
            // Take picture (4/50) returns the status, or -1 with no reply, through the callback
            // only.
            case 274706: {
                log("[CP] RemoteBtcMsgDef.COMMAND_TAKE_PICTURE", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 50);
                ResponsePacket res = btcMain.sendCommand(req);
                ret = (res == null) ? -1 : res.getStatus();
                callback.onResult(new PingRequest(ret));
                break;
            }
            // Audio start (4/51) and stop (4/52) ignore the reply and make no callback; the method
            // returns 0.
            case 274707: {
                log("[CP] RemoteBtcMsgDef.COMMAND_START_SEND_AUDIO", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 51);
                btcMain.sendCommand(req);
                break;
            }
            case 274708: {
                log("[CP] RemoteBtcMsgDef.COMMAND_STOP_SEND_AUDIO", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 52);
                btcMain.sendCommand(req);
                break;
            }
            // User behaviour: the payload index is sent as one byte under command 4/32.
            case 274710: {
                IndexedMessage3020 req = (IndexedMessage3020) payload;
                IndexedRequest3020 res;
                // A null payload gets no packet and no callback.
                if (req == null) {
                    log("ERROR!! request for RemoteBtcMsgDef.COMMAND_USER_BEHAVIOR is null", 0);
                } else {
                    RequestPacket abcommand = new RequestPacket();
                    abcommand.setCommand((short) 4);
                    abcommand.setSubCommand((short) 32);
                    short subCmd = (short) req.getIndex();
                    log("[CP] RemoteBtcMsgDef.COMMAND_USER_BEHAVIOR " + subCmd, 2);
                    abcommand.addUint8(subCmd);

                    ResponsePacket liteResInfo = btcMain.sendCommand(abcommand);
                    if (liteResInfo != null) {
                        res = new IndexedRequest3020(liteResInfo.getStatus(), req.getIndex());
                    } else {
                        log("WARNING! get failed for liteResInfo == ", 1);
                        // Without a reply the callback gets -1 with index 0 instead of the
                        // requested index.
                        res = new IndexedRequest3020(-1, 0);
                    }
                    callback.onResult(res);
                }
                break;
            }
            // Firmware start: reuses the shared transfer fields after resetFwState, which, unlike
            // resetImageState, leaves printing and imageFlags as they were.
            case 274752: {
                log("[CP] RemoteBtcMsgDef.COMMAND_START_FW_BINARY_TRANSFER", 2);
                resetFwState();

                SizedBlock3010 fwReq = (SizedBlock3010) payload;
                totalSize = fwReq.getTotalSize();
                // Rejected before the controller is stopped, so nothing needs restoring.
                if (totalSize <= 0) {
                    log("Invalid fw total size: " + totalSize, 0);
                    resetFwState();
                    callback.onResult(new Request3010(-1));
                    break;
                }

                // The controller stays stopped only if the start succeeds; the check below
                // restarts it on any non-zero send status.
                btcMain.stopController();
                imageData = new byte[totalSize];
                System.arraycopy(fwReq.getBody(), 0, imageData, 0, totalSize);
                // For firmware the check type comes from getOffset, and there is no image index.
                checkType = fwReq.getOffset();
                integrityData = new byte[fwReq.getHeaderLength()];
                System.arraycopy(fwReq.getHeader(), 0,
                        integrityData, 0, fwReq.getHeaderLength());
                log("Start fw transfer - total size: " + totalSize
                        + ", Integrity: " + AppLogger.toHexString(
                        integrityData, 0, fwReq.getHeaderLength()), 1);

                // Start packet 7/16 carries only the four-byte total size.
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 7);
                req.setSubCommand((short) 16);
                req.addUint32(Long.valueOf(totalSize));

                ResponsePacket res = btcMain.sendCommand(req);
                ret = -1;
                // ret holds the send status and execResult the execution status; the branches
                // test, in order, both zero, send status 10, neither equal to 1, and otherwise a
                // single retry.
                if (res != null) {
                    ret = res.getSendStatus();
                    int execResult = res.getStatus();
                    if (execResult == 0 && ret == 0) {
                        RangeRequest event = new RangeRequest(0, 0);
                        listener.onEvent(event);
                    } else if (ret == 10) {
                        // Status 10 is only logged: no event is raised, and 10 goes back in the
                        // callback.
                        log("Query start fw transfer get direct share busy response!!", 0);
                    } else if (ret != 1 && execResult != 1) {
                        log("Command start fw transfer failed: execResult " + execResult
                                + ", getResponse " + ret, 0);
                        RangeRequest event = new RangeRequest(-1, 0);
                        listener.onEvent(event);
                    } else {
                        // Device is busy: wait a moment and try once more
                        log("Start fw transfer got busy result, try again later", 1);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The retry's statuses alone decide the outcome: both zero raises the
                        // start event, anything else, including -1 for no reply, raises the
                        // failure event.
                        ResponsePacket retryRes = btcMain.sendCommand(req);
                        ret = (retryRes == null) ? -1 : retryRes.getSendStatus();
                        int retryExecResult = (retryRes == null) ? -1 : retryRes.getStatus();
                        if (retryExecResult == 0 && ret == 0) {
                            RangeRequest event = new RangeRequest(0, 0);
                            listener.onEvent(event);
                        } else {
                            log("Retry start fw transfer failed: execResult " + retryExecResult
                                    + ", getResponse " + ret, 0);
                            RangeRequest event = new RangeRequest(-1, 0);
                            listener.onEvent(event);
                        }
                    }
                }

                // Any non-zero send status gives the controller back; on 0 it stays stopped for
                // the chunk calls.
                if (ret != 0) {
                    btcMain.startController();
                }
                callback.onResult(new Request3010(ret));
                break;
            }
            // Firmware chunk: like the image chunk but with command 8/16, no image index and
            // 981-byte chunks; the caller repeats it until the last-packet flag comes back.
            case 274753: {
                log("[CP] RemoteBtcMsgDef.COMMAND_SEND_FW_BINARY", 2);
                ResponsePacket res;

                // A cancel or missing start resets only the shared fields and ends without packet,
                // event or callback.
                if (cancelled) {
                    log("Canceled send fw data", 1);
                    resetFwState();
                } else if (totalSize <= 0) {
                    log("Fw total size is 0! send fw binary failed", 0);
                    resetFwState();
                } else {
                    int chunkDataSize = FW_CHUNK_SIZE;
                    boolean isLastPacket;

                    // With 3000 bytes, 981-byte chunks go at offsets 0, 981 and 1962, then 57
                    // bytes at 2943 as the last packet.
                    int remaining = totalSize - resumeOffset;
                    if (remaining > chunkDataSize) {
                        isLastPacket = false;
                    } else {
                        isLastPacket = true;
                        chunkDataSize = remaining;
                    }

                    RequestPacket req = new RequestPacket();
                    req.setCommand((short) 8);
                    req.setSubCommand((short) 16);

                    if (isLastPacket) {
                        req.addUint8((short) 1);
                    } else {
                        req.addUint8((short) 0);
                    }

                    req.addUint16(chunkDataSize);
                    req.addBytes(Arrays.copyOfRange(imageData, resumeOffset,
                            resumeOffset + chunkDataSize));
                    packetCount += 1;

                    // Same pacing as the image path: newer firmware waits for each reply, giving
                    // the last one up to 10000 ms.
                    if (btcMain.getMcuVersion().compareTo("00.1B.00") >= 0) {
                        if (isLastPacket) {
                            res = btcMain.sendCommandWithTimeout(req, false, 10000);
                        } else {
                            res = btcMain.sendCommand(req);
                            if (packetCount % sendInterval == 0) {
                                btcMain.getInputSize();
                            }
                        }
                    } else {
                        res = btcMain.sendCommandOptional(req, false);
                    }

                    // A successful last chunk leaves ret at its initial 0; only a missing reply
                    // sets -1.
                    if (isLastPacket) {
                        if (res == null) {
                            log("send partial fw binary failed", 1);
                            ret = -1;
                        } else {
                            log("send fw size: " + totalSize
                                    + ", cost: " + (System.currentTimeMillis() - transferStartTime), 1);
                        }
                    }

                    // A lost link marks this chunk -1 but does not stop the offset update or the
                    // callback.
                    if (btcMain.getBufferState() == 0) {
                        log("BTC disconnected, stop fw transfer", 0);
                        ret = -1;
                    }

                    resumeOffset += chunkDataSize;
                    int progress;
                    // True only after the first chunk of a transfer, since the offset then equals
                    // that chunk's length.
                    if (resumeOffset == chunkDataSize) {
                        // First chunk sent: start timing the transfer
                        transferStartTime = System.currentTimeMillis();
                        progress = 0;
                    } else {
                        // With 3000 bytes, 1962 gives 65, 2943 gives 98 and 3000 gives 100, while
                        // the first chunk is held at 0.
                        progress = Math.round(100.0f * ((float) resumeOffset / (float) totalSize));
                    }
                    RangeRequest rangeEvent = new RangeRequest(1, progress);
                    listener.onEvent(rangeEvent);

                    FlaggedMessage flaggedResult = new FlaggedMessage(
                            msg.what, ret, isLastPacket);
                    callback.onResult(flaggedResult);
                }
                break;
            }
            // Firmware integrity check 8/17: check type, two-byte length and header bytes; any
            // reply counts as passed, the result goes only to the listener, and the controller is
            // not restarted here.
            case 274754: {
                log("[CP] RemoteBtcMsgDef.COMMAND_CHECK_FW_INTEGRITY", 2);
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 8);
                req.setSubCommand((short) 17);
                req.addUint8((short) checkType);
                req.addUint16(integrityData.length);
                req.addBytes(integrityData);

                if (btcMain.sendCommand(req) != null) {
                    RangeRequest rangeEvent = new RangeRequest(2, 100);
                    listener.onEvent(rangeEvent);
                } else {
                    log("send check fw integrity failed", 1);
                    RangeRequest rangeEvent = new RangeRequest(-1, 0);
                    listener.onEvent(rangeEvent);
                }
                break;
            }
            // Firmware upgrade 4/16: the controller is stopped first and restarted only on error,
            // together with a Request3112 event; success leaves it stopped.
            case 274755: {
                log("[CP] RemoteBtcMsgDef.COMMAND_START_FW_UPGRADE", 2);
                btcMain.stopController();
                RequestPacket req = new RequestPacket();
                req.setCommand((short) 4);
                req.setSubCommand((short) 16);

                ResponsePacket res = btcMain.sendCommand(req);
                ret = -1;
                if (res != null) {
                    ret = res.getStatus();
                }
                if (ret != 0) {
                    log("Start Fw upgrading error: " + ret, 1);
                    Request3112 errorEvent = new Request3112(ret);
                    listener.onEvent(errorEvent);
                    btcMain.startController();
                }
                callback.onResult(new Request3012(ret));
                break;
            }
            // Firmware cancel: unlike the image cancel, it is not blocked by printing and sends no
            // buffer clear.
            case 274756: {
                log("[CP] RemoteBtcMsgDef.COMMAND_CANCEL_FW_TRANSFER", 1);
                cancelled = true;

                // Newer firmware gets abort command 8/18, followed by the same 50 ms poll with a
                // 10000 ms read limit.
                if (btcMain.getMcuVersion().compareTo("00.1B.00") >= 0) {
                    RequestPacket cancelReq = new RequestPacket();
                    cancelReq.setCommand((short) 8);
                    cancelReq.setSubCommand((short) 18);
                    cancelReq.addUint8((short) 0);
                    btcMain.sendCommandOptional(cancelReq, true);
                    waitForResponse(50, 10000);
                }

                // The result is always 0 for both the callback and the Request3111 event, whatever
                // the device answered.
                btcMain.startController();
                btcMain.setControllerEnabled(false);
                callback.onResult(new Request3011(0));
                Request3111 cancelEvent = new Request3111(0);
                listener.onEvent(cancelEvent);
                break;
            }
            // Unbond 4/127: the reply is ignored and the callback always gets 0.
            case 274848: {
                log("[CP] RemoteBtcMsgDef.COMMAND_UNBOND_DEVICE", 1);
                RequestPacket abcommand = new RequestPacket();
                abcommand.setCommand((short) 4);
                abcommand.setSubCommand((short) 127);
                btcMain.sendCommand(abcommand);
                callback.onResult(new Request3021(0));
                break;
            }
            // Throughput setting query: writes a text command and parses the text reply; on a
            // write or read failure the callback gets -1 with a fresh ThroughputConfig.
            case 274928: {
                log("[CP] RemoteBtcMsgDef.COMMAND_TEST_THROUGHPUT_SETTING", 2);
                IndexedMessage30F0 throughputReq = (IndexedMessage30F0) payload;
                int direction = throughputReq.getIndex();
                int dataLength = throughputReq.getCount();
                ThroughputConfig resultSetting = new ThroughputConfig();
                // The direction goes in the param slot and the data length in the trailing number.
                String throughString = buildThroughputCommand(ThroughputConfig.SETTING_COMMAND, direction, dataLength);

                if (btcMain.writeData(throughString.getBytes()) != 0) {
                    log("Get throughput setting failed!", 1);
                    ret = -1;
                } else {
                    // The reply must fit in 32 bytes; anything beyond that is not read by this
                    // call.
                    byte[] throughByte = new byte[32];
                    int read = btcMain.readData(throughByte);
                    if (read <= 0) {
                        log("read throughput setting fail", 1);
                        ret = -1;
                    } else {
                        // Decoded with the platform default charset.
                        String resultString = new String(throughByte, 0, read);
                        resultSetting = parseThroughputSetting(resultString);
                    }
                }
                callback.onResult(new ThroughputRequest(ret, resultSetting));
                break;
            }
            // Write test: sends loop packets of dataLen bytes, then waits for the device's
            // verdict; dataLen must be at least 2 to hold the line ending.
            case 274929: {
                log("[CP] RemoteBtcMsgDef.COMMAND_WRITE_THROUGHPUT_TEST", 2);
                long completeTime = 0;
                ret = -1;
                int lastWriteComplete = -1;
                IndexedMessage30F1 testReq = (IndexedMessage30F1) payload;
                int dataLen = testReq.getIndex();
                int loop = testReq.getCount();
                byte[] sendData = new byte[dataLen];
                long enterTime = System.currentTimeMillis();
                int sendCount = 1;

                // sendCount runs from 1 to loop; with loop 0 nothing is written and the verdict is
                // still read.
                while (sendCount < loop + 1) {
                    log("Write test no." + sendCount, 2);
                    // Each packet is filled with the last decimal digit of its number: with
                    // dataLen 5, packet 12 is 222 followed by a carriage return and line feed.
                    int last = sendCount % 10;
                    byte[] lastStringByte = Integer.toString(last).getBytes();

                    for (int i = 0; i < (dataLen - 2); i++) {
                        sendData[i] = lastStringByte[0];
                    }
                    sendData[dataLen - 2] = "\r".getBytes()[0];
                    sendData[dataLen - 1] = "\n".getBytes()[0];

                    // A failed write stops the loop early, leaving sendCount one past the last
                    // packet that was written.
                    if (btcMain.writeData(sendData) != 0) {
                        log("Send throughput test data fail", 1);
                        break;
                    }
                    sendCount += 1;
                }

                // Reached only when every write went through; the device then has 20000 ms to
                // answer.
                if (sendCount >= loop + 1) {
                    log("write done, check result", 1);
                    byte[] throughByte = new byte[32];
                    int read = btcMain.readDataWithTimeout(throughByte, 20000);
                    if (read <= 0) {
                        log("read write throughput result fail", 1);
                        ret = -1;
                    } else {
                        String resultString = new String(throughByte, 0, read);
                        if (checkThroughputResult(resultString)) {
                            // Measured from before the first write, so it includes the wait for
                            // the verdict.
                            completeTime = System.currentTimeMillis() - enterTime;
                            ret = 0;
                        } else {
                            ret = -1;
                        }
                    }
                } else {
                    // Records how many packets were written before the failure, for example 6 if
                    // packet 7 failed; ret stays -1.
                    lastWriteComplete = sendCount - 1;
                }
                callback.onResult(new TimedRequest30F1(ret, completeTime, lastWriteComplete));
                break;
            }
            // Read test: asks the device to send loop packets of dataLength bytes and reads them
            // back, checking their content when the request is enabled.
            case 274930: {
                log("[CP] RemoteBtcMsgDef.COMMAND_READ_THROUGHPUT_TEST", 2);
                long testTime = 0;
                ret = -1;
                int lastReadComplete = -1;

                IndexedMessage30F2 testReq = (IndexedMessage30F2) payload;
                int dataLength = testReq.getIndex();
                int loop = testReq.getCount();
                byte[] throughputData = new byte[dataLength];
                // Here param is the data length and the trailing number the loop count.
                String throughString = buildThroughputCommand(ThroughputConfig.READ_TEST_COMMAND, dataLength, loop);

                if (btcMain.writeData(throughString.getBytes()) != 0) {
                    ret = -1;
                } else {
                    // Timing starts after the command is written.
                    long start = System.currentTimeMillis();
                    int readCount = 1;
                    ret = -1;

                    while (readCount < (loop + 1)) {
                        log("Read test no." + readCount, 2);
                        // Each read must return exactly dataLength bytes; a short or failed read
                        // ends the test with ret -1.
                        if (btcMain.readData(throughputData) == dataLength) {
                            if (testReq.isEnabled()) {
                                // Every byte after the first must be 0x55
                                int i = 1;
                                while (true) {
                                    if (i < throughputData.length) {
                                        if ((throughputData[i] & 255) != 85) {
                                            log("Read data not as expected 0x55!! Index: " + i, 0);
                                            log("Error data (" + throughputData.length + "): " +
                                                    new String(throughputData, 0, throughputData.length), 1);
                                            // -120 survives the outer break, since the result
                                            // block below writes ret only on full success.
                                            ret = -120;
                                            break;
                                        }
                                        i++;
                                    } else {
                                        break;
                                    }
                                }
                                // i reaches dataLength only when every checked byte matched.
                                if (i >= dataLength) {
                                    readCount += 1;
                                } else {
                                    break;
                                }
                            } else {
                                readCount += 1;
                            }
                        } else {
                            log("Read throughput test data fail", 1);
                            break;
                        }
                    }

                    // All loop packets read gives ret 0 and the elapsed time; otherwise
                    // lastReadComplete is the count of packets accepted before the failure.
                    if (readCount >= (loop + 1)) {
                        testTime = System.currentTimeMillis() - start;
                        ret = 0;
                    } else {
                        lastReadComplete = readCount - 1;
                    }
                }
                callback.onResult(new TimedRequest30F2(ret, testTime, lastReadComplete));
                break;
            }
            // Print-done event: clears printing so a later image cancel is accepted; no callback
            // is made.
            case 275456:
                log("[CP] RemoteBtcMsgDef.EVENT_PRINT_IMAGE_DONE", 2);
                printing = false;
                break;
            // Firmware-upgrade-done is only logged; the controller is not touched here.
            case 275457:
                log("[CP] RemoteBtcMsgDef.EVENT_FW_UPGRADE_DONE", 0);
                break;
            default:
                log("WARNING BTC command cmd 0x" + Integer.toHexString(msg.what) + " not be handled", 1);
                // For unhandled codes, the callback gets a coded reply and 0 is returned.
                callback.onResult(new CodedMessage(payload.getCode()));
                break;
        }
        return ret;
    }

    /**
     * Build throughput command string
     */
    private String buildThroughputCommand(int debugId, int param, int loop) {
        // Builds one text line; for example debugId 7, param 2 and loop 100 give debugID:7 param:2
        // 100 followed by CR LF.
        return "debugID:" + Integer.toString(debugId)
                + " param:" + Integer.toString(param)
                + " " + Integer.toString(loop) + "\r\n";
    }

    /**
     * Check throughput test result
     */
    private boolean checkThroughputResult(String response) {
        // Takes the text right after the first DIRECTION_KEY up to the next space as the result
        // number; no key, no space, or a space directly after the key gives false.
        boolean bFoundKey = response.contains(ThroughputConfig.DIRECTION_KEY);
        if (bFoundKey) {
            int idx = response.indexOf(ThroughputConfig.DIRECTION_KEY);
            String subString = response.substring(idx + ThroughputConfig.DIRECTION_KEY.length());
            int space = subString.indexOf(" ");
            if (space > 0) {
                String result = subString.substring(0, space);
                // A non-numeric token throws NumberFormatException to the caller.
                int intResult = Integer.parseInt(result);
                log("checkThroughputTestResult: " + intResult, 1);
                return intResult == ThroughputConfig.RESULT_PASS;
            }
        }
        return false;
    }

    /**
     * Parse throughput test setting
     */
    private ThroughputConfig parseThroughputSetting(String response) {
        // Both keys must be present or nothing is parsed; values not found keep what the new
        // ThroughputConfig starts with.
        ThroughputConfig setting = new ThroughputConfig();
        boolean bFoundDirectionKey = response.contains(ThroughputConfig.DIRECTION_KEY);
        boolean bFoundDataLengthKey = response.contains(ThroughputConfig.DATA_LENGTH_KEY);

        if (bFoundDirectionKey && bFoundDataLengthKey) {
            // Each value is the text after its key up to the next space; if the tail after the
            // data-length key is 244 20 followed by CR LF, this yields data length 244 and test
            // loop 20.
            int idx = response.indexOf(ThroughputConfig.DIRECTION_KEY);
            String subString = response.substring(idx + ThroughputConfig.DIRECTION_KEY.length());
            int space = subString.indexOf(" ");
            if (space > 0) {
                String direction = subString.substring(0, space);
                int intResult = Integer.parseInt(direction);
                setting.direction = intResult;
            }

            idx = response.indexOf(ThroughputConfig.DATA_LENGTH_KEY);
            subString = response.substring(idx + ThroughputConfig.DATA_LENGTH_KEY.length());
            space = subString.indexOf(" ");
            if (space > 0) {
                String dataLength = subString.substring(0, space);
                int intResult = Integer.parseInt(dataLength);
                setting.dataLength = intResult;
            }

            // The loop count follows the space after the data length and ends at CR LF; if that
            // space was missing, space is -1 and the search starts at the value itself.
            subString = subString.substring(space + 1);
            int endIdx = subString.indexOf("\r\n");
            if (endIdx > 0) {
                String testLoop = subString.substring(0, endIdx);
                // Non-numeric values throw NumberFormatException.
                int intResult = Integer.parseInt(testLoop);
                setting.testLoop = intResult;
            }

            log("Throughput test - direction: " + setting.direction
                    + ", dataLen: " + setting.dataLength
                    + ", testLoop: " + setting.testLoop, 1);
        }
        return setting;
    }

    /**
     * Polls the buffer state until it leaves state 2, then reads the response
     * (with the given timeout) if the state is 1.
     */
    private ResponsePacket waitForResponse(int intervalTime, int timeout) {
        ResponsePacket response = null;
        // Event polling is paused so the poller cannot take the reply, and resumed before
        // returning.
        btcMain.setEventPolling(false);
        // Starting at 2 forces at least one state read; the loop has no limit of its own and waits
        // as long as the state stays 2.
        int getbuffer = 2;

        while (getbuffer == 2) {
            getbuffer = btcMain.getBufferState();
            // The sleep follows every read, including the one that leaves state 2, so the wait
            // lasts at least one interval.
            try {
                Thread.sleep(intervalTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only state 1 leads to a read, with the given timeout; any other state returns null.
        if (getbuffer == 1) {
            response = btcMain.readResponse(timeout);
        }
        btcMain.setEventPolling(true);
        return response;
    }

    /**
     * Reset image transfer state
     */
    private void resetImageState() {
        // Shared fields first, then the image-only ones; imageIndex, transferStartTime and
        // sendInterval survive.
        resetFwState();
        imageFlags = 0;
        printing = false;
        packetCount = 0;
    }

    /**
     * Reset the shared transfer state (data, sizes, offsets, integrity)
     */
    private void resetFwState() {
        // Leaves printing, imageFlags, imageIndex and transferStartTime alone, so a firmware reset
        // does not clear a print in progress.
        imageData = null;
        totalSize = 0;
        cancelled = false;
        resumeOffset = 0;
        checkType = 0;
        integrityData = null;
        packetCount = 0;
    }
}
