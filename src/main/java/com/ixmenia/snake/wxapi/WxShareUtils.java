/*
 * Shares a web page link to WeChat with a 120×120 JPEG thumbnail. shareWebpageFromUrl chooses the
 * logo: the bundled default when no URL is given or loading fails, otherwise the image
 * ImageManager loads asynchronously. Both paths end in shareWebpageWithBitmap, which builds the
 * message and sends it through WxApiProvider, passing scene straight into the request.
 */
package com.ixmenia.snake.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.ixmenia.api.image.ImageCallback;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.snake.R;
import com.ixmenia.utils.StringUtils;

import java.io.ByteArrayOutputStream;

public class WxShareUtils {

	/**
	 * Same as shareWebpageFromUrl, with the bundled default logo as the fallback.
	 */
	public static void shareWebpage(final Context context, final int scene,
			final String webpageUrl, final String title,
			final String description, final String logoUrl) {
		shareWebpageFromUrl(context, scene, webpageUrl, title, description,
				logoUrl, R.mipmap.ic_wx_share_default_logo);
	}

	public static void shareWebpageFromUrl(final Context context,
			final int scene, final String webpageUrl, final String title,
			final String description, final String logoUrl, final int defaultLogoId) {
		// When StringUtils.isEmpty accepts logoUrl, no image is loaded and the default logo is
		// used straight away.
		if (StringUtils.isEmpty(logoUrl)) {
			shareWebpageWithLogo(context, scene, webpageUrl, title,
					description, defaultLogoId);
		} else {
			// Sharing then happens in the loader callback, so this method returns before the
			// request is sent; a load error still shares, using the default logo.
			ImageManager.instance.loadImage(logoUrl, new ImageCallback() {

				@Override
				public void onError(String url) {
					shareWebpageWithLogo(context, scene, webpageUrl, title,
							description, defaultLogoId);
				}

				@Override
				public void onStart(String url) {
				}

				@Override
				public void onComplete(Bitmap bitmap, String url) {
					shareWebpageWithBitmap(context, scene, webpageUrl, title,
							description, bitmap);
				}
			});
		}
	}

	public static void shareWebpageWithLogo(final Context context,
			final int scene, final String webpageUrl, final String title,
			final String description, int defaultLogoId) {

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				defaultLogoId);

		shareWebpageWithBitmap(context, scene, webpageUrl, title, description,
				bitmap);

		// Recycled right after sharing, because compressThumbnail has already turned its pixels
		// into the thumbData bytes.
		bitmap.recycle();
	}

	public static void shareWebpageWithBitmap(final Context context,
			final int scene, final String webpageUrl, final String title,
			final String description, Bitmap logo) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webpageUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		// Description is cut to its first 100 characters, e.g. a 150-character text keeps
		// characters 0–99; null passes through unchanged.
		msg.description = (description != null && description.length() > 100) ? description
				.substring(0, 100) : description;
		msg.thumbData = compressThumbnail(logo);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the webpage prefix followed by the current time in milliseconds.
		req.transaction = makeTransactionId("webpage");
		req.message = msg;
		req.scene = scene;

		WxApiProvider.getApi(context).sendReq(req);
	}

	private static String makeTransactionId(String type) {
		if (type == null) {
			return String.valueOf(System.currentTimeMillis());
		} else {
			return type + System.currentTimeMillis();
		}
	}

	/**
	 * Scales to 120×120 with filtering, whatever the source aspect ratio, encodes JPEG at quality
	 * 100, and recycles the scaled bitmap once its bytes are written.
	 */
	private static byte[] compressThumbnail(Bitmap bitmap) {
		Bitmap target = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		target.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		target.recycle();
		byte[] data = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
}
