/*
 * Maps a card drawable id to a new instance of the matching card template, built with the given
 * resources. Each of the ten templates accepts two ids, a gallery_namecard one and a card one, so
 * either form of the same design yields the same template class.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template;

import android.content.res.Resources;

import com.huawei.cv80.printer_huawei.abroad.R;

public class TemplateFactory {
    private Resources resources;

    public TemplateFactory(Resources resources) {
        this.resources = resources;
    }

    /**
     * Returns a fresh template on each call. Any id not listed returns null, so callers must check
     * the result.
     */
    public CardTemplate createTemplate(int resourceId) {
        CardTemplate cardTemplate = null;
        // Switching on R.drawable values works because resource ids in an app module are
        // compile-time constants.
        switch (resourceId) {
            case R.drawable.gallery_namecard_01:
            case R.drawable.card_01:
                cardTemplate = new Template01(resources);
                break;
            case R.drawable.gallery_namecard_02:
            case R.drawable.card_02:
                cardTemplate = new Template02(resources);
                break;
            case R.drawable.gallery_namecard_03:
            case R.drawable.card_03:
                cardTemplate = new Template03(resources);
                break;
            case R.drawable.gallery_namecard_04:
            case R.drawable.card_04:
                cardTemplate = new Template04(resources);
                break;
            case R.drawable.gallery_namecard_05:
            case R.drawable.card_05:
                cardTemplate = new Template05(resources);
                break;
            case R.drawable.gallery_namecard_06:
            case R.drawable.card_06:
                cardTemplate = new Template06(resources);
                break;
            case R.drawable.gallery_namecard_07:
            case R.drawable.card_07:
                cardTemplate = new Template07(resources);
                break;
            case R.drawable.gallery_namecard_08:
            case R.drawable.card_08:
                cardTemplate = new Template08(resources);
                break;
            case R.drawable.gallery_namecard_09:
            case R.drawable.card_09:
                cardTemplate = new Template09(resources);
                break;
            case R.drawable.gallery_namecard_10:
            case R.drawable.card_10:
                cardTemplate = new Template10(resources);
                break;
            default:
                break;
        }
        return cardTemplate;
    }
}
