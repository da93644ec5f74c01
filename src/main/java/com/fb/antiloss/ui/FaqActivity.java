/*
 * Shows the first FAQ image, named in the R.array.faq string array, scaled to the screen width.
 * onCreate loads the names, and initViews finds the image view. loadFaqImage then resolves the
 * name to a drawable id by reflection, decodes it and sizes the view to keep its aspect ratio.
 * onDestroy clears the view and recycles the bitmap.
 */
package com.fb.antiloss.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.util.DisplayUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class FaqActivity extends BaseActivity {
    private TopTitleBar titleBar;
    private ImageView faqImage;
    /**
     * Stays 0 until resolved; it is -1 if the name lookup failed.
     */
    private int imageResId;
    private String[] faqImageNames;
    private Bitmap faqBitmap;

    /**
     * Looks up an int field by name on R.drawable using reflection. Returns -1 when the name is not
     * found or the field is not an Integer.
     */
    public static int resolveImageResId(String name) {
        try {
            // get(null) reads a static field, which is what the R.drawable fields are.
            Object object = R.drawable.class.getField(name).get(null);
            if (object != null && object instanceof Integer)
                return (Integer) object;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void initViews() {
        initTitleBar();
        faqImage = (ImageView) findViewById(R.id.iv_faq_1);
        loadFaqImage();
    }

    private void showFaqImage() {
        int width = DisplayUtil.getScreenWidth(this);
        // The height keeps the aspect ratio: a 1000x2000 bitmap on a 720-pixel-wide screen gets a
        // height of 2000 * 0.72 = 1440.
        int height = (int) (faqBitmap.getHeight() * ((float) width / faqBitmap.getWidth()));
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(width, height);
        faqImage.setLayoutParams(llParams);
        faqImage.setImageBitmap(faqBitmap);
    }

    private void initTitleBar() {
        titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
        titleBar.setTitle(R.string.preference_faq);
    }

    public void loadFaqImage() {
        if (faqImage == null) {
            return;
        }
        // A valid id from an earlier call reuses the bitmap already decoded instead of decoding it
        // again.
        if (imageResId != 0 && imageResId != -1) {
            showFaqImage();
        } else {
            // Only the first name in the array is used.
            imageResId = resolveImageResId(faqImageNames[0]);
            faqBitmap = BitmapFactory.decodeResource(getResources(), imageResId);
            showFaqImage();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        faqImageNames = getResources().getStringArray(R.array.faq);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (faqBitmap != null) {
            // The view is cleared before recycling, so it never draws a recycled bitmap.
            faqImage.setImageBitmap(null);
            faqBitmap.recycle();
            faqBitmap = null;
        }
    }
}
