/*
 * Shows an introduction screen as a list of full-width pictures. onCreate sets the layout, titles
 * the top bar, reads the string array R.array.introduction and attaches an adapter to the
 * ListView. Each row maps one array entry to a drawable id by reflection, decodes that bitmap and
 * sizes its ImageView to the screen width, keeping the aspect ratio. The adapter reads the
 * introductions field directly, so the array must be loaded before the adapter is attached.
 */
package com.fb.antiloss.ui;

import java.lang.reflect.Field;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.util.DisplayUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class IntroduceActivity extends BaseActivity {

	private TopTitleBar titleBar;
	private ListView listView;

	private String[] introductions;
	private IntroductionAdapter adapter;

	// Looks up a static int field of R.drawable by name; returns -1 if not found
	public static int getResourceIdByName(String fileName) {
		try {
			Field field = R.drawable.class.getField(fileName);
			Object value = field.get(null);
			if (value != null && value instanceof Integer) {
				return (Integer) value;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Reached when any of the four caught exceptions occurs or when the field value is not an
		// Integer.
		return -1;
	}

	// 根据实际的手机屏幕宽度调整图片显示大小
	private void showScaledBitmap(ImageView iv, Bitmap bitmap) {
		// With a null bitmap the view keeps its previous size and image, which for a recycled row
		// is the earlier row's picture.
		if (bitmap != null) {
			int screenWidth = DisplayUtil.getScreenWidth(IntroduceActivity.this);
			// Example: on a 1080-pixel-wide screen a 540x300 bitmap gives scale 2.0 and a height
			// of 600, so the view becomes 1080x600.
			float scale = (float) screenWidth / (float) bitmap.getWidth();

			float scaleHeight = bitmap.getHeight() * scale;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth,
					(int) scaleHeight);
			iv.setLayoutParams(layoutParams);
			iv.setImageBitmap(bitmap);
		}

	}

	private void loadIntroductions() {
		introductions = getResources().getStringArray(R.array.introduction);

	}

	private void setupListView() {
		listView = (ListView) findViewById(R.id.lv_introduction);
		adapter = new IntroductionAdapter();
		listView.setAdapter(adapter);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduce);
		// Each setup call looks up views, so it must follow setContentView.
		setupTitleBar();
		loadIntroductions();
		// Must follow loadIntroductions, because getCount reads introductions.length and would
		// fail on a null array.
		setupListView();

	}

	/**
	 * One row per array entry; getItem and getItemId return null and 0 for every position.
	 */
	public class IntroductionAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return introductions.length;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemHolder holder;
			// Each entry of R.array.introduction is the name of a public static int field in
			// R.drawable; a name with no such field gives -1 from getResourceIdByName.
			String introductionImageName = introductions[position];
			int resId = getResourceIdByName(introductionImageName);
			Bitmap bitmap = BitmapFactory
					.decodeResource(getResources(), resId);
			// A row view is inflated only when none is offered for reuse, and its holder is kept
			// in the view's tag.
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = View.inflate(IntroduceActivity.this,
						R.layout.introduction_item, null);
				holder.picture = (ImageView) convertView
						.findViewById(R.id.iv_introduction_pic);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			 showScaledBitmap(holder.picture, bitmap);

			return convertView;
		}

	}

	/**
	 * Caches a row's ImageView so recycled rows skip findViewById.
	 */
	public class ItemHolder {
		ImageView picture;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private void setupTitleBar() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitle(R.string.tab_introduce);

	}
}
