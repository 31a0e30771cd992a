package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.huawei.cv80.printer_huawei.abroad.R;

/**
 * This {@code Fragment} displays an {@code EditText} for the user to type
 * text into it.
 */
public class TextEditFragment extends Fragment {
	/**
	 * Callback when action correctly triggered.
	 */
	private OnTextConfirmListener listener;

	/**
	 * Starting text.
	 */
	private String startingText;

	/**
	 * Initializes a new EditText fragment.
	 */
	public TextEditFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		// When arguments exist, this overwrites any value from setStartingText, and writes null if
		// the key is missing.
		if (args != null) startingText = args.getString("ARG_STARTING_TEXT");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.flagment_edit_text, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		//Set up toolbar.
		Toolbar toolbar = view.findViewById(R.id.my_toolbar);
		// This reuses the sticker toolbar menu.
		toolbar.inflateMenu(R.menu.menu_edit_sticker_toolbar);
		toolbar.setTitle(R.string.T06009_00);
		toolbar.setNavigationOnClickListener(
				v -> closeEditor(false));
		// Every menu item confirms, whatever its id.
		toolbar.setOnMenuItemClickListener(item -> {
			closeEditor(true);
			return true;
		});
		//Instantiate controls.
		editText = view.findViewById(R.id.ET_editor_text);
		// A null starting text leaves the box empty.
		editText.setText(startingText);
		// Focus is requested first, because showSoftInput acts on the focused view.
		editText.requestFocus();
		//Display the keyboard.
		((InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		// Back while the keyboard is open closes the editor without saving, not just the keyboard.
		editText.setOnBackKeyListener(() -> closeEditor(false));
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Sets the starting text which will be displayed.
	 *
	 * @param startingText Text which will initially show up in the editor box.
	 */
	public void setStartingText(String startingText) {
		this.startingText = startingText;
	}

	/*
	 * Closes the keyboard and leave edit mode.
	 */
	private void closeEditor(boolean saveChanges) {
		// Signal modified text.
		if (saveChanges) {
			// The listener receives the text before the keyboard is hidden and the editor is
			// removed.
			if (listener != null) listener.onTextEntered(editText
					.getText().toString());
		}
		// Hide the keyboard.
		((InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		//Return to control panel.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	public void setListener(OnTextConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * {@code OnTextConfirmListener} listens for the user confirming the
	 * entered text.
	 */
	public interface OnTextConfirmListener {
		/**
		 * Callback when user confirms the entered text.
		 *
		 * @param text The text which user entered.
		 */
		void onTextEntered(String text);
	}

	/**
	 * Typed as UI_ImeEditText for its setOnBackKeyListener.
	 */
	private UI_ImeEditText editText;
}
