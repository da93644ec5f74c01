/*
 * Shows a user guide as a scrolling list of pictures. onCreateView inflates the layout and loads
 * the introduction string array, whose entries are drawable field names. It then calls initViews,
 * which sets up the title bar and attaches an IntroAdapter. For each row, the adapter looks up the
 * drawable id by reflection through getResourceId, decodes the bitmap and scales it to the screen
 * width. introTexts must be loaded before the adapter is asked for rows, because getCount and
 * getView read it directly.
 */
package com.fb.antiloss.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Field;

import com.fb.antiloss.util.DisplayUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

/**
 * Description user guide
 *
 */
public class IntroduceFragment extends Fragment
{
    /**
     * Inflated in onCreateView. initTitleBar and initViews look up their children in it, so they
     * must run after inflation.
     */
    private View rootView;
    private TopTitleBar titleBar;
    private ListView listView;
    private IntroAdapter adapter;
    /**
     * Drawable field names, one per guide row. The array length sets the row count.
     */
    private String[] introTexts;

    private final String TAG = IntroduceFragment.class.getSimpleName();

    /**
     * Initialize the title bar
     */
    private void initTitleBar()
    {
        titleBar = (TopTitleBar) rootView.findViewById(R.id.top_title_bar);
        titleBar.setTitle(R.string.tab_introduce);
        // Hides the left title bar button by passing View.GONE.
        titleBar.setLeftBtnText(View.GONE, null, null);
    }

    private void initViews()
    {
        initTitleBar();
        listView = (ListView) rootView.findViewById(R.id.lv_introduction);
        adapter = new IntroAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Scale the bitmap to the screen width, keeping its aspect ratio
     */
    private void setScaledBitmap(ImageView imageView, Bitmap bitmap)
    {
        // If the bitmap is null, the image view is left as it was, so a recycled row keeps its
        // previous picture.
        if (bitmap != null)
        {
            int screenWidth = DisplayUtil.getScreenWidth(getActivity());
            // Height keeps the aspect ratio. For a 1080 px screen and a 540x300 bitmap, the scale
            // is 2.0 and the height is 600.
            int height = (int) (((float) screenWidth / (float) bitmap.getWidth()) * bitmap.getHeight());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height));
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Look up a drawable id by its field name, -1 if not found
     */
    public static int getResourceId(String name)
    {
        // Stays -1 when the field is missing, not accessible or not an Integer. Each caught
        // exception is printed and the method still returns.
        int id = -1;
        try
        {
            Field field = R.drawable.class.getField(name);
            // Passing null reads the field as static, so only static fields of R.drawable
            // resolve.
            Object drawableId = field.get(null);
            if (drawableId != null && (drawableId instanceof Integer))
            {
                id = (Integer) drawableId;
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_introduce, container, false);
        // Loaded before initViews, so getCount already sees the array when the list first asks for
        // rows.
        introTexts = getResources().getStringArray(R.array.introduction);
        initViews();
        return rootView;
    }

    /**
     * Pictures to illustrate the user guide
     */
    public class IntroAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return introTexts.length;
        }

        @Override
        public Object getItem(int position)
        {
            // No item objects are exposed. Rows are built from introTexts by position alone.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            String name = introTexts[position];
            // Decodes on every call, including for recycled rows. A name with no matching drawable
            // field passes id -1.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResourceId(name));

            // The row is inflated only once and its image view is cached in the tag. Recycled rows
            // reuse the cached reference instead of searching the view again.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.introduction_item, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_introduction_pic);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            setScaledBitmap(holder.imageView, bitmap);

            return convertView;
        }

    }

    /**
     * Holds a row's image view so getView can skip findViewById on recycled rows.
     */
    public class ViewHolder
    {
        ImageView imageView;
    }

}
