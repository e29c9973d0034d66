/*
 * Shows the text of the new_features raw resource in a TextView, below a header with a back label
 * and the new features title.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.util.IoUtil;

import java.io.InputStream;

public class FunctionIntroduceActivity extends BaseActivity {
	
	private TextView introduce_tv;		//介绍内容
	private InputStream inputStream;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fun_introduce_screen);
		
		initViews();
	}
	
	//初始化view
	private void initViews(){
		initHeaderView();
		setTitleText(getResources().getString(R.string.new_features_str));
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		
		introduce_tv = (TextView)findViewById(R.id.introduce_tv);
		
		// The whole resource is read into one string by IoUtil and then set on the view.
		inputStream = getResources().openRawResource(R.raw.new_features);
		String str = IoUtil.txtGetString(inputStream);
		introduce_tv.setText(str);
	}
	
}
