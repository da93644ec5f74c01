/*
 * Inflates the title bar layout into itself and keeps its left button and title text view. By
 * default the left button finishes the hosting activity. The setters replace the button's
 * visibility, background, text or click handler, or set the title text.
 */
package com.fb.antiloss.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.polonordadeste.valuatracker.R;

/**
 * 顶部Bar
 *
 */
public class TopTitleBar extends RelativeLayout{

	private Button leftButton;
	
	private TextView titleView;
	
	public TopTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public TopTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TopTitleBar(Context context) {
		super(context);
		initView();
	}
	
	private void initView(){
		// Passing this as the root attaches the inflated children to this layout, which is why
		// findViewById can find them right after.
		LayoutInflater.from(getContext()).inflate(R.layout.top_title_bar, this);
		leftButton = (Button)findViewById(R.id.left_btn);
		titleView = (TextView)findViewById(R.id.title_tv);
		// The default handler casts the context to Activity, so the bar must be inflated with an
		// Activity context or the click throws.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)getContext()).finish();
			}
		});
	}
	
	/**
	 * 设置标题
	 * @param titleResId
	 */
	public void setTitle(int titleResId){
		// The string is resolved through the context, so titleResId must be a string resource.
		titleView.setText(getContext().getString(titleResId));
	}

	/**
	 * 设置左按钮
	 * @param visibility 显示或隐藏
	 * @param btnResId 按钮背景资源
	 * @param clickListener 点击事件
	 */
	public void setLeftBtn(int visibility,int btnResId,View.OnClickListener clickListener){
		leftButton.setVisibility(visibility);
		// When GONE, only the visibility changes; the previous background and listener stay.
		// VISIBLE or INVISIBLE apply both.
		if(View.GONE ==  visibility) return;
		leftButton.setBackgroundResource(btnResId);
		leftButton.setOnClickListener(clickListener);
	}
	
	public void setLeftBtnText(int visibility,String text,View.OnClickListener clickListener){
		leftButton.setVisibility(visibility);
		// Same rule as setLeftBtn: GONE keeps the old text and listener.
		if(View.GONE ==  visibility) return;
		leftButton.setText(text);
		leftButton.setOnClickListener(clickListener);
	}
	
	public void setTitleText(String text){
		titleView.setText(text);
	}
	
	public void setLeftBtnStyle(int btnResId){
		// Changes only the background; visibility and listener stay as they were.
		leftButton.setBackgroundResource(btnResId);
	}
	
}
