/*
 * Gates entry to another screen behind the stored four-character password. The caller names that
 * screen's class in the "activity_from" extra. Each of the four boxes takes one character, a
 * watcher on each moves focus to the next box, and the fourth box triggers the check. A match
 * clears the application-wide passwordRequired flag and opens the named screen; a mismatch shows a
 * warning and empties all boxes. Both the title bar's back arrow and the back key send the user to
 * the home screen instead of the previous screen.
 */
package com.fb.antiloss.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fb.antiloss.MyApplication;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class PasswordConfirmActivity extends Activity {

	/**
	 * Screen opened after a correct password; stays null if the extra is missing, empty or names
	 * no loadable class.
	 */
	private Class targetClass = null;
	private EditText[] pwdEdits ;
	private int currentIndex = 0;
	private TopTitleBar titleBar;
	private TextView tipView; //标题
	private TextView alertView;  //警告 
	
	private String password = null;
	private SettingsManager settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);
		String acName = getIntent().getStringExtra("activity_from");
		if (acName != null && !acName.equals("")){
			try {
				// Needs a fully qualified class name, such as
				// com.fb.antiloss.ui.MapSelectActivity.
				targetClass = Class.forName(acName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		initViews();
	}
	
	
	private void initViews() {
		initTitleBar();
		tipView = (TextView) findViewById(R.id.tip_tv);
		alertView = (TextView)findViewById(R.id.alert_tv);
		settings = SettingsManager.getInstance(this);
		// Read once here, so checkPassword compares against the value stored when the screen
		// opened.
		password = settings.getPassword();
		pwdEdits = new EditText[4];
		pwdEdits[0] = (EditText) findViewById(R.id.pw_edit1);
		pwdEdits[1] = (EditText) findViewById(R.id.pw_edit2);
		pwdEdits[2] = (EditText) findViewById(R.id.pw_edit3);
		pwdEdits[3] = (EditText) findViewById(R.id.pw_edit4);
		pwdEdits[0].setFocusable(true);
		pwdEdits[0].setFocusableInTouchMode(true);
		pwdEdits[0].requestFocus();
		InputMethodManager inputManager =(InputMethodManager)pwdEdits[0].getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the input method to show the keyboard for the first box right away.
		inputManager.showSoftInput(pwdEdits[0], 0);
		
		pwdEdits[0].addTextChangedListener(firstWatcher);
		pwdEdits[1].addTextChangedListener(secondWatcher);
		pwdEdits[2].addTextChangedListener(thirdWatcher);
		pwdEdits[3].addTextChangedListener(fourthWatcher);
	}

	private void initTitleBar() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.welcome_back));
		titleBar.setLeftBtn(0, R.drawable.left_arrow, new OnClickListener() {
			@Override
			public void onClick(View view) {
					// Launching the home category as a new task and then finishing leaves the app
					// in the background rather than going back to the previous screen.
					Intent startMain = new Intent(Intent.ACTION_MAIN);  
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					startMain.addCategory(Intent.CATEGORY_HOME);  
					PasswordConfirmActivity.this.startActivity(startMain);
					PasswordConfirmActivity.this.finish();
			}
		});
	}
	
	
	/**
	 * 检查密码
	 */
	public void checkPassword() {
		// Joins the four boxes in order; e.g. boxes holding 1, 2, 3 and 4 give "1234".
		String inputPwd = pwdEdits[0].getText().toString() +
				pwdEdits[1].getText().toString() +
				pwdEdits[2].getText().toString() +
				pwdEdits[3].getText().toString();
		
		//比较密码
		if(password.equals(inputPwd)){
			// Clears the application-wide flag, then opens the target screen with SINGLE_TOP so an
			// instance already on top of its task is reused.
			MyApplication.getInstance().passwordRequired = false;
			Intent intent = new Intent(PasswordConfirmActivity.this , targetClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}else{
			//错误，清空四个EditText
			showError();			
		}
	}
	
	/**
	 * Moves focus to box number selected (0 to 3) and hides any earlier warning, so typing after
	 * an error removes the message.
	 */
	public void focusInput(int selected) {
		pwdEdits[selected].requestFocus();
		currentIndex = selected;
		alertView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Resets for a fresh attempt: shows the failure text, empties all four boxes and refocuses the
	 * first.
	 */
	public void showError(){
		alertView.setVisibility(View.VISIBLE);
		alertView.setText(R.string.pwd_input_fail);
		currentIndex = 0 ;
		for(int i=0;i<4;i++){
			pwdEdits[i].setText("");
		}
		pwdEdits[0].requestFocus();
	}
	
	
	/**
	 * 实现点击返回键效果一样
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles back the same way as the title bar arrow and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);  
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			startMain.addCategory(Intent.CATEGORY_HOME);  
			startActivity(startMain);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*密码输入第一位*/
	TextWatcher firstWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int textCount) {
			// before == 0 means no characters were replaced, so typing a character moves on while
			// deleting one from this box does not.
			if (before == 0){
				focusInput(1);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
		}
		
	};
	
	/*密码输入第二位*/
	TextWatcher secondWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int textCount) {
			if (before == 0){
				focusInput(2);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
		}
		
	};
	
	/*输入密码第三位*/
	TextWatcher thirdWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int textCount) {
			if (before == 0){
				focusInput(3);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			
		}
		
	};
	
	/*输入密码第四位*/
	TextWatcher fourthWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int textCount) {
			if (before == 0){
				// The fourth character completes the entry; the check reads all four boxes at this
				// moment.
				checkPassword();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
		}	
	};
	
}
