/*
 * Shows a two-button confirmation dialog with a message, drawn from a custom layout in an
 * untitled, full-width window. The caller supplies the text through a constructor and the click
 * handlers through setters before showing it. onCreateDialog inflates the layout, then setupUI
 * fills it and setupButtonListeners attaches whatever handlers are stored at that moment.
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

public class OkCancelDialog extends DialogFragment {
	String text = "";
	String okText = null;
	View view;

	TextView textView;
	Button ok;
	Button cancel;
	View.OnClickListener onOk;
	View.OnClickListener onCancel;

	/**
	 * For the framework, which rebuilds a shown dialog after the screen is recreated.
	 */
	public OkCancelDialog() {
		super();
	}

	public OkCancelDialog(String text) {
		super();
		this.text = text;
	}

	public OkCancelDialog(String text, String okText) {
		super();
		this.text = text;
		this.okText = okText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		view = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_ok_cancel, null);
		Dialog dialog = new Dialog(getActivity());
		// The no-title feature must be requested before setContentView, or the window throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// A transparent background lets only the inflated layout's own drawing show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setupUI();
		setupButtonListeners();
		return dialog;
	}

	private void setupUI() {
		ok = (Button) view.findViewById(R.id.dialog_ok_cancel_ok_button);
		cancel = (Button) view.findViewById(R.id.dialog_ok_cancel_cancel_button);
		textView = (TextView) view.findViewById(R.id.dialog_ok_cancel_text);
		textView.setText(text);
		// A null or empty okText keeps the label defined in the layout.
		if (okText != null && okText.length() > 0) {
			ok.setText(okText);
		}

	}

	private void setupButtonListeners() {
		// Handlers are read only here, so calling setOnOk after the dialog is created leaves the
		// button unchanged; nothing here dismisses the dialog.
		ok.setOnClickListener(onOk);
		cancel.setOnClickListener(onCancel);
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
}
