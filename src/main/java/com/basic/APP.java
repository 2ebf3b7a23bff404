/*
 * Static helpers that move UI work onto the main thread through one Handler bound to the main
 * looper: toasts, messages to tab views found with XViewBasic.GetView, and confirm dialogs.
 * Strings and preferences come from Main.Instance while it is set, otherwise from the application
 * object. ShowWaitDlg runs an OnTaskListener's background step in an AsyncTask and its post step
 * on the main thread. At most one wait dialog is kept, in _waitDlg, and it is closed before a new
 * one opens.
 */
package com.basic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.prilalix.prilalix.R;
import com.views.BaseApplication;
import com.views.Dlg_Wait;
import com.views.Main;
import com.views.OnTaskListener;
import com.views.XViewBasic;

/** App-wide helpers: the main window, toasts, messages to the tab views, background tasks with a wait dialog. */
public class APP {
	/**
	 * Bound to the main looper, so work posted from any thread runs on the UI thread.
	 */
	private static final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Holds only the latest wait dialog; dismissProgressDialog closes it and clears the field.
	 */
	private static Dlg_Wait _waitDlg;

	public static Main GetMainActivity() {
		return Main.Instance;
	}

	private static Context context() {
		// Falls back to the application context when no main window is set, so string and
		// preference lookups still work then.
		return Main.Instance != null ? Main.Instance : BaseApplication.getInstance();
	}

	public static String GetString(int resId) {
		return context().getString(resId);
	}

	public static String GetSharedPreferences(String file, String key, String def) {
		return context().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void ShowToast(final String text) {
		_handler.post(new Runnable() {
			public void run() {
				// context() is read when the toast runs, not when it was posted.
				Toast.makeText(context(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(final Context ctx, final String text) {
		_handler.post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Hands the message to the tab view registered under viewId, on the main thread. */
	public static void SendMsg(final int viewId, final Message msg) {
		_handler.post(new Runnable() {
			public void run() {
				// The view is looked up when the runnable runs; if none is registered under
				// viewId, the message is dropped without notice.
				XViewBasic v = XViewBasic.GetView(viewId);
				if (v != null) {
					v.OnMessage(msg);
				}
			}
		});
	}

	public static void SendMsg(int viewId, int what, int arg1) {
		// Only what and arg1 are set; arg2 and obj keep their defaults.
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		SendMsg(viewId, msg);
	}

	public static void safeSendEmptyMessage(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	public static void ShowWaitDlg(OnTaskListener listener, int strId, int cmd, Object obj) {
		// arg1 and arg2 reach the listener as zero.
		ShowWaitDlg(listener, strId, cmd, 0, 0, obj, true);
	}

	public static void ShowWaitDlg(OnTaskListener listener, int strId, int cmd, int arg1, boolean show) {
		ShowWaitDlg(listener, strId, cmd, arg1, 0, null, show);
	}

	/**
	 * Runs OnDoInBackground off the main thread, one task after another, then OnPostExecute on it; with show, a wait
	 * dialog stays up meanwhile.
	 */
	public static void ShowWaitDlg(final OnTaskListener listener, int strId, final int cmd, final int arg1,
			final int arg2, final Object obj, final boolean show) {
		// Without a main window no dialog is shown even when show is true, but the task still
		// runs. An earlier dialog is closed first, so only one is on screen.
		if (show && Main.Instance != null) {
			dismissProgressDialog();
			_waitDlg = new Dlg_Wait(Main.Instance, R.style.dialog);
			_waitDlg.UpdateText(GetString(strId));
			_waitDlg.show();
		}
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... p) {
				return listener.OnDoInBackground(cmd, arg1, arg2, obj);
			}

			@Override
			protected void onPostExecute(Object result) {
				// dismissProgressDialog closes whatever dialog _waitDlg holds when this runs.
				if (show) {
					dismissProgressDialog();
				}
				listener.OnPostExecute(cmd, arg1, arg2, obj, result);
			}
		}.execute();
	}

	public static void dismissProgressDialog() {
		if (_waitDlg != null && _waitDlg.isShowing()) {
			_waitDlg.dismiss();
		}
		// Cleared even when the dialog was already hidden, so the next call starts from no dialog.
		_waitDlg = null;
	}

	public static void ShowConfirmDialog(String title, String msg, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel, String okText, String cancelText, Context ctx) {
		// A null title or button text falls back to the tip_title, confirm and cancel strings of
		// ctx.
		new AlertDialog.Builder(ctx).setTitle(title != null ? title : ctx.getString(R.string.tip_title))
				.setMessage(msg)
				.setPositiveButton(okText != null ? okText : ctx.getString(R.string.confirm), ok)
				.setNegativeButton(cancelText != null ? cancelText : ctx.getString(R.string.cancel), cancel).show();
	}

	public static void ShowConfirmDialog2(String title, String msg, DialogInterface.OnClickListener ok, String okText,
			Context ctx) {
		// Single-button variant with the same fallbacks for a null title or button text.
		new AlertDialog.Builder(ctx).setTitle(title != null ? title : ctx.getString(R.string.tip_title))
				.setMessage(msg).setPositiveButton(okText != null ? okText : ctx.getString(R.string.confirm), ok).show();
	}
}
