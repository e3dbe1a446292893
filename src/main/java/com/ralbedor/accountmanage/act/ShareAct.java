/*
 * Titled screen whose one button offers the app's links string as plain text through the system
 * share chooser. UIHelper sets up the title bar from the share string, which also titles the
 * chooser.
 */
package com.ralbedor.accountmanage.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralbedor.accountmanage.BaseActivity;
import com.ralbedor.accountmanage.R;
import com.ralbedor.accountmanage.util.UIHelper;

/**
 * 分享
 */
public class ShareAct extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share);
		new UIHelper(this).init(R.string.share);
		findViewById(R.id.Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.links));
				// Wrapping the send intent in a chooser makes the user pick a target app each
				// time.
				startActivity(Intent.createChooser(intent, getString(R.string.share)));
			}
		});
	}
}
