package com.huawei.cv80.printer_huawei.abroad.ui.businesscard;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.huawei.cv80.printer_huawei.abroad.R;
import com.huawei.cv80.printer_huawei.abroad.ui.businesscard.template.TemplateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class BusinessCardSaveTest {

    /** The first template with texts and a photo, rendered and saved as CardEditController does. */
    @Test
    public void cardIsRenderedTurnedAndSavedAtPrintSize() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File photo = new File(context.getExternalCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        String path = context.getExternalCacheDir() + "/TempPhoto.tmp";

        new BusinessCardCreator(context)
                .setTemplate(new TemplateFactory(context.getResources()).createTemplate(R.drawable.gallery_namecard_01))
                .setName("Ann Lee").setJobTitle("Engineer").setCompany("Acme").setAddress("1 Road")
                .setPhone("123").setEmail("a@b.c").setPhotoPath(photo.getPath()).setScale(1.0f)
                .build().captureThumbnail().setRotation(90.0f).saveAs(path).release();

        Bitmap card;
        try (FileInputStream in = new FileInputStream(path)) {
            card = BitmapFactory.decodeStream(in);
        }
        assertEquals(1056, card.getWidth());
        assertEquals(1664, card.getHeight());
    }
}
