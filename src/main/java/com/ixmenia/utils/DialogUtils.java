/*
 * Shows ready-made Android dialogs and toasts. Each one is built, shown at once and returned so
 * the caller can keep it and close it later. The alert helpers form a chain: showMessageDialog
 * drops the title, showConfirmDialog fills in 确定 and 取消 as button labels, showTwoButtonDialog
 * gives the cancel button no listener, and showCustomDialog does the actual building.
 * dismissDialog is the matching close call.
 */
package com.ixmenia.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class DialogUtils {
	/**
	 * Uses the fixed 请稍后... message. Like every progress dialog here, the user cannot cancel it,
	 * so the caller must close it with dismissDialog.
	 */
	public static Dialog showWaitDialog(Context context) {
		return showProgressDialog(context, "请稍后...");
	}

	/**
	 * Accepts null and dialogs that are already closed, so it can be called from every exit path
	 * without checks.
	 */
	public static void dismissDialog(Dialog d) {
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
	}

	public static Dialog showProgressDialog(Context context, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		return progressDialog;
	}

	public static Toast showToast(Context context, String message) {
		return showToastWithDuration(context, message, Toast.LENGTH_SHORT);
	}

	public static Toast showToastWithDuration(Context context, String message,
			int duration) {
		Toast t = Toast.makeText(context, message, duration);
		t.show();
		return t;
	}

	public static Dialog showMessageDialog(Context ctx, CharSequence message,
			DialogInterface.OnClickListener listener) {
		// A null title makes showCustomDialog skip both the title and the info icon.
		return showConfirmDialog(ctx, null, message, listener);
	}

	public static Dialog showConfirmDialog(Context ctx, CharSequence title,
			CharSequence message, DialogInterface.OnClickListener listener) {
		return showTwoButtonDialog(ctx, title, message, "确定", "取消", listener);
	}

	public static Dialog showTwoButtonDialog(Context ctx, CharSequence title,
			CharSequence message, CharSequence okButton,
			CharSequence cancelButton, DialogInterface.OnClickListener listener) {
		// The negative button gets a null listener, so pressing it only closes the dialog.
		return showCustomDialog(ctx, title, message, okButton, cancelButton,
				listener, null);
	}

	public static Dialog showCustomDialog(Context ctx, CharSequence title,
			CharSequence message, CharSequence okButton,
			CharSequence cancelButton, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {

		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setMessage(message).setPositiveButton(okButton, listener)
				.setNegativeButton(cancelButton, cancelListener);
		// Icon and title are set together, so a dialog without a title also shows no icon.
		if (title != null) {
			builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(title);
		}
		return builder.show();
	}

	public static Dialog showDialogWithPositiveButton(Context ctx,
			CharSequence title, CharSequence message, CharSequence button,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message)
				.setPositiveButton(button, listener);
		if (title != null) {
			builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(title);
		}
		return builder.show();
	}
}
