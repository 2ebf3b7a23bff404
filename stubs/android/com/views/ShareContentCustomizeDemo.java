/*
 * Stands in for ShareSDK's one-key share (cn.sharesdk.onekeyshare.OnekeyShare and the helper built
 * on it), which no registry serves. It hands the same content to the system share sheet
 * (Intent.ACTION_SEND) instead of ShareSDK's platform grid.
 */
package com.views;

import android.content.Context;
import android.content.Intent;

public class ShareContentCustomizeDemo {

	/**
	 * Shares title, text and the link url. comment, site and imageUrl are ShareSDK fields the
	 * system sheet has no place for; silent and platform (direct share to one platform) are not
	 * used by the caller (false, null).
	 */
	public static void showShare(String title, Context context, String text, String comment, String site,
			String imageUrl, String url, boolean silent, String platform) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
		context.startActivity(Intent.createChooser(intent, title));
	}
}
