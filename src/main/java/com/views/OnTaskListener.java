package com.views;

/**
 * 异步线程接口
 */
public interface OnTaskListener {
	/** 线程进行中 */
	public Object OnDoInBackground(final int appCmd,
								   final int dataArg1, final int dataArg2, final Object dataObj);
	/** 线程结束时 */
	public int OnPostExecute(final int appCmd,
							 final int dataArg1, final int dataArg2, final Object dataObj, final Object result);
}
