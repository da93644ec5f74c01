/*
 * Sets, turns off or changes the four-character password, depending on whether one is stored and
 * on the "pwdState" extra (0 turn on, 1 turn off, 2 change). The boxes and watchers work as on the
 * confirm screen: each typed character moves focus on, and the fourth box calls handleInput.
 * handleInput is a small state machine driven by step, which counts the entries already accepted
 * in the current flow. Each accepted entry empties the boxes and changes the prompt, and a
 * rejected one calls showError. Results go to SettingsManager as the password and a password state
 * of 1 (on) or 0 (off).
 */
package com.fb.antiloss.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fb.antiloss.BaseActivity;
import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.view.TopTitleBar;
import com.polonordadeste.valuatracker.R;

public class PasswordSettingActivity extends BaseActivity {
	
	private String firstPassword;
	private TopTitleBar titleBar;
	private TextView tipView; //标题
	private TextView alertView;  //警告 
	private EditText[] pwdEdits;
	private int currentIndex = 0;
	private String savedPassword = null;
	/**
	 * 0, 1 or 2 from the intent; -1 when the extra is missing, which leaves the prompt unset if a
	 * password exists.
	 */
	private int pwdState = 0;
	/**
	 * Entries accepted so far in the current flow: 0 before any, 1 after the first, 2 after the
	 * new password in the change flow.
	 */
	private int step = 0;
	private SettingsManager settings;  //设置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_setting);
		initViews();
	}
	
	/**
	 * 初始化监听
	 */
	private void initViews() {
		tipView = (TextView) findViewById(R.id.tip_tv);
		alertView = (TextView)findViewById(R.id.alert_tv);
		settings = SettingsManager.getInstance(this);
		savedPassword = settings.getPassword();
		pwdEdits = new EditText[4];

		pwdEdits[0] = (EditText) findViewById(R.id.pw_edit1);
		pwdEdits[1] = (EditText) findViewById(R.id.pw_edit2);
		pwdEdits[2] = (EditText) findViewById(R.id.pw_edit3);
		pwdEdits[3] = (EditText) findViewById(R.id.pw_edit4);
		
		pwdState = getIntent().getIntExtra("pwdState", -1);
		
		//没有密码
		if(savedPassword.equals("")){  
			tipView.setText(getResources().getString(R.string.set_pwd));
		}else{
			//有密码，开启密码状态
			if (pwdState == 0){
				showSetPwdTitle();
				tipView.setText(getResources().getString(R.string.input_pwd));
			//有密码，关闭密码状态
			}else if (pwdState == 1){
				clearTitle();
				tipView.setText(getResources().getString(R.string.cancel_input_pwd));
			} else if (pwdState == 2){
				showSetPwdTitle();
				tipView.setText(getResources().getString(R.string.input_old_pwd));
			}
		}
		pwdEdits[0].setFocusable(true);
		pwdEdits[0].setFocusableInTouchMode(true);
		pwdEdits[0].requestFocus();
		InputMethodManager inputManager =(InputMethodManager)pwdEdits[0].getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(pwdEdits[0], 0);
		
		pwdEdits[0].addTextChangedListener(firstWatcher);
		pwdEdits[1].addTextChangedListener(secondWatcher);
		pwdEdits[2].addTextChangedListener(thirdWatcher);
		pwdEdits[3].addTextChangedListener(fourthWatcher);
	}
	
	//设置密码标题
	private void showSetPwdTitle() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText(getResources().getString(R.string.set_pwd));
	}
	
	//清除密码标题
	private void clearTitle() {
		titleBar = (TopTitleBar) findViewById(R.id.top_title_bar);
		titleBar.setTitleText("");
	}
	
	
	public void focusInput(int selected) {
		pwdEdits[selected].requestFocus();
		currentIndex = selected;
		alertView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 处理密码
	 */
	public void handleInput() {
		//没有密码
		if(savedPassword.equals("")){
			// New password: the first entry is kept in firstPassword and the second must equal it.
			// E.g. 1234 then 1234 saves 1234 and turns the password on; 1234 then 4321 shows the
			// error and waits for another second entry, because step stays 1.
			String inputPwd = pwdEdits[0].getText().toString() +
					pwdEdits[1].getText().toString() +
					pwdEdits[2].getText().toString() +
					pwdEdits[3].getText().toString();
			
			if(step==0){
				step = 1;
				currentIndex = 0;
				tipView.setText(getResources().getString(R.string.input_one_time));
				pwdEdits[0].requestFocus();
				firstPassword = inputPwd;
				for(int i=0;i<4;i++){
					pwdEdits[i].setText("");
				}
			}else if(step==1){
				if(firstPassword.equals(inputPwd)){
					//密码设置成功，返回设置界面。
					settings.setPassword(inputPwd);
					settings.setPwdState(1);
						finish();
				}else{
					//两次密码不同，返回密码输入初始值，提示重新输入密码。
					showError();
				}
			}
		//存在密码
		}else{	
			switch(pwdState){
			//已经有密码。打开密码设置
			case  0:
				// Turning on with a stored password: that password must be entered twice, and it
				// is written back unchanged with state 1.
				String inputPwd = pwdEdits[0].getText().toString() +
						pwdEdits[1].getText().toString() +
						pwdEdits[2].getText().toString() +
						pwdEdits[3].getText().toString();
				//比较密码
				if(savedPassword.equals(inputPwd)){
					//第一次输入密码完成后，让输入第二次密码。
						if(step ==0){
							step = 1;
							currentIndex = 0;
							tipView.setText(getResources().getString(R.string.input_one_time));
							pwdEdits[0].requestFocus();
							for(int i=0;i<4;i++){
								pwdEdits[i].setText("");
							}
						}else{					
							//密码设置成功
							settings.setPassword(inputPwd);
							settings.setPwdState(1);
							finish();
						}
				}else{
					//密码错误，返回密码输入初始值，提示重新输入密码。
					showError();
				}
				break;
			//已有密码，关闭密码设置
			case  1:	
				// Turning off: one correct entry writes back the same password and sets the state
				// to 0.
				String inputPw = pwdEdits[0].getText().toString() +
						pwdEdits[1].getText().toString() +
						pwdEdits[2].getText().toString() +
						pwdEdits[3].getText().toString();
				//比较密码
				if(savedPassword.equals(inputPw)){					
					settings.setPassword(inputPw);
					settings.setPwdState(0);
					finish();
				}else{
					//密码错误，返回密码输入初始值，提示重新输入密码。
					showError();
				}
				break;
			case 2:
				String inputPass = pwdEdits[0].getText().toString() +
				pwdEdits[1].getText().toString() +
				pwdEdits[2].getText().toString() +
				pwdEdits[3].getText().toString();
				
				// Change flow: step 0 needs the old password, step 1 accepts any entry as the new
				// one (the step != 1 test sends it to the branch below), and step 2 needs the new
				// entry again.
				if(savedPassword.equals(inputPass)&&step!=1){
					switch(step){
					case 0:
						step = 1;
						currentIndex = 0;
						tipView.setText(getResources().getString(R.string.input_new_pwd));
						pwdEdits[0].requestFocus();
						for(int i=0;i<4;i++){
							pwdEdits[i].setText("");
						}
						break;
						
					case 2:
						// Only the password is saved here; the password state is left as it was.
						settings.setPassword(inputPass);
						finish();
						break;
					}
					
				}else if(step==1){
					step = 2;
					currentIndex = 0;
					// savedPassword now holds the new entry, so the step 2 comparison checks the
					// retyped value against it. E.g. old 1111, new 2222, retype 2222 saves 2222;
					// retype 3333 shows the error and stays at step 2.
					savedPassword = inputPass;
					tipView.setText(getResources().getString(R.string.input_Retype_new_pwd));
					pwdEdits[0].requestFocus();
					for(int i=0;i<4;i++){
						pwdEdits[i].setText("");
					}
				}else{
					showError();
				}
				break;	
			}
		}
	}
	
	/**
	 * Leaves step unchanged, so a rejected entry is retried at the same stage of the flow.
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
	
	
	/*密码输入第一位*/
	TextWatcher firstWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int textCount) {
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
			// If focus had already moved past this box, a change to it also empties the first box.
			if (currentIndex > 1){
				pwdEdits[0].setText("");
			}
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
			// Same rule as the second box: if focus is already on the last box, a change here
			// empties the first box.
			if (currentIndex > 2){
				pwdEdits[0].setText("");
			}
		}
		
		@Override
		public void afterTextChanged(Editable editable) {
			
		}
		
	};

	/*输入密码第四位*/
	TextWatcher fourthWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence text, int start, int before, int textCount) {
			// A character typed into the last box completes an entry.
			if (before == 0){
				handleInput();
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
