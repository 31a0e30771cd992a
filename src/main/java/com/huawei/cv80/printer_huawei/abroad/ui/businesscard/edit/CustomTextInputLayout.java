/*
 * An input field that stacks an EditText at the top and a status TextView at the bottom inside a
 * FrameLayout. It reports each accepted edit to a TextChangeListener, with the view's id. setError
 * switches the background tint and the status text between the error and normal messages. The
 * status text's colour doubles as the error flag that setErrorMessages and afterTextChanged read.
 * While in error, the field refuses edits that lengthen the text.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.cv80.printer_huawei.abroad.util.ImageUtils;

public class CustomTextInputLayout extends FrameLayout implements TextWatcher {

    /**
     * Also serves as the error-state marker: the code compares the status text's current colour
     * with this value.
     */
    private static final int errorColor = Color.rgb(250, 42, 45);

    private EditText editText;
    private TextChangeListener listener;
    private TextView errorText;
    private ColorFilter defaultColorFilter;

    private String errorMessage;
    private String normalMessage;

    private Context context;

    /**
     * The last text passed to the listener; it is null until the first accepted change.
     */
    private String lastText;

    public CustomTextInputLayout(Context context) {
        super(context);

        init(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CustomTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        editText = new EditText(context);
        addView(editText);

        LayoutParams editTextLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);

        editText.setLayoutParams(editTextLayoutParams);
        editText.addTextChangedListener(this);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setLines(2);
        editText.setSelectAllOnFocus(true);

        // Captured from the mutated background before any error tint is applied, so
        // setError(false) can restore it. mutate keeps the tint from reaching other views that
        // share the drawable's state.
        defaultColorFilter = editText.getBackground().mutate().getColorFilter();

        errorText = new TextView(context);
        addView(errorText);

        LayoutParams errorTextLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        errorTextLayoutParams.bottomMargin = (int) ImageUtils.dpToPx(8.0f, getContext());

        errorText.setLayoutParams(errorTextLayoutParams);
        errorText.setTextColor(Color.GRAY);
    }

    public void configure(int height, int icon, int hint, float textSize, float errorSize,
                          TextChangeListener listener, String digits, boolean decimal) {
        // Applies the style first, then the key listener and keyboard class.
        configureStyle(height, icon, hint, textSize, errorSize, listener);
        setDigitsAndInputType(digits, decimal);
    }

    public void configureStyle(int height, int icon, int hint,
                              float textSize, float errorSize, TextChangeListener listener) {
        setHeight(height);
        setIcon(icon);
        setHint(hint);
        setTextSize(textSize);
        setErrorSize(errorSize);
        setListener(listener);
    }

    public void setHeight(int height) {
        // Copies the current width and height into LinearLayout params, so the view must already
        // have layout params. Only the height is then replaced.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getLayoutParams());
        layoutParams.height = height;

        setLayoutParams(layoutParams);
    }

    public void setIcon(int icon) {
        // Uses the relative end slot, so the icon sits right in left-to-right layouts and left in
        // right-to-left ones.
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);
    }

    public void setHint(int hint) {
        editText.setHint(hint);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setTextSize(float size) {
        editText.setTextSize(size);
    }

    public void setErrorMessages(String errorMessage, String normalMessage) {
        this.errorMessage = errorMessage;
        this.normalMessage = normalMessage;

        // Picks the message that matches the current state, so setting new messages neither enters
        // nor leaves the error state.
        if (errorText.getCurrentTextColor() == errorColor) {
            errorText.setText(this.errorMessage);
        } else {
            errorText.setText(this.normalMessage);
        }
    }

    public void setError(boolean isError) {
        if (isError) {
            editText.getBackground().mutate().setColorFilter(errorColor, PorterDuff.Mode.SRC_ATOP);
            errorText.setTextColor(errorColor);
            errorText.setText(errorMessage);
        } else {
            editText.getBackground().mutate().setColorFilter(defaultColorFilter);
            errorText.setTextColor(Color.GRAY);
            errorText.setText(normalMessage);
        }
    }

    public void setErrorSize(float size) {
        errorText.setTextSize(size);
    }

    public void setDigitsAndInputType(String digits, boolean decimal) {
        // Only characters in digits are accepted. setKeyListener sets an input type from the
        // listener, and setRawInputType then replaces it with the phone or text keyboard class
        // without changing the allowed characters.
        editText.setKeyListener(DigitsKeyListener.getInstance(digits));

        if (decimal) {
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public void setListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText != null && imm != null) {
            // The focus and soft-keyboard request run 100 ms later on the EditText's message
            // queue.
            editText.postDelayed(() -> {
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }, 100);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // While the error state is shown, the text may not grow beyond the last accepted value
        if (errorText.getCurrentTextColor() == errorColor && lastText != null
                && editable.toString().length() > lastText.length()) {
            // replace triggers afterTextChanged again. In that nested call the length equals
            // lastText's, so the else branch runs and the listener receives the restored text.
            editable.replace(0, editable.toString().length(), lastText);
        } else {
            lastText = editable.toString();

            if (listener != null) {
                listener.onFieldTextChanged(getId(), editable.toString());
            }
        }
    }

    public interface TextChangeListener {
        void onFieldTextChanged(int id, String text);
    }
}
