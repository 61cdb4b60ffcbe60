/*
 * The Builder collects a title, a message and two button texts with their listeners. create builds
 * the themed dialog with its layout, fills the two text views and wires each button through
 * bindButton. Nothing is shown until the caller calls show on the returned dialog.
 */
package com.quabemex.traffic.view.self;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quabemex.traffic.R;

/**
 * 自定义提示对话框: 标题, 内容, 确认和取消两个按钮.
 */
public class MySelfInfoDialog extends Dialog {

	public MySelfInfoDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title, message, positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public MySelfInfoDialog create() {
			final MySelfInfoDialog dialog = new MySelfInfoDialog(context, R.style.Theme_mySelfDialog);
			// Must run before the findViewById calls below, which look inside this layout.
			dialog.setContentView(R.layout.my_dialog);
			((TextView) dialog.findViewById(R.id.title)).setText(title);
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			bindButton(dialog, R.id.positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, R.id.negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bindButton(final MySelfInfoDialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(id);
			// Only null hides the button; an empty string still shows it.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The
					// dialog stays open unless the listener dismisses it. Without a listener, a
					// tap just dismisses it.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
