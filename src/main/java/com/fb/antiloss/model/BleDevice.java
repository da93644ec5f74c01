/*
 * Holds one device's identity, alarm and find settings, and its current connection state in
 * memory. getStatusText and getActionText turn that state into user-facing strings through the
 * application's resources. Because of this, they need MyApplication to be initialized before they
 * are called. The setting fields start with the same values as the device table's column defaults.
 */
package com.fb.antiloss.model;

import com.fb.antiloss.MyApplication;
import com.polonordadeste.valuatracker.R;

public class BleDevice {
	private int id;
	private String address;
	private String name;
	private String iconPath;
	private boolean antilossOn = true;// 防丢开关
	private boolean antilossLightOn = true;// 触发防丢后是否闪灯
	private int antilossVolume = 5;// 触发防丢后的响度
	private int antilossRing = 0;// 防丢铃声

	private boolean findLightOn = true;// 触发蓝牙寻物后是否闪灯
	private int findVolume = 5;// 触发蓝牙寻物后的响度
	private int findRing = 0;// 寻物铃声

	private int connectionState = 0;// 连接状态
	private boolean lostAlert = false;
	private boolean matched = false;// 是否配对过

	public void setId(int id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setLostAlert(boolean lostAlert) {
		this.lostAlert = lostAlert;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isLostAlert() {
		return lostAlert;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getIconPath() {
		return iconPath;
	}

	public boolean isMatched() {
		return matched;
	}

	/**
	 * Maps connectionState to a label: 0 gives disconnect, 1 and 3 give connected, 2 gives
	 * connecting, and 4 gives reconnecting. Any other value, such as -1, falls back to disconnect.
	 */
	public String getStatusText() {
		String status = "";
		if (connectionState == 0) {
			status = MyApplication.getInstance().getResources().getString(R.string.disconnect);
		} else if (connectionState == 1) {
			status = MyApplication.getInstance().getResources().getString(R.string.connected);
		} else if (connectionState == 2) {
			status = MyApplication.getInstance().getResources().getString(R.string.connecting);
		} else if (connectionState == 3) {
			status = MyApplication.getInstance().getResources().getString(R.string.connected);
		} else if (connectionState == 4) {
			status = MyApplication.getInstance().getResources().getString(R.string.reconnecting);
		} else {
			status = MyApplication.getInstance().getResources().getString(R.string.disconnect);
		}
		return status;
	}

	/**
	 * Maps connectionState to a label for the matching action: 1 gives call_police, 3 gives
	 * cancel_police, and 4 gives cancel_again_connect. The values 0, 2 and any unknown state all
	 * give connect.
	 */
	public String getActionText() {
		String status = "";
		if (connectionState == 0) {
			status = MyApplication.getInstance().getResources().getString(R.string.connect);
		} else if (connectionState == 1) {
			status = MyApplication.getInstance().getResources().getString(R.string.call_police);
		} else if (connectionState == 2) {
			status = MyApplication.getInstance().getResources().getString(R.string.connect);
		} else if (connectionState == 3) {
			status = MyApplication.getInstance().getResources().getString(R.string.cancel_police);
		} else if (connectionState == 4) {
			status = MyApplication.getInstance().getResources().getString(R.string.cancel_again_connect);
		} else {
			status = MyApplication.getInstance().getResources().getString(R.string.connect);
		}
		return status;
	}

	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}

	public int getConnectionState() {
		return connectionState;
	}

}
