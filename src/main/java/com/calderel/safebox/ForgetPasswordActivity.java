/*
 * Shows a fixed support email address and offers two actions: open a mail app addressed to that
 * same address, or close the screen.
 */
package com.calderel.safebox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calderel.util.MLog;

public class ForgetPasswordActivity extends Activity {
	public Context mContext;
	ImageView mBackIcon;
	
	TextView mEmailText;
	Button mGoEmailBtn;

	/**
	 * The same constant feeds both the visible text and the mailto URI, so what is shown and what
	 * the mail app receives always agree.
	 */
	static final String SUPPORT_EMAIL = "help@app-support.example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpassword_activity);
		mContext = this;

		mEmailText = findViewById(R.id.email_address);
		mEmailText.setText(SUPPORT_EMAIL);

		mGoEmailBtn = findViewById(R.id.go_email_btn);
		mGoEmailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto: URI is offered only to apps that handle mailto
				// links. Without one, the address shown above stays the way to write.
				Uri uri = Uri.parse("mailto:" + SUPPORT_EMAIL);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// The failure is only logged; the user gets no message and the screen stays
					// open.
					MLog.d("No app handles mailto: " + e.getMessage());
				}
			}
		});

		mBackIcon = findViewById(R.id.forgetpassword_back);
		mBackIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends this activity, returning to whatever screen started it.
				finish();
			}
		});
	}
}
