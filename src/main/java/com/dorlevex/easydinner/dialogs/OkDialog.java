/*
 * Shows a one-button message dialog built the same way as OkCancelDialog: a custom layout in a
 * transparent, untitled, full-width window, with the message from a constructor and the click
 * handler from setOnOk.
 */
package com.dorlevex.easydinner.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorlevex.easydinner.R;

public class OkDialog extends DialogFragment {
	String text = "";
	String okText = null;
	View view;

	TextView textView;
	Button ok;
	View.OnClickListener onOk;

	/**
	 * For the framework, which rebuilds a shown dialog after the screen is recreated.
	 */
	public OkDialog() {
		super();
	}

	public OkDialog(String text) {
		super();
		this.text = text;
	}

	public OkDialog(String text, String okText) {
		super();
		this.text = text;
		this.okText = okText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_ok, null);
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setupUI();
		setupButtonListeners();
		return dialog;
	}

	private void setupUI() {
		// The button and text are looked up with the dialog_ok_cancel ids inside the dialog_ok
		// layout, so that layout must declare views with those ids.
		ok = (Button) view.findViewById(R.id.dialog_ok_cancel_ok_button);
		textView = (TextView) view.findViewById(R.id.dialog_ok_cancel_text);
		textView.setText(text);
		if (okText != null && okText.length() > 0) {
			ok.setText(okText);
		}

	}

	private void setupButtonListeners() {
		// A null onOk leaves the button doing nothing on click; the handler must be set before the
		// dialog is created.
		ok.setOnClickListener(onOk);
	}

	public View.OnClickListener getOnOk() {
		return onOk;
	}

	public void setOnOk(View.OnClickListener onOk) {
		this.onOk = onOk;
	}
}
