/*
 * Shows a three-choice dialog with a message, offering confirm, neutral and cancel. Its filled
 * constructor takes the message and both custom labels, and the three click handlers come from
 * setters. onCreateDialog builds a transparent, untitled, full-width window, then setupUI sets the
 * texts and setupButtonListeners attaches the stored handlers, so the setters must run before the
 * dialog is created.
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

public class OkNeutralCancelDialog extends DialogFragment {
	String text = "";
	String okText;
	String neutralText;
	View view;

	TextView textView;
	Button ok;
	Button neutral;
	Button cancel;
	View.OnClickListener onOk;
	View.OnClickListener onNeutral;
	View.OnClickListener onCancel;

	/**
	 * For the framework, which rebuilds a shown dialog after the screen is recreated.
	 */
	public OkNeutralCancelDialog() {
		super();
	}

	public OkNeutralCancelDialog(String text, String okText, String neutralText) {
		super();
		this.text = text;
		this.okText = okText;
		this.neutralText = neutralText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses the same layout as OkCancelDialog, so that layout must contain the neutral button
		// too, and editing it affects both dialogs.
		view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_ok_cancel, null);
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// ColorDrawable(0) is fully transparent, letting the layout's own background show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setupUI();
		setupButtonListeners();
		return dialog;
	}

	private void setupUI() {
		ok = (Button) view.findViewById(R.id.dialog_ok_cancel_ok_button);
		neutral = (Button) view.findViewById(R.id.dialog_ok_cancel_neutral_button);
		cancel = (Button) view.findViewById(R.id.dialog_ok_cancel_cancel_button);
		textView = (TextView) view.findViewById(R.id.dialog_ok_cancel_text);
		textView.setText(text);
		if (okText != null && okText.length() > 0) {
			ok.setText(okText);
		}

		// Each label is replaced only when it is non-empty; null or "" keeps the layout's text.
		if (neutralText != null && neutralText.length() > 0) {
			neutral.setText(neutralText);
		}

	}

	private void setupButtonListeners() {
		ok.setOnClickListener(onOk);
		cancel.setOnClickListener(onCancel);
		// Nothing here closes the dialog, so each handler has to dismiss it when needed.
		neutral.setOnClickListener(onNeutral);
	}

	public View.OnClickListener getOnOk() {
		return onOk;
	}

	public void setOnOk(View.OnClickListener onOk) {
		this.onOk = onOk;
	}

	public View.OnClickListener getOnCancel() {
		return onCancel;
	}

	public void setOnCancel(View.OnClickListener onCancel) {
		this.onCancel = onCancel;
	}

	public View.OnClickListener getOnNeutral() {
		return onNeutral;
	}

	public void setOnNeutral(View.OnClickListener onNeutral) {
		this.onNeutral = onNeutral;
	}
}
