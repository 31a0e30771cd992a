/*
 * Hosts the frame editor: a MotionView, a toolbar whose navigation and menu clicks go to a
 * FrameController, and a child FrameListFragment. setLaunchArgs must be called before
 * onViewCreated, because the controller captures launchArgs when it is built there. initEditor
 * then runs and loads the launch image through addSticker. Each frame picked in the child list
 * reaches addStickerResource as a drawable resource id. The controller later calls
 * applyTextConstraint, showDialog and getResultBitmap back on this fragment.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.frame;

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
import com.huawei.cv80.printer_huawei.abroad.util.PhotoManager;
import com.huawei.cv80.printer_huawei.abroad.widget.LoadingDialog;

import team.uptech.motionviews.widget.MotionView;
import team.uptech.motionviews.widget.a_2;

public class FrameEditFragment extends Fragment {

    private UI_FrameActivity activity;
    private MotionView motionView;
    private FrameController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a UI_FrameActivity, or this cast throws ClassCastException.
        activity = (UI_FrameActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.flagment_edit_motionview,
                container,
                false);
    }

    /**
     * May be null when the activity had no intent extras, in which case initEditor does nothing.
     */
    private Bundle launchArgs;

    public void setLaunchArgs(Bundle args) {
        launchArgs = args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        motionView = view.findViewById(R.id.main_motion_view);

        // The controller exists only from here on, which is why the toolbar listeners that call it
        // are attached afterwards.
        controller = new FrameController(activity, this, launchArgs);

        Toolbar myToolbar = view.findViewById(R.id.my_toolbar);
        myToolbar.inflateMenu(R.menu.menu_edit_sticker_toolbar);
        myToolbar.setTitle(R.string.E06004_00);
        myToolbar.setNavigationOnClickListener(v -> controller.goBack());
        myToolbar.setOnMenuItemClickListener(item -> controller.handleMenuItem(item.getItemId()));

        FrameListFragment frameListFragment = new FrameListFragment();
        Bundle bundle = new Bundle();
        // Uses the same width-greater-than-height test as FrameController, so the list and the
        // aspect ratio agree on orientation.
        bundle.putBoolean("ARG_IS_LANDSCAPE", PhotoManager.getInstance().getWidth() > PhotoManager.getInstance().getHeight());
        frameListFragment.setArguments(bundle);
        // The list position is ignored and only the resource id is forwarded. For the first row
        // that id is 0.
        frameListFragment.setListener((position, imgPath) -> addStickerResource(imgPath));
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.FL_Fragment_Container, frameListFragment)
                .commit();
        // commit is asynchronous, so initEditor may run before the child list has created its
        // view.
        controller.initEditor();
    }

    /**
     * The image path is passed together with its EXIF rotation in degrees from ExifHelper.
     */
    public void addSticker(String path) {
        a_2
                .a(motionView, path, ExifHelper.getRotationDegrees(path));
    }

    private void addStickerResource(int imgPath) {
        a_2
                .a(getContext(), motionView, imgPath);
    }

    public Bitmap getResultBitmap() {

        Bitmap croppedBitmap = a_2.b(motionView);
        return croppedBitmap;
    }

    /**
     * ratio uses ConstraintSet's "width:height" string form. Cloning the current layout first
     * means only main_motion_view's dimension ratio changes. The layout is found through the
     * activity, not this fragment's view.
     */
    public void applyTextConstraint(String ratio) {
        ConstraintLayout layout = getActivity().findViewById(R.id.text_constraint_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.setDimensionRatio(R.id.main_motion_view, ratio);
        layout.setConstraintSet(constraintSet);
    }

    boolean showDialog() {
        // An existing dialog is reused by its tag, and it is shown only if it is not already
        // visible. The return value tells the caller whether it was just shown.
        LoadingDialog d = (LoadingDialog) getChildFragmentManager().findFragmentByTag("dialog");
        if (d == null) {
            d = new LoadingDialog();
        }
        if (!d.isVisible()) {
            d.show(this.getChildFragmentManager(), "dialog");
            return true;
        } else {
            return false;
        }
    }
}
