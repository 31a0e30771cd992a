/*
 * Holds the edit screen's state: one text item per field id, the photo path and a position, and
 * checks each text against a CardTemplate. Field ids map to the template's text specs. A field
 * overflows when its spec limits the character count through getLineSpacing, or, when that value
 * is not positive, when a StaticLayout of the text needs more lines than getMaxLines. The
 * first-match finders scan the items in the order they were added and return 0 when nothing
 * matches.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit;

import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template.CardTemplate;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template.CardTemplate.TextSpec;

import java.io.File;
import java.util.ArrayList;

import team.uptech.motionviews.utils.TypefaceProvider;

class CardEditModel {

    int position;
    String photoPath;

    private ArrayList<TextItem> items;

    CardEditModel() {
        this.items = new ArrayList<>();
    }

    boolean isComplete() {
        return !hasPhotoFile() || findFirstEmptyFieldId() > 0;
    }

    boolean hasPhotoFile() {
        return photoPath != null && new File(photoPath).exists();
    }

    int findFirstEmptyFieldId() {
        int result = 0;

        for (int i = 0; i < items.size(); i++) {
            // A null text and an empty text both count as empty.
            if (items.get(i).text == null || items.get(i).text.length() == 0) {
                result = items.get(i).fieldId;
                break;
            }
        }

        return result;
    }

    void reset() {
        for (TextItem item: items) {
            item.text = "";
        }

        // The items stay registered; only their text is cleared.
        photoPath = "";
        position = 4;
    }

    void addItem(int fieldId, String text) {
        items.add(new TextItem(fieldId, text));
    }

    String getText(int fieldId) {
        return findItemById(fieldId).text;
    }

    void setText(int id, String text) {
        findItemById(id).text = text;
    }

    /**
     * A linear search in which, on duplicate ids, the first item added wins; an id never added
     * throws, so getText and setText fail for unregistered fields.
     */
    private TextItem findItemById(int id) {
        TextItem item = null;

        for (TextItem i: items) {
            if (i.fieldId == id) {
                item = i;
                break;
            }
        }

        if (item != null) {
            return item;
        } else {
            throw new RuntimeException("unknown id in findEditTextItemById");
        }
    }

    int findFirstErrorId(CardTemplate template) {
        int result = 0;

        for (int i = 0; i < items.size(); i++) {
            if (isOverflowing(items.get(i), template)) {
                result = items.get(i).fieldId;
                break;
            }
        }

        return result;
    }

    boolean hasFieldOverflow(int id, CardTemplate template) {
        return isOverflowing(findItemById(id), template);
    }

    ArrayList<Integer> getItemIds() {
        ArrayList<Integer> result = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            result.add(items.get(i).fieldId);
        }

        return result;
    }

    TextSpec getFieldStyle(int id, CardTemplate template) {
        TextSpec spec;

        switch (id) {
            case R.id.card_TextInputLayout1:
                spec = template.getName();
                break;
            case R.id.card_TextInputLayout2:
                spec = template.getJobTitle();
                break;
            case R.id.card_TextInputLayout3:
                spec = template.getCompany();
                break;
            case R.id.card_TextInputLayout4:
                spec = template.getAddress();
                break;
            case R.id.card_TextInputLayout5:
                spec = template.getPhone();
                break;
            case R.id.card_TextInputLayout6:
                spec = template.getEmail();
                break;
            // Any other id yields null, which isOverflowing treats as never overflowing.
            default:
                spec = null;
        }

        return spec;
    }

    private boolean isOverflowing(TextItem item, CardTemplate template) {
        boolean result = false;
        String text = item.text;
        TextSpec spec = getFieldStyle(item.fieldId, template);

        // A spec whose getMaxLines is 0 or less is never checked. With getLineSpacing 20, a
        // 25-character entry overflows whatever its width.
        if (spec != null && spec.getMaxLines() > 0) {
            if (spec.getLineSpacing() > 0) {
                if (text != null && text.length() > spec.getLineSpacing()) {
                    result = true;
                }
            } else {
                // Lay the text out at print size and compare the resulting line count
                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                // Width and text size both scale from 1664; a spec scale of 0.5 gives a layout 832
                // pixels wide.
                int width = (int) (1664 * spec.getScale());

                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(1664 * spec.getStyle().getTextSize());
                textPaint.setColor(spec.getStyle().getColor());
                textPaint.setTypeface(TypefaceProvider.getTypeface(spec.getStyle().getFontFamily()));

                StaticLayout layout = new StaticLayout(text, textPaint, width, spec.getStyle().getAlignment(), 1.0f, 1.0f, false);
                if (layout.getLineCount() > spec.getMaxLines()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A field id paired with its current text, which setText and reset overwrite in place.
     */
    class TextItem {

        int fieldId;
        String text;

        TextItem(int fieldId, String text) {
            this.fieldId = fieldId;
            this.text = text;
        }
    }
}
