/*
 * Shows one local picture: onCreate sets up the header without its function button, decodes the
 * file named by the "filePath" extra through FileHelper and puts the bitmap into the
 * SuperImageView.
 */
package com.minolio.icam.activity;

import android.os.Bundle;

import com.minolio.icam.R;
import com.minolio.icam.component.SuperImageView;
import com.minolio.icam.util.FileHelper;

public class PictureViewActivity extends BaseActivity{

	private SuperImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.picture_screen);
		
		initHeaderView();
		setTitleText(getResources().getString(R.string.check_localpic));
		setBackText(getResources().getString(R.string.back));
		hideFunction();

		imageView = (SuperImageView) findViewById(R.id.picture);
		imageView.setImageBitmap(FileHelper.decodeImage(getIntent().getStringExtra("filePath")));
	}

}
