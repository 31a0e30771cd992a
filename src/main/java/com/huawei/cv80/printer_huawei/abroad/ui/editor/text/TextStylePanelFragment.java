/*
 * Bottom panel for text style, made of a horizontal font list and a color picker. Both forward
 * their choices to the single StyleChangeListener set by the parent, and choices made before a
 * listener is set are dropped. The font highlighted at start comes from the ARG_STARTING_INDEX
 * argument.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.cv80.printer_huawei.abroad.R;

public class TextStylePanelFragment extends Fragment {

    private RecyclerView fontList;
    private UI_ColorPickerView colorPicker;

    private FontListAdapter fontAdapter;

    private StyleChangeListener listener;
    /**
     * Stays 0 when there are no arguments, as with createStylePanel in TextEditorFragment, so the
     * first font starts highlighted.
     */
    private int startingIndex;

    public interface StyleChangeListener {
        void onFontChanged(int fontIndex, String fontFamily);

        void onColorChanged(int color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            startingIndex = args.getInt("ARG_STARTING_INDEX");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.text_recycler_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        fontList = view.findViewById(R.id.RV_Recycler_List);
        fontList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets the starting index so that row is blue on first bind.
        fontAdapter = new FontListAdapter(getContext(), startingIndex);
        fontAdapter.setItemClickListener((holder, position, fontFamily) -> {
            // The null check lets the panel work with no listener set, and the adapter's own
            // highlight still moves.
            if (listener != null) listener.onFontChanged(position, fontFamily);
        });
        fontList.setAdapter(fontAdapter);

        colorPicker = view.findViewById(R.id.CPV_ColorPickerView);
        // Color changes pass straight through; this panel stores no color state.
        colorPicker.setonColorChangeListener(color -> {
            if (listener != null) listener.onColorChanged(color);
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setStyleListener(StyleChangeListener listener) {
        this.listener = listener;
    }
}
