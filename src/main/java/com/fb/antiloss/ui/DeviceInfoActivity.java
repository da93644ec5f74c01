/*
 * Edits one device's name and photo and links to that device's anti-loss and find screens. The
 * address, name and icon path arrive as intent extras, and the name field is copied into the title
 * as the user types. A photo comes from a bottom popup by camera or gallery, followed by a crop.
 * The steps are chained through onActivityResult with request codes 2, 4 and 5 and the shared
 * photoUri field. Leaving by the title-bar arrow or Back saves the name and icon to DeviceDao and
 * returns result 2; the disconnect row returns result 1 without saving.
 */
package com.fb.antiloss.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.MyApplication;
import com.fb.antiloss.database.DeviceDao;
import com.fb.antiloss.util.Logger;
import com.fb.antiloss.util.PhotoUtil;
import com.fb.antiloss.view.CircularImage;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

import java.io.File;

public class DeviceInfoActivity extends BaseActivity {

	private TopTitleBar titleBar;
	private String deviceAddress;
	private String deviceName;
	/**
	 * Absolute path of the chosen image; a null or empty value means no photo, and initViews then
	 * shows the default image.
	 */
	private String iconPath;
	private EditText nameEdit;
	private TextView addPhotoText;
	private CircularImage avatarImage;


	private View antilostView;
	private View findView;
	private View disconnectedView;
	private PopupWindow photoPopup;
	private File croppedFile;
	/**
	 * Holds the camera target between takePhoto and result 2, then the crop target between
	 * starting the crop and result 5; each step replaces it.
	 */
	private Uri photoUri;
	private String tag = "DeviceInfoActivity";

	/**
	 * A null or missing file is ignored, so a failed crop keeps the previous icon; otherwise the
	 * path is recorded, the image is loaded into the avatar and the add-photo hint is hidden.
	 */
	private void setIconFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		iconPath = file.getAbsolutePath();
		Uri uri = Uri.fromFile(file);
		ImageLoader.getInstance().displayImage(uri.toString(), avatarImage, MyApplication.displayImageOptions);
		addPhotoText.setVisibility(View.GONE);

	}

	private void initViews() {
		initTitleBar();
		addPhotoText = (TextView) findViewById(R.id.tv_add_photo);
		avatarImage = (CircularImage) findViewById(R.id.imageView);
		nameEdit = (EditText) findViewById(R.id.name_edit);
		antilostView = findViewById(R.id.antilost_rl);
		findView = findViewById(R.id.find_rl);
		disconnectedView = findViewById(R.id.disconnected_rl);

		nameEdit.setText(deviceName);
		// An empty path shows the placeholder and the add-photo hint; otherwise the image loads
		// from a file URI built from the path.
		if (TextUtils.isEmpty(iconPath)) {
			addPhotoText.setVisibility(View.VISIBLE);
			avatarImage.setImageResource(R.drawable.default_perimage);
		} else {
			Uri uri = Uri.fromFile(new File(iconPath));
			ImageLoader.getInstance().displayImage(uri.toString(), avatarImage, MyApplication.displayImageOptions);
			addPhotoText.setVisibility(View.GONE);
		}

		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built once, on the first tap, and then reused.
				if (photoPopup == null) {
					createPhotoPopup();
				}
				showPhotoPopup();
			}
		});

		antilostView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(DeviceInfoActivity.this,
						AntilostActivity.class);
				mIntent.putExtra("device_address", deviceAddress);
				startActivity(mIntent);
			}
		});

		findView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(DeviceInfoActivity.this,
						FindActivity.class);
				mIntent.putExtra("device_address", deviceAddress);
				startActivity(mIntent);
			}
		});

		disconnectedView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Result 1 carries only the address; name and photo edits are not saved on this
				// path.
				Intent mIntent = new Intent();
				mIntent.putExtra("device_address", deviceAddress);
				setResult(1, mIntent);
				finish();
			}
		});

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Copies the edited name into the title on every change, even when it is empty;
				// emptiness is only checked when leaving.
				titleBar.setTitleText(nameEdit.getText().toString());

			}
		});
	}
	
	private void showPhotoPopup() {
		// Dims the screen behind the popup; WindowDismissListener restores full alpha when the
		// popup closes.
		setWindowAlpha(0.5f);
		photoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 50);
	}

	private void initTitleBar() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(deviceName);
		titleBar.setLeftBtn(0, R.drawable.left_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				// An empty name blocks leaving: a toast is shown and the screen stays open.
				if(TextUtils.isEmpty(name)){
					Toast.makeText(DeviceInfoActivity.this,
							getResources().getString(R.string.name_not_enpty),
							Toast.LENGTH_SHORT).show();
				}else{
					// The same name goes to the device record, the location name and the lost
					// name, so all three stay in step; onBackPressed repeats these steps without
					// calling getLocationRecords.
					DeviceDao.updateDeviceNameAndIcon(deviceAddress, name,
							iconPath);
					
					DeviceDao.setLocationName(deviceAddress, name);	
					DeviceDao.setLostName(deviceAddress, name);
					DeviceDao.getLocationRecords();
					
					Intent mIntent = new Intent();
					mIntent.putExtra("device_address", deviceAddress);
					setResult(2, mIntent);
					finish();
				}
			}
		});
	}

	private void takePhoto() {
		// Each shot gets a fresh temp URI; the camera writes there, and onActivityResult reads it
		// back under request code 2.
		photoUri = PhotoUtil.createTempUri(this, PhotoUtil.MEDIA_TYPE_IMAGE);
		PhotoUtil.takePhoto(this, photoUri, 2);
	}
	
	private void pickFromGallery() {
		// Request code 4 tells onActivityResult that the result came from the gallery.
		PhotoUtil.pickPhoto(this, 4);
	}

	private void createPhotoPopup() {
		View contentView = LayoutInflater.from(DeviceInfoActivity.this).inflate(
				R.layout.select_pic_pop, null);
		photoPopup = new PopupWindow(contentView);
		photoPopup.setAnimationStyle(R.style.seeFileDetail);
		photoPopup.setFocusable(true);
		photoPopup.setOutsideTouchable(true);//设置PopupWindow外部区域是否可触摸
		// The background is set together with focus and outside-touch, so a tap outside the popup
		// can dismiss it.
		photoPopup.setBackgroundDrawable(new BitmapDrawable());
		photoPopup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setWindowAlpha(0.5f);
		photoPopup.setOnDismissListener(new WindowDismissListener());
		TextView cameraText = (TextView) contentView
				.findViewById(R.id.camera_tv);
		TextView albumText = (TextView) contentView.findViewById(R.id.album_tv);
		TextView cancelText = (TextView) contentView
				.findViewById(R.id.cancel_tv);

		cameraText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission the popup is closed; checkStoragePermission has already
				// made the permission request.
				if (checkStoragePermission()) {
					takePhoto();
				}else{
					photoPopup.dismiss();
				}
			}
		});
		albumText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkStoragePermission()) {
					pickFromGallery();
				}else{
					photoPopup.dismiss();
				}
			}
		});
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoPopup.dismiss();
			}
		});
	}

	class WindowDismissListener implements PopupWindow.OnDismissListener{
		@Override
		public void onDismiss() {
			setWindowAlpha(1.0f);
		}
	}
	
	/**
	 * 检查写SD卡权限
	 */
	private boolean checkStoragePermission() {
		// Below Android 6.0 (API 23) this always returns true. On 6.0 and later, a missing
		// permission starts a request with code 3 and returns false at once, without waiting for
		// the user's answer.
		boolean isGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED) {
				isGranted = false;
				requestPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
			}
		}
		return isGranted;
	}
	
	public void setWindowAlpha(float f) {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = f;
		getWindow().setAttributes(params);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 means the camera has finished; on success the photo at photoUri is cropped
		// into a new temp URI under request 5.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, getString(R.string.select_photo_photograph_failed), Toast.LENGTH_SHORT).show();
			}else if (resultCode == Activity.RESULT_OK) {
				if (photoUri != null) {
					Uri sourceUri = photoUri;
					// photoUri is replaced by the crop target before cropping, so result 5 reads
					// the cropped image, not the raw photo.
					photoUri = PhotoUtil.createTempUri(this, PhotoUtil.MEDIA_TYPE_IMAGE);
					PhotoUtil.cropPhoto(this, sourceUri, photoUri, 5, 1, 1, 300, 300);
				}else {
					Toast.makeText(this, getString(R.string.select_photo_photograph_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}else if (requestCode == 4) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, getString(R.string.select_photo_gallery_failed), Toast.LENGTH_SHORT).show();
			}else if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getData() != null) {
					// The gallery URI is turned into a file path and then into a file URI, so the
					// crop reads from a file, as it does for camera photos.
					String imagePath = PhotoUtil.getPathFromUri(this, data.getData());
					Uri sourceUri = Uri.fromFile(new File(imagePath));
					photoUri = PhotoUtil.createTempUri(this, PhotoUtil.MEDIA_TYPE_IMAGE);
					PhotoUtil.cropPhoto(this, sourceUri, photoUri, 5, 1, 1, 300, 300);
				}else {
					Toast.makeText(this, getString(R.string.select_photo_gallery_failed), Toast.LENGTH_SHORT).show();
				}
			}
			
		}else if (requestCode == 5) {
			// Request 5 means the crop has finished; on success the file behind photoUri becomes
			// the icon.
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(this, getString(R.string.select_photo_crop_failed), Toast.LENGTH_SHORT).show();
			}else if (resultCode == Activity.RESULT_OK) {
				if (photoUri != null) {
					croppedFile = new File(photoUri.getPath());
					setIconFile(croppedFile);
				}else {
					Toast.makeText(this, getString(R.string.select_photo_crop_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back follows the same rule as the title-bar arrow: an empty name keeps the screen open
		// with a toast instead of finishing.
		String name = nameEdit.getText().toString();
		if(TextUtils.isEmpty(name)){
			Toast.makeText(this,
					getResources().getString(R.string.name_not_enpty),
					Toast.LENGTH_SHORT).show();
		}else{
			DeviceDao.updateDeviceNameAndIcon(deviceAddress, name,
					iconPath);
			
			DeviceDao.setLocationName(deviceAddress, name);
			DeviceDao.setLostName(deviceAddress, name);
			
			Intent mIntent = new Intent();
			mIntent.putExtra("device_address", deviceAddress);
			setResult(2, mIntent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info_layout);
		// initViews reads these three extras, so they must be set before it runs.
		deviceAddress = getIntent().getStringExtra("device_address");
		deviceName = getIntent().getStringExtra("device_name");

		iconPath = getIntent().getStringExtra("iconPath");
		Logger.debug("roamer", "mDeviceAddress:" + deviceAddress
				+ "   mDeviceName:" + deviceName
				+ "   mIconPath:" + iconPath);

		initViews();
	}

}
