package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.huawei.cv80.printer_huawei.abroad.R;

/**
 * This {@code Fragment} displays a button for the user to add text.
 */
public class TextAddPanelFragment extends Fragment {
	/**
	 * Callback when action is active.
	 */
	private OnAddTextListener listener;


	/**
	 * Default constructor.
	 */
	public TextAddPanelFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.text_add_panel, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Set up button listener.
		Button button = view.findViewById(R.id.B_AddText);
		// Taps are forwarded through onAddText, which checks for a listener at that moment.
		button.setOnClickListener(v -> TextAddPanelFragment.this.onAddText());
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/*
	 * Notifies the listener that text should be added.
	 */
	private void onAddText() {
		// Without a listener, taps do nothing.
		if (listener != null) listener.onAddText();
	}

	/**
	 * The listener can be set at any time, because it is read when the button is tapped.
	 */
	public void setListener(OnAddTextListener listener) {
		this.listener = listener;
	}

	/**
	 * {@code OnAddTextListener} listens to user's click on the
	 * add text button.
	 */
	public interface OnAddTextListener {
		/**
		 * Callback when user clicks the add text button.
		 */
		void onAddText();
	}
}
