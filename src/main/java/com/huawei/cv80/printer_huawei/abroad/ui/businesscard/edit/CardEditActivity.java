/*
 * Screen for building a business card: a card list to pick from, a photo button and six text
 * fields. CardEditController makes the decisions, and the package-private methods here let it
 * drive the views. onCreate only builds the controller and calls its onResume; the views exist
 * only after initViews, which also sets the layout. After the first layout the controller's onNext
 * runs. List selections, text edits and menu taps go to the controller, and a photo picked in the
 * album gallery comes back through onActivityResult to onRestoreState. All the message dialogs
 * share the fragment tag "dialog".
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.adapter.NameCardAdapter;
import com.huawei.cv80.printer_huawei.abroad.common.util.DensityUtils;
import com.huawei.cv80.printer_huawei.abroad.ui.BaseActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.util.AppLogger;
import com.huawei.cv80.printer_huawei.abroad.util.ActivityTransition;
import com.huawei.cv80.printer_huawei.abroad.util.navigation.ActivityNavigator;
import com.huawei.cv80.printer_huawei.abroad.util.navigation.IntentBuilder;
import com.huawei.cv80.printer_huawei.abroad.widget.MessageDialog;

public class CardEditActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * All view fields are set in initViews and stay null until it runs.
     */
    Toolbar toolbar;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    NameCardAdapter photoAdapter;
    ImageButton addPhotoButton;

    /**
     * Built in onCreate; it receives every user event from this screen.
     */
    CardEditController presenter;
    CardSnapHelper snapHelper;

    /**
     * Each text field is a CustomTextInputLayout, looked up by id on every call with no caching.
     */
    private CustomTextInputLayout findEditText(int lEditTextId) {
        return findViewById(lEditTextId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new CardEditController(this, new CardEditModel(), getIntent().getExtras());
        // This is the controller's onResume, called once at creation and not tied to the
        // activity's own onResume.
        presenter.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because initViews may not have run. Detaching the adapter drops the list's hold
        // on it.
        if (recyclerView != null)
            recyclerView.setAdapter(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean isOk = false;
        switch (item.getItemId()) {
            case R.id.item_card_edit:
                presenter.generateCardImages();
                // Only the edit item is consumed; any other item returns false.
                isOk = true;
        }

        return isOk;
    }

    void openPreview(Bundle extras) {
        Intent intent = new Intent(this, GalleryPrintActivity.class);
        // Passes the given extras unchanged to the print preview.
        intent.putExtras(extras);
        startActivity(intent);
    }

    void openAlbumGallery() {
        disableInput();
        IntentBuilder intentBuilder = new IntentBuilder.Builder()
                .setType(3)
                .setTargetClass(AlbumGalleryActivity.class).build();
        ActivityNavigator.getInstance().setBuilder(intentBuilder);
        // The navigator uses the builder set on the line above, so both calls must stay in this
        // order and on the same singleton.
        ActivityNavigator.getInstance().navigateToCardEdit(this);
        ActivityTransition.slideInFromRight(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebug("CardEditActivity", "onActivityResult , requestCode: " + requestCode + " , resultCode: " + resultCode);
        // Accepts only a successful result whose request code equals the low 16 bits of
        // AlbumGalleryActivity's class hash, since Android request codes are limited to 16 bits.
        // Example: a hash of 0x12345678 matches the code 0x5678.
        if (requestCode == (AlbumGalleryActivity.class.hashCode() & 0xffff) && resultCode == RESULT_OK) {
            presenter.onRestoreState(data.getExtras());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void initViews() {
        // The layout is set here rather than in onCreate, so every findViewById in this class
        // depends on initViews having run.
        setContentView(R.layout.activity_card_edit2);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_card_edit_toolbar);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.card_recycler_view);

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before calling the controller, so onNext runs only
                // once, after the first layout pass when sizes are known.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                presenter.onNext();
            }
        });

        recyclerView.addOnLayoutChangeListener((View  v,int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            // Runs on every layout change and hands the list's new and old bottom edges to the
            // controller.
            presenter.checkScrollThreshold(bottom,oldBottom);
        });

        layoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        photoAdapter = new NameCardAdapter(recyclerView);
        // A tapped card reports its position and item id to the controller.
        photoAdapter.setOnCardSelectedListener((position, itemId) -> {
            presenter.onPositionSelected(position, itemId);
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(photoAdapter);
        snapHelper = new CardSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // Starts with position 4 selected and scrolled to.
        setColumnCount(4);

        addPhotoButton = findViewById(R.id.card_photo_add_button);
        addPhotoButton.setOnClickListener(view -> openAlbumGallery());

        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        // Sizes the button at 80 units of a 360-unit screen width, in integer pixels, multiplying
        // first to keep precision. Example: 1080 px gives a 240 px square with a 48 px top margin.
        int targetWidth = deviceWidth * 80 / 360;

        ConstraintLayout.LayoutParams addPhotoButtonParams = (ConstraintLayout.LayoutParams)addPhotoButton.getLayoutParams();
        addPhotoButtonParams.width = targetWidth;
        addPhotoButtonParams.height = targetWidth;
        addPhotoButtonParams.topMargin = targetWidth / 5;
        addPhotoButton.setLayoutParams(addPhotoButtonParams);
    }

    void initEditTexts() {
        // Upper limit for the error text size computed below.
        int defaultTextSize = 12;
        // Each field gets one sixth of the scroll view height. Before layout, getHeight is 0 and
        // every size would be 0. Example: 900 gives 150, a text size of pxToSp(30) and an error
        // size of pxToSp(21), capped at 12.
        int lLayoutHeight = findViewById(R.id.card_scrollView).getHeight() / 6;

        // Every field shares one listener that forwards its id and text to the controller.
        CustomTextInputLayout.TextChangeListener textChangeListener = (lEditTextId, strText) -> presenter.onTextEdited(lEditTextId, strText);
        float fTextSize = DensityUtils.pxToSp(this,lLayoutHeight/5);
        float fErrorSize = DensityUtils.pxToSp(this,lLayoutHeight/7);
        if(fErrorSize > defaultTextSize) {
            fErrorSize = defaultTextSize;
        }
        AppLogger.logDebug("CardEditActivity", "initEditText , lLayoutHeight: " + lLayoutHeight + " fTextSize: " + fTextSize + " , fErrorSize: " + fErrorSize);

        DisplayMetrics metric = getResources().getDisplayMetrics();
        AppLogger.logDebug("CardEditActivity","density: " + metric.density + " scaledDensity: " + metric.scaledDensity + " , densityDpi: " + metric.densityDpi);
        findEditText(R.id.card_TextInputLayout1).configureStyle(lLayoutHeight, R.drawable.gallery_namecard_name, R.string.E05003_01, fTextSize, fErrorSize, textChangeListener);
        findEditText(R.id.card_TextInputLayout2).configureStyle(lLayoutHeight, R.drawable.gallery_namecard_title, R.string.E05003_02, fTextSize, fErrorSize, textChangeListener);
        findEditText(R.id.card_TextInputLayout3).configureStyle(lLayoutHeight, R.drawable.gallery_namecard_company, R.string.E05003_03, fTextSize, fErrorSize, textChangeListener);
        findEditText(R.id.card_TextInputLayout4).configureStyle(lLayoutHeight, R.drawable.gallery_namecard_address, R.string.E05003_04, fTextSize, fErrorSize, textChangeListener);
        // The phone and email fields also get a string of accepted characters and a flag; the
        // other four use configureStyle without them.
        findEditText(R.id.card_TextInputLayout5).configure(lLayoutHeight, R.drawable.gallery_namecard_phone, R.string.E05003_05, fTextSize, fErrorSize, textChangeListener, "1234567890- +.(/)N,*;#", true);
        findEditText(R.id.card_TextInputLayout6).configure(lLayoutHeight, R.drawable.gallery_namecard_email, R.string.E05003_06, fTextSize, fErrorSize, textChangeListener, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_-@.", false);
    }

    void setPhotoBackground(android.support.v4.graphics.drawable.RoundedBitmapDrawable drawable) {
        // The fixed icon goes in front, and the given rounded drawable is set behind it.
        addPhotoButton.setImageResource(R.drawable.gallery_namecard_photo);
        addPhotoButton.setBackground(drawable);
    }

    void updateSpacing() {
        // One tenth of the list's inner height. Example: a height of 1000 with 20 px of top and
        // bottom padding gives 96.
        photoAdapter.setCardHeight((recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom()) / 10);
    }

    void requestListFocus() {
        recyclerView.requestFocus();
    }

    void clearEditText(int lEditTextId) {
        // Calls showKeyboard on the field; the confirm dialogs reach this from their positive
        // button.
        findEditText(lEditTextId).showKeyboard();
    }

    void showCharCount(int lEditTextId, int lCharCount){
        switch (lEditTextId){
            case R.id.card_TextInputLayout1:
                // The same formatted message is passed twice, the second time wrapped in
                // full-width parentheses. Each field has its own format string, and unknown ids
                // are ignored.
                findEditText(lEditTextId).setErrorMessages(String.format(getString(R.string.E05003_08), lCharCount),
                        "（" + String.format(getString(R.string.E05003_08), lCharCount) + "）");
                break;
            case R.id.card_TextInputLayout2:
                findEditText(lEditTextId).setErrorMessages(String.format(getString(R.string.E05003_09), lCharCount),
                        "（" + String.format(getString(R.string.E05003_09), lCharCount) + "）");
                break;
            case R.id.card_TextInputLayout3:
                findEditText(lEditTextId).setErrorMessages(String.format(getString(R.string.E05003_10), lCharCount),
                        "（" + String.format(getString(R.string.E05003_10), lCharCount) + "）");
                break;
            case R.id.card_TextInputLayout4:
                findEditText(lEditTextId).setErrorMessages(String.format(getString(R.string.E05003_11), lCharCount),
                        "（" + String.format(getString(R.string.E05003_11), lCharCount) + "）");
                break;
            case R.id.card_TextInputLayout5:
                findEditText(lEditTextId).setErrorMessages(String.format(getString(R.string.E05003_12), lCharCount),
                        "（" + String.format(getString(R.string.E05003_12), lCharCount) + "）");
                break;
            case R.id.card_TextInputLayout6:
                findEditText(lEditTextId).setErrorMessages(String.format(getString(R.string.E05003_13), lCharCount),
                        "（" + String.format(getString(R.string.E05003_13), lCharCount) + "）");
                break;
            default:
                break;
        }
    }

    void showErrorState(int lEditTextId,boolean bIsShow){
        AppLogger.logDebug("CardEditActivity","showErrorMessage , lEditTextId: " + lEditTextId + " , bIsShow: " + bIsShow);
        findEditText(lEditTextId).setError(bIsShow);
    }

    int getPhotoWidth() {
        // Asks the adapter for the item id at the selected position and casts it to int.
        int photoWidth = (int) photoAdapter.getItemId(getColumnCount());
        return photoWidth;
    }

    int getColumnCount() {
        // Returns the adapter's selected position.
        return photoAdapter.getSelectedPosition();
    }

    void setColumnCount(int lColumns) {
        // Scrolls first, then marks the same position as selected in the adapter.
        recyclerView.scrollToPosition(lColumns);
        photoAdapter.setSelectedPosition(lColumns);

    }

    void setEditTextValue(int lEditTextId, String strEditTextValue) {
        findEditText(lEditTextId).setText(strEditTextValue);
    }

    void showTemplatePreview(int lTemplateId) {
        ImageView lPreviewImage = new ImageView(this);
        // preview images are consecutive resources starting at this id
        lPreviewImage.setImageResource(2131099907 + lTemplateId);

        Dialog lPreviewDialog = new Dialog(this);
        // WRAP_CONTENT on both axes, so the dialog takes the image's own size.
        lPreviewDialog.setContentView(lPreviewImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lPreviewDialog.show();
    }

    void showExitDialog() {
        // A negative answer calls handleResult(false) and a positive one handleResult(true); the
        // controller decides what each means.
        MessageDialog messageDialog = new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M019_00)
                .setNegativeButtonResId(R.string.M019_02, (dialogInterface, i) -> {
                    presenter.handleResult(false);
                }).setPositiveButtonResId(R.string.M019_01, (dialogInterface, i) -> {
                    presenter.handleResult(true);
                }).create();
        messageDialog.show(getSupportFragmentManager(), "dialog");
    }

    void showValidationDialog(int lEditTextId) {
        // Each field id picks its own message and action string pair; unknown ids show nothing.
        switch (lEditTextId) {
            case R.id.card_TextInputLayout1:
                showConfirmDialog(R.string.M023_00, R.string.M023_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout2:
                showConfirmDialog(R.string.M024_00, R.string.M024_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout3:
                showConfirmDialog(R.string.M025_00, R.string.M025_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout4:
                showConfirmDialog(R.string.M026_00, R.string.M026_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout5:
                showConfirmDialog(R.string.M027_00, R.string.M027_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout6:
                showConfirmDialog(R.string.M028_00, R.string.M028_01, lEditTextId);
                break;
            default:
                break;
        }
    }

    void showClearDialog(int lEditTextId) {
        // Same mapping as showValidationDialog, with a separate set of strings.
        switch (lEditTextId) {
            case R.id.card_TextInputLayout1:
                showConfirmDialog(R.string.M030_00, R.string.M030_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout2:
                showConfirmDialog(R.string.M031_00, R.string.M031_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout3:
                showConfirmDialog(R.string.M032_00, R.string.M032_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout4:
                showConfirmDialog(R.string.M033_00, R.string.M033_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout5:
                showConfirmDialog(R.string.M034_00, R.string.M034_01, lEditTextId);
                break;
            case R.id.card_TextInputLayout6:
                showConfirmDialog(R.string.M035_00, R.string.M035_01, lEditTextId);
                break;
            default:
                break;
        }
    }

    void showConfirmDialog(int lContentId, int lActionId, int lEditTextId) {
        // The negative button has no text resource and an empty handler; only the positive action
        // reaches clearEditText for the given field.
        MessageDialog messageDialog = new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(lContentId)
                .setNegativeButton(null, (dialogInterface, i) -> {
                }).setPositiveButtonResId(lActionId, (dialogInterface, i) -> {
                    clearEditText(lEditTextId);
                }).create();
        messageDialog.show(getSupportFragmentManager(), "dialog");
    }

    void showDiscardDialog() {
        // Confirming reopens the album gallery through openAlbumGallery, including its input
        // disabling and navigation.
        MessageDialog messageDialog = new MessageDialog.MessageDialogBuilder(this)
                .setMessageResId(R.string.M021_00)
                .setNegativeButton(null, (dialogInterface, i) -> {
                }).setPositiveButtonResId(R.string.M021_01, (dialogInterface, i) -> {
                    openAlbumGallery();
                }).create();
        messageDialog.show(getSupportFragmentManager(), "dialog");
    }
}
