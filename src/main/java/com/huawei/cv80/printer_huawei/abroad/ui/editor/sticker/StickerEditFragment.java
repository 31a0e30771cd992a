package com.huawei.cv80.printer_huawei.abroad.ui.editor.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.util.ExifHelper;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;

import team.uptech.motionviews.widget.MotionView;

/**
 * {@code UI_StickerActivity} will place this fragment in its layout. It is used
 * to apply stickers to image (or any other {@code MotionView} component).
 */
public class StickerEditFragment extends Fragment {
    /**
     * Sticker handler will do the majority of work.
     */
    private StickerActionHandler controller;
    /**
     * Activity of this fragment.
     */
    private UI_StickerActivity activity;
    /**
     * MotionView to which stickers will be added.
     */
    private MotionView motionView;

    /**
     * Parameters of the editing task.
     */
    private Bundle extras;

    /**
     * Creates a new {@code StickerEditFragment}.
     */
    public StickerEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with a ClassCastException unless this fragment is attached to a
        // UI_StickerActivity.
        activity = (UI_StickerActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flagment_edit_motionview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Extract components.
        this.motionView = view.findViewById(R.id.main_motion_view);
        //Initialize page controller.
        this.controller = new StickerActionHandler(this.activity, this, this.extras);
        //Set up toolbar.
        Toolbar toolbar = view.findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_edit_sticker_toolbar);
        toolbar.setTitle(R.string.E06005_00);
        // Navigation closes the editor without saving anything.
        toolbar.setNavigationOnClickListener(v -> controller.goBack());
        // handleMenuItem returns false for every id but item_ok, so other items stay unhandled.
        toolbar.setOnMenuItemClickListener(item -> controller.handleMenuItem(
                item.getItemId()));
        //Add panel fragment.
        StickerPanelFragment panelFragment = (StickerPanelFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.FL_Fragment_Container);
        boolean isNewPanel = panelFragment == null;
        if (isNewPanel) {
            panelFragment = new StickerPanelFragment();
        }
        // The list position is ignored; only the drawable resource id is added.
        panelFragment.setListener((position, resId) ->
            //Add selected sticker.
                addStickerResource(resId));
        // The panel uses the child fragment manager, so it is removed together with this fragment.
        if (isNewPanel) {
            this.getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.FL_Fragment_Container,
                            panelFragment)
                    .commit();
        }
        //Perform additional initializing.
        this.controller.initialize();
    }

    /**
     * Sets the extra parameters of this editing fragment.
     *
     * @param extras The parameters of this editing session.
     */
    public void setExtras(Bundle extras) {
        // Must be called before the view is created, because onViewCreated hands this bundle to
        // the controller.
        this.extras = extras;
    }

    /**
     * Adds a sticker to image.
     *
     * @param imageFile File path of the sticker image.
     */
    public void addSticker(String imageFile) {
        //Add the image file to the view.
        team.uptech.motionviews.widget.a_2.a(
                this.motionView,
                imageFile, ExifHelper.getRotationDegrees(imageFile));
    }

    /**
     * Adds a sticker to image using a resource id.
     *
     * @param resId Android resource id for the desired sticker.
     */
    private void addStickerResource(int resId) {
        //Add the resource image to the view.
        team.uptech.motionviews.widget.a_2.b(
                this.getContext(),
                this.motionView, resId);
    }

    /**
     * Exports the final image with applied stickers.
     *
     * @return New image with applied stickers.
     */
    public Bitmap exportBitmap() {
        //Export the image stored in main area.
        return team.uptech.motionviews.widget.a_2.b(this.motionView);
    }

    /**
     * Overrides existing sticker drawing area.
     *
     * @param ratio Ratio string in {width:height} format. Must be separated
     *              by ':'.
     */
    public void applyText(String ratio) {
        //Get constraint layout.
        ConstraintLayout cLayout =
                this.getActivity().findViewById(R.id.text_constraint_layout);
        //Change aspect ratio of image at runtime.
        ConstraintSet set
                = new ConstraintSet();
        //Copy existing constraints.
        set.clone(cLayout);
        //Apply new aspect ratio.
        set.setDimensionRatio(R.id.main_motion_view, ratio);
        //Enable the changes.
        cLayout.setConstraintSet(set);
    }

    /**
     * Displays a loading screen to tell the user that processing is occurring.
     * If already visible, no action will be taken.
     *
     * @return Whether a dialog is created. If already visible, method will
     * return {@code false}.
     */
    boolean showDialogIfNotVisible() {
        //Prepare the dialog box.
        LoadingDialog dialog = (LoadingDialog) this.getChildFragmentManager()
                .findFragmentByTag("dialog");
        //Check if the dialog needs creation.
        if (dialog == null) {
            // A dialog created here is not yet shown, so isVisible is false and it is shown below.
            dialog = new LoadingDialog();
        }
        //If Dialog is already visible, do nothing.
        if (dialog.isVisible()) {
            // Returning false tells handleMenuItem not to start a second save while one is
            // running.
            return false;
        }
        //Otherwise, show the dialog.
        dialog.show(this.getChildFragmentManager(), "dialog");
        // The "dialog" tag is how the next call finds this same instance.
        return true;
    }
}
