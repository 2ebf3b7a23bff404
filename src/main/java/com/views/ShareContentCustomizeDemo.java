/*
 * The app's share: hands the title, text and link to the system share sheet (Intent.ACTION_SEND).
 */
package com.views;

import android.content.Context;
import android.content.Intent;

public class ShareContentCustomizeDemo {

	/**
	 * Shares title, text and the link url. The system sheet has no place for comment, site and
	 * imageUrl; silent and platform (direct share to one platform) are not used by the caller
	 * (false, null).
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
