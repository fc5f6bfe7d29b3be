/*
 * Full-screen dialog with no title bar, showing a title, a description and a close button that
 * dismisses it. Callers construct it, set its text through setTitle and setDesc, and then show it.
 */
package com.elrovik.android.choosetap.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elrovik.android.choosetap.R;

public class NotificationDialog extends Dialog {

	private TextView titleTextView = null;
	private TextView descTextView = null;
	private Button closeButton = null;
	
	public NotificationDialog(Context context) {
		this(context, 0);
	}

	public NotificationDialog(Context context, int theme) {
		super(context, theme);
		
		// Android requires window features to be requested before setContentView, so this order
		// must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.notification_view);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		titleTextView = (TextView)findViewById(R.id.notification_title);
		descTextView = (TextView)findViewById(R.id.notification_desc);
		closeButton = (Button)findViewById(R.id.notification_close);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();			
			}
		});
	}

	public static void checkLatest() {
	}
	
	/**
	 * For a String argument this overload is chosen over Dialog's setTitle(CharSequence). The text
	 * goes to the layout's title view, because the window title is hidden.
	 */
	public void setTitle(String title) {
		titleTextView.setText(title);
	}
	
	public void setDesc(String desc) {
		descTextView.setText(desc);
	}
	
}
