/*
 * Hosts the text-on-photo editor: a MotionView canvas, a toolbar, and a bottom panel that swaps
 * between a style panel and a text input panel. TextEditPresenter, built in onViewCreated, handles
 * the toolbar and the start-up work, and it calls back into the package-private methods here.
 * Every canvas change goes through static a_2 calls on motionView, some of them with fontProvider.
 * The host must be UI_TextActivity, and setArgs must run before the view is created, or the
 * presenter gets null args and skips its set-up.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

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
import team.uptech.motionviews.widget.a.c_2;
import team.uptech.motionviews.widget.a_2;

public class TextEditorFragment extends Fragment {

    /**
     * Given through setArgs and handed unchanged to the presenter.
     */
    private Bundle args;
    private UI_TextActivity activity;

    private MotionView motionView;
    private Fragment currentPanel;
    private team.uptech.motionviews.a.a_2 fontProvider;

    private TextEditPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is any other activity type.
        activity = (UI_TextActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flagment_edit_motionview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before the presenter is built, because initialize reaches motionView and
        // fontProvider through this fragment.
        initMotionView(view);
        presenter = new TextEditPresenter(activity, this, args);
        presenter.initialize();
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    private void initMotionView(View view) {
        motionView = view.findViewById(R.id.main_motion_view);
        motionView.setMotionViewCallback(new MotionView.a_2() {
            @Override
            public void a(c_2 entity) {
            }

            @Override
            public void a(int count) {
                // When a(int) reports a count of 1 or less, such as 0 or 1, the text input panel
                // replaces the current panel.
                if (count <= 1) {
                    switchPanel(true);
                }
            }

            @Override
            public void b(c_2 entity) {
            }

            @Override
            public void c(c_2 entity) {
                deselectSticker();
            }

            @Override
            public void d(c_2 entity) {
                openTextEditor();
            }
        });

        // Created here rather than in onCreate, so resetText and deselectSticker only work after
        // onViewCreated.
        fontProvider = new team.uptech.motionviews.a.a_2(getResources());

        Toolbar toolbar = view.findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.menu_edit_sticker_toolbar);
        toolbar.setTitle(R.string.E06006_00);
        toolbar.setNavigationOnClickListener(view1 -> presenter.onBack());
        // The menu result is the presenter's return value, which is true only for item_ok.
        toolbar.setOnMenuItemClickListener(item -> presenter.handleMenuItem(item.getItemId()));

        currentPanel = createStylePanel();
        // Uses add rather than replace because the container starts empty; later swaps in
        // switchPanel use replace.
        getChildFragmentManager().beginTransaction().add(R.id.FL_Fragment_Container, currentPanel).commit();
    }

    boolean showDialog() {
        // Looked up by tag so that repeated calls find the dialog already shown instead of
        // stacking a new one.
        LoadingDialog dialog = (LoadingDialog) getChildFragmentManager().findFragmentByTag("dialog");
        if (dialog == null) dialog = new LoadingDialog();

        boolean dialogShown = true;
        // Returns false only when the dialog is visible, and the presenter uses that to skip a
        // duplicate save.
        if (dialog.isVisible()) {
            dialogShown = false;
        } else {
            dialog.show(getChildFragmentManager(), "dialog");
        }

        return dialogShown;
    }

    /**
     * true shows the text input panel and false the style panel; each call builds a new fragment,
     * so no panel state carries over.
     */
    private void switchPanel(boolean enabled) {
        if (enabled) {
            currentPanel = createTextInputPanel();
        } else {
            currentPanel = createStylePanel();
        }

        getChildFragmentManager().beginTransaction().replace(R.id.FL_Fragment_Container, currentPanel).commit();
    }

    private Fragment createStylePanel() {
        TextStylePanelFragment panelFragment = new TextStylePanelFragment();
        panelFragment.setStyleListener(new TextStylePanelFragment.StyleChangeListener() {
            @Override
            public void onFontChanged(int index, String fontFamily) {
                setTextFamily(fontFamily);
            }

            @Override
            public void onColorChanged(int color) {
                setTextColor(color);
            }
        });
        return panelFragment;
    }

    private Fragment createTextInputPanel() {
        TextAddPanelFragment panelFragment = new TextAddPanelFragment();
        // After input, the default text is set again and the style panel comes back.
        panelFragment.setListener(() -> {
            resetText();
            switchPanel(false);
        });
        return panelFragment;
    }

    private void openTextEditor() {
        TextEditFragment textEditFragment = new TextEditFragment();
        textEditFragment.setStartingText(a_2.a(motionView));
        textEditFragment.setListener(this::updateText);
        // Uses the parent fragment manager so the editor fills the full-screen container; with
        // addToBackStack, Back removes it and shows this fragment again.
        getFragmentManager().beginTransaction().add(R.id.FL_Fragment_Full, textEditFragment).addToBackStack(null).hide(this).commit();
    }

    void applyTextFont(String resPath) {
        // The rotation read from the file at resPath is passed to the canvas together with the
        // path.
        int orientation = ExifHelper.getRotationDegrees(resPath);
        a_2.a(motionView, resPath, orientation);
    }

    void resetText() {
        a_2.a(motionView, fontProvider, getResources().getString(R.string.E06006_03));
    }

    Bitmap getBitmap() {
        return a_2.b(motionView);
    }

    void setAspectRatio(String ratio) {
        // Looks up the layout in the activity, so getActivity must be non-null and the layout must
        // hold main_motion_view.
        ConstraintLayout layout = getActivity().findViewById(R.id.text_constraint_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.setDimensionRatio(R.id.main_motion_view, ratio);
        layout.setConstraintSet(constraintSet);
    }

    private void deselectSticker() {
        a_2.a(motionView, fontProvider);
    }

    private void updateText(String text) {
        // An empty edit falls back to the default string, so this path never leaves the canvas
        // text empty.
        if (text.length() <= 0) {
            text = getResources().getString(R.string.E06006_03);
        }
        a_2.a(motionView, text);
    }

    private void setTextFamily(String fontFamily) {
        a_2.b(motionView, fontFamily);
    }

    private void setTextColor(int color) {
        a_2.a(motionView, color);
    }

}
