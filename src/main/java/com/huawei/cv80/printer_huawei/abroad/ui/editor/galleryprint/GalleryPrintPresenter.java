/*
 * Drives the gallery print screen: reads the launch bundle, records the photo's size and path in
 * PhotoManager, and makes the activity build its toolbar and load the image into the crop view.
 * Each valid editor result replaces the current path and reloads the view. For printing it checks
 * the connection, battery level and a printer status reply before calling the activity's
 * startPrint, or maps a failure code to one of the activity's dialogs. It listens on EventRouter
 * from construction until unregister and shares the "progressbar" dialog tag with the activity.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import ability.AbilityInterface;
import ability.event.Messages;
import messaging.core.DeviceEvent;
import messaging.core.EventRouter;

import com.huawei.cv80.printer_huawei.abroad.f.PrinterConfig;
import com.huawei.cv80.printer_huawei.abroad.task.RemoteTask;
import com.huawei.cv80.printer_huawei.abroad.ui.ar.arprint.ArPrintTask;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GalleryPrintPresenter {

    private GalleryPrintActivity activity;
    /**
     * The launch bundle, replaced by each editor result that carries a path.
     */
    private Bundle bundle;
    /**
     * File URI of the image now in the crop view; the editors are launched with it.
     */
    private Uri imageUri;
    // Set by the AR print screen, which also ends here.
    private int arPrint;

    GalleryPrintPresenter(GalleryPrintActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
        // initFromBundle calls back into the activity, which must already have its layout set;
        // registration follows the first load.
        initFromBundle();
        EventRouter.register(this);
    }

    public void unregister() {
        EventRouter.unregister(this);
    }

    /**
     * Delivered on the main thread, so it can show dialogs; code 12699 shows M042 and any other
     * code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent command) {
        switch (command.getCode()) {
            case 12699: {
                activity.showDialogM042();
                return;
            }
        }
    }

    Uri getImageUri() {
        return imageUri;
    }

    private void initFromBundle() {
        if (bundle == null) {
            AppLogger.logError("GalleryPrintPresenter", "initUi mBundle is NULL!");
        } else {
            String path = bundle.getString("ARG_RES_PATH");
            if (path == null) {
                AppLogger.logError("GalleryPrintPresenter", "initUi mBundle getString is NULL!");
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the size is read, no pixels; if the file can't be decoded the out fields
                // hold -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                PhotoManager.getInstance().setWidth(options.outWidth);
                PhotoManager.getInstance().setHeight(options.outHeight);
                PhotoManager.getInstance().setPath(path);
                PhotoManager.getInstance().checkAndSwitchWH();
                // Defaults to 0 when the extra is missing, so only an explicit 1 runs the AR step
                // in finishArPrint.
                arPrint = bundle.getInt("ARG_AR_PRINT", 0);

                // initToolbar must run before setImagePath, since loadImage uses the cropImageView
                // that initCropView sets.
                activity.initToolbar();
                setImagePath(path);
            }
        }
    }

    private void setImagePath(String path) {
        imageUri = Uri.fromFile(new File(path));
        // Every load names the same cache file as the crop output, so each new load overwrites the
        // previous one.
        Uri desUri = Uri.fromFile(new File(activity.getExternalCacheDir() + "/editImage.tmp"));
        activity.loadImage(imageUri, desUri);
    }

    /**
     * An AR print cuts, encrypts and keys its clip (ArPrintTask) before the photo goes to the
     * printer: the snapshot the key is made from lies in the cache that the finished transfer
     * clears. Runs on the caller's thread, which must not be the UI thread.
     */
    void finishArPrint() {
        // Any value other than 1 skips the step, and the print continues as usual.
        if (arPrint == 1) {
            ArPrintTask.getInstance().init(activity);
            ArPrintTask.getInstance().start(code -> AppLogger.logError("GalleryPrintPresenter", "AR print result: " + code));
        }
    }

    void handleResultBundle(Bundle resultBundle) {
        if (resultBundle == null) {
            AppLogger.logError("GalleryPrintPresenter", "onResultChange mBundle is NULL!");
        } else {
            String path = resultBundle.getString("ARG_RES_PATH");
            if (path == null) {
                AppLogger.logError("GalleryPrintPresenter", "onResultChange mBundle getString is NULL!");
            } else {
                bundle = resultBundle;
                // The view is reset before setImagePath so the new image loads into a fresh crop
                // view.
                activity.reloadCropView();
                setImagePath(path);
            }
        }
    }

    private void handlePrinterStatus(int printStatus) {
        // Only nonzero codes act: the same fixed request goes out first for each of them, then a
        // dialog is chosen. Code 1 only logs and unlisted codes show nothing, yet the progress
        // dialog is removed in every case.
        if (printStatus != 0) {
            byte[] responseData = {(byte) 0x00};
            byte[] contentData = new byte[64];
            Messages.SizedBlock3000 block = new Messages.SizedBlock3000(
                    1, 0, 0, 0, contentData, responseData);
            AbilityInterface.getInstance().sendRequest(block);

            switch (printStatus) {
                case 1:
                    AppLogger.logError("GalleryPrintPresenter", "RESULT_BUSY");
                    break;
                case -23:
                    activity.showDialogM002();
                    break;
                case -20:
                    activity.showDialogM007();
                    break;
                case -21:
                    activity.showDialogM008();
                    break;
                case -28:
                    activity.showDialogM039();
                    break;
                case -26:
                    activity.showDialogM029();
                    break;
                case -27:
                    activity.showDialogM038();
                    break;
                default:
                    break;
            }

            ((LoadingDialog) activity.getSupportFragmentManager().findFragmentByTag("progressbar")).dismissAllowingStateLoss();
        }
    }

    void checkPrinterStatus() {
        AppLogger.logError("GalleryPrintPresenter", "checkPrinterStatus() ");
        LoadingDialog loading = new LoadingDialog();
        // Removed later by handlePrinterStatus, by a dialog button through dismissProgress, or by
        // the print save callback.
        loading.show(activity.getSupportFragmentManager(), "progressbar");
        if (AbilityInterface.getInstance().isBtcConnected()) {
            AppLogger.logError("GalleryPrintPresenter", "Check battery before checkPrinterStatus " + PrinterConfig.getInstance().getBatteryLevel());
            // A level of 0 or 1 stops here with M038, whose button removes the progress dialog.
            boolean batteryLess = PrinterConfig.getInstance().getBatteryLevel() <= 1;
            if (batteryLess) {
                activity.showDialogM038();
            } else {
                Messages.ToggleMessage tm = new Messages.ToggleMessage();
                tm.setEnabled(true);
                RemoteTask getPrinterStatus = new RemoteTask.Builder()
                        .withRequest(tm)
                        .withMessageId(12801)
                        .withCallback((event) -> {
                            // Payload end is the print state and start the device state. A device
                            // state of 0x0a wins over any print state, and only print state 0
                            // starts printing.
                            int printState = ((Messages.RangeRequest3201) ((DeviceEvent) event).getPayload()).getEnd();
                            int devideState = ((Messages.RangeRequest3201) ((DeviceEvent) event).getPayload()).getStart();
                            AppLogger.logError("GalleryPrintPresenter", "GET_PRINTER_STATUS printState " + printState);
                            AppLogger.logError("GalleryPrintPresenter", "GET_PRINTER_STATUS deviceState " + devideState);
                            if (devideState == 0x0a) {
                                AppLogger.logError("GalleryPrintPresenter", "Printer is in direct share busy status");
                                activity.showDialogM046();
                            } else {
                                switch (printState) {
                                    case 0:
                                        activity.startPrint();
                                        break;
                                    default:
                                        handlePrinterStatus(printState);
                                }
                            }
                        })
                        .build();
                getPrinterStatus.execute();
            }
        } else {
            // Without a connection, printing starts at once without a status check or the fixed
            // request.
            activity.startPrint();
        }
    }

    /**
     * Both branches end in checkPrinterStatus. Only the connected branch logs the printed
     * total.
     */
    void checkBlueCard() {
        if (AbilityInterface.getInstance().isBtcConnected()) {
            AppLogger.logError("GalleryPrintPresenter", "checkBlueCard(): " + PrinterConfig.getInstance().getTotalPrinted());
            checkPrinterStatus();
        } else {
            checkPrinterStatus();
        }
    }
}
