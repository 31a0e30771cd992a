/*
 * Coordinates the business-card edit screen between CardEditActivity and CardEditModel. It
 * registers six text fields, and on resume it loads their text, the photo path and the position
 * from private SharedPreferences. Each text edit updates the model, then the field is checked
 * against a template built for the current photo width. generateCardImages validates the input and
 * renders two rotated card images on a worker thread. Back on the UI thread it moves the photo,
 * saves prefs and opens the preview. The constructor must run before onResume, because
 * loadFromPrefs writes into the items registered there.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.BusinessCardCreator;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template.TemplateFactory;

import java.io.File;

class CardEditController {

    private CardEditActivity activity;
    private CardEditModel model;
    private TemplateFactory cardTemplates;

    /**
     * The file is named after the activity's local class name; saveToPrefs and loadFromPrefs share
     * its CardEdit_ keys.
     */
    private SharedPreferences prefs;

    CardEditController(CardEditActivity activity, CardEditModel model, Bundle savedInstanceState) {
        this.activity = activity;
        this.model = model;

        this.prefs = this.activity.getSharedPreferences(this.activity.getLocalClassName(), Context.MODE_PRIVATE);
        this.cardTemplates = new TemplateFactory(this.activity.getResources());
        // The six fields, top to bottom: the findFirst checks report them in this order.
        for (int id : new int[] {R.id.card_TextInputLayout1, R.id.card_TextInputLayout2, R.id.card_TextInputLayout3,
                R.id.card_TextInputLayout4, R.id.card_TextInputLayout5, R.id.card_TextInputLayout6}) {
            // Later getText and setText calls on these ids need these items, because the model
            // throws for unknown ids.
            this.model.addItem(id, "");
        }
    }

    void onResume() {
        activity.initViews();
        // This fills the model only; refreshAllFields is what copies the text into the EditTexts.
        loadFromPrefs();
    }

    void onNext() {
        activity.initEditTexts();
        activity.updateSpacing();

        refreshHintViews();

        // isComplete is true when the photo file is missing or some field is empty; in that case
        // the model is cleared, otherwise the exit dialog is shown.
        if (model.isComplete()) {
            model.reset();
        } else {
            activity.showExitDialog();
        }
    }

    void checkScrollThreshold(int height, int scrolledY) {
        // Integer math, with height 800: scrolledY 500 gives 300 > 200, so the list gets focus;
        // scrolledY 700 gives 100, and nothing happens.
        if (height - scrolledY > height / 4) {
            activity.requestListFocus();
        }
    }

    void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            model.photoPath = savedInstanceState.getString("ARG_RES_PATH");
            applyPhoto();
        }
    }

    void handleResult(boolean success) {
        // On failure, every text, the photo path and the position are cleared.
        if (success) {
            refreshAllFields();
            applyPhoto();
            activity.setColumnCount(model.position);

            refreshHintViews();
            refreshTextViews();
        } else {
            model.reset();
        }
    }

    void onPositionSelected(int position, int state) {
        // Choosing the position already held in state opens its preview; any other position is
        // stored, and hints and error states are recomputed for it.
        if (position == state) {
            activity.showTemplatePreview(position);
        } else {
            model.position = position;

            refreshHintViews();
            refreshTextViews();
        }
    }

    void onTextEdited(int id, String text) {
        model.setText(id, text);

        // The text is stored first, so the overflow check measures the new value.
        activity.showErrorState(id, model.hasFieldOverflow(id, cardTemplates.createTemplate(activity.getPhotoWidth())));
    }

    void generateCardImages() {
        // validateInput returns true when it found a problem and showed a dialog, so the images
        // are only built when it returns false.
        if (!validateInput()) {
            activity.disableInput();

            String resourcePath = activity.getExternalCacheDir() + "/TempPhoto.tmp";
            String cardPath = activity.getExternalCacheDir() + "/TempPhoto2.tmp";
            // Runs off the UI thread: the first image uses the default background and the second
            // uses background index 1. Each is captured as a thumbnail, rotated 90 degrees and
            // written to its cache file.
            new Thread(() -> {
                new BusinessCardCreator(activity)
                        .setTemplate(cardTemplates.createTemplate(activity.getPhotoWidth()))
                        .setName(model.getText(R.id.card_TextInputLayout1))
                        .setJobTitle(model.getText(R.id.card_TextInputLayout2))
                        .setCompany(model.getText(R.id.card_TextInputLayout3))
                        .setAddress(model.getText(R.id.card_TextInputLayout4))
                        .setPhone(model.getText(R.id.card_TextInputLayout5))
                        .setEmail(model.getText(R.id.card_TextInputLayout6))
                        .setPhotoPath(model.photoPath)
                        .setScale(1.0f)
                        .build()
                        .captureThumbnail()
                        .setRotation(90.0f)
                        .saveAs(resourcePath)
                        .setBackgroundIndex(1)
                        .captureThumbnail()
                        .setRotation(90.0f)
                        .saveAs(cardPath)
                        .release();

                // If renameTo fails, photoPath keeps the old location. Prefs are saved after the
                // move, so they record the path that now exists.
                activity.runOnUiThread(() -> {
                    String path = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/CardEditPhoto";
                    File src = new File(model.photoPath);
                    File dst = new File(path);
                    if (src.renameTo(dst)) {
                        model.photoPath = path;
                    }

                    saveToPrefs();

                    Bundle arguments = new Bundle();
                    arguments.putString("ARG_RES_PATH", resourcePath);
                    arguments.putString("ARG_CARD_PATH", cardPath);

                    activity.openPreview(arguments);
                });
            }).start();
        }
    }

    private void refreshHintViews() {
        for (Integer id: model.getItemIds()) {
            // Every registered id is handled by getFieldStyle, so the spec is never null; the
            // count shown is the spec's getLineSpacing.
            activity.showCharCount(id, model.getFieldStyle(id, cardTemplates.createTemplate(activity.getPhotoWidth())).getLineSpacing());
        }
    }

    private void refreshTextViews() {
        for (Integer id: model.getItemIds()) {
            activity.showErrorState(id, model.hasFieldOverflow(id, cardTemplates.createTemplate(activity.getPhotoWidth())));
        }
    }

    private boolean validateInput() {
        int empty = model.findFirstEmptyFieldId();
        int errorId = model.findFirstErrorId(cardTemplates.createTemplate(activity.getPhotoWidth()));
        boolean noPhoto = !model.hasPhotoFile();

        // Only one dialog appears, in this order of priority: an empty field, then a missing
        // photo, then an overflowing field. The model returns 0 when no field matches.
        if (empty > 0) {
            activity.showValidationDialog(empty);
        } else if (noPhoto) {
            activity.showDiscardDialog();
        } else if (errorId > 0) {
            activity.showClearDialog(errorId);
        }

        return empty > 0 || noPhoto || errorId > 0;
    }

    private void saveToPrefs() {
        prefs.edit()
                .putString("CardEdit_Name", model.getText(R.id.card_TextInputLayout1))
                .putString("CardEdit_Job", model.getText(R.id.card_TextInputLayout2))
                .putString("CardEdit_Company", model.getText(R.id.card_TextInputLayout3))
                .putString("CardEdit_Address", model.getText(R.id.card_TextInputLayout4))
                .putString("CardEdit_Phone", model.getText(R.id.card_TextInputLayout5))
                .putString("CardEdit_Mail", model.getText(R.id.card_TextInputLayout6))
                .putString("CardEdit_PhotoPath", model.photoPath)
                .putInt("CardEdit_Position", activity.getColumnCount())
                .apply();
    }

    private void loadFromPrefs() {
        model.setText(R.id.card_TextInputLayout1, prefs.getString("CardEdit_Name", ""));
        model.setText(R.id.card_TextInputLayout2, prefs.getString("CardEdit_Job", ""));
        model.setText(R.id.card_TextInputLayout3, prefs.getString("CardEdit_Company", ""));
        model.setText(R.id.card_TextInputLayout4, prefs.getString("CardEdit_Address", ""));
        model.setText(R.id.card_TextInputLayout5, prefs.getString("CardEdit_Phone", ""));
        model.setText(R.id.card_TextInputLayout6, prefs.getString("CardEdit_Mail", ""));
        model.photoPath = prefs.getString("CardEdit_PhotoPath", "");
        // Missing keys fall back to the same empty values and position 4 that reset uses.
        model.position = prefs.getInt("CardEdit_Position", 4);
    }

    private void refreshAllFields() {
        refreshField(R.id.card_TextInputLayout1);
        refreshField(R.id.card_TextInputLayout2);
        refreshField(R.id.card_TextInputLayout3);
        refreshField(R.id.card_TextInputLayout4);
        refreshField(R.id.card_TextInputLayout5);
        refreshField(R.id.card_TextInputLayout6);
    }

    private void refreshField(int id) {
        String value = model.getText(id);

        activity.setEditTextValue(id, value);
    }

    private void applyPhoto() {
        if (model.hasPhotoFile()) {
            // The whole file is decoded at full size and shown cropped to a circle.
            Bitmap bitmap = BitmapFactory.decodeFile(model.photoPath);
            RoundedBitmapDrawable roundedBackground = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
            roundedBackground.setCircular(true);

            activity.setPhotoBackground(roundedBackground);
        }
    }
}
