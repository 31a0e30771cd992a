/*
 * Starts activities from a shared navigator using the Intent, extras, target class and type held
 * by an IntentBuilder. Callers must pass a builder with setBuilder before setExtras or any
 * navigate method, since each dereferences it. navigateToHome and navigateToCardEdit both launch
 * the builder's target class from the given activity. navigateFromGallery ignores the target class
 * and picks the destination from the builder's type.
 */
package com.huawei.cv80.printer_huawei.abroad.util.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.crop.CardCropActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.edit.CardEditActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.collage.CollageActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.credentials.ideditview.IdEditViewActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.editor.galleryprint.GalleryPrintActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.gallery.AlbumGalleryActivity;
import com.huawei.cv80.printer_huawei.abroad.ui.home.HomeActivity;

/**
 * Uses {@link IntentBuilder} to construct Intents and start activities.
 */
public class ActivityNavigator {

    private static ActivityNavigator instance = null;
    private IntentBuilder builder = null;

    public static ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        return instance;
    }

    private ActivityNavigator() {
    }

    public void setBuilder(IntentBuilder builder) {
        this.builder = builder;
    }

    /**
     * Replaces the extras held by the IntentBuilder.
     *
     * @param extras Bundle built outside of this class with extras to added to the intent
     */
    public void setExtras(Bundle extras) {
        // Only the reference is stored; the extras reach the Intent when a navigate method runs,
        // so set them before navigating.
        this.builder.setExtras(extras);
    }

    public void navigateToHome(HomeActivity context) {
        navigate(context);
    }

    public void navigateToCardEdit(CardEditActivity context) {
        navigate(context);
    }

    private void navigate(Activity context) {
        // Extras are merged into the builder's single Intent, so keys set by an earlier navigation
        // through the same builder remain unless overwritten.
        if (this.builder.getExtras() != null) {
            this.builder.getIntent().putExtras(this.builder.getExtras());
        }
        this.builder.getIntent().setClass(context, this.builder.getTargetClass());

        Intent i = builder.getIntent();
        i.setComponent(new ComponentName(context, this.builder.getTargetClass()));
        // The request code is the target class's hash code masked to its low 16 bits, giving a
        // value from 0 to 65535; a hash of 0x12345678 becomes 0x5678, or 22136.
        context.startActivityForResult(i, this.builder.getTargetClass().hashCode() & 0xFFFF);
    }

    public void navigateFromGallery(AlbumGalleryActivity context) {
        ComponentName activity = null;
        if (this.builder.getExtras() != null) {
            this.builder.getIntent().putExtras(this.builder.getExtras());
        }

        // Type 1 opens image printing, 2 the ID edit view, 3 card cropping and 4 collage; any
        // other type, including the builder's default of -1, leaves activity null so nothing
        // starts.
        switch (this.builder.getType()) {
            // Image Print
            case 1:
                this.builder.getIntent().setClass(context, GalleryPrintActivity.class);
                activity = new ComponentName(context, GalleryPrintActivity.class);
                break;
            // 证件照
            case 2:
                this.builder.getIntent().setClass(context, IdEditViewActivity.class);
                activity = new ComponentName(context, IdEditViewActivity.class);
                break;
            // Card Print
            case 3:
                this.builder.getIntent().setClass(context, CardCropActivity.class);
                Intent i = builder.getIntent();
                i.setComponent(new ComponentName(context, CardCropActivity.class));
                // Card cropping is started for a result with request code 3, and activity stays
                // null so the plain start below does not launch it a second time.
                context.startActivityForResult(i, 3);
                break;
            // Collage
            case 4:
                activity = new ComponentName(context, CollageActivity.class);
                this.builder.getIntent().setClass(context, CollageActivity.class);
                break;
            default:

        }
        if (activity != null) {
            Intent i = builder.getIntent();
            i.setComponent(activity);
            context.startActivity(i);
        }
    }
}
