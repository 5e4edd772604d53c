/*
 * Fetches an image over HTTP, either copying its bytes into a file or decoding it into a Bitmap
 * scaled down to fit a target ImageView. Both methods catch any failure, print its stack trace and
 * report it through the return value: false for the file variant, null for the Bitmap variant. The
 * Bitmap variant reads the stream twice, first for bounds only and then for pixels, and between
 * the passes ImageSizeUtil supplies the view size and the sample rate.
 */
package com.elnezo.account.floating.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImgUtils {

	/**
	 * 根据url下载图片
	 * 
	 */
	public static boolean downloadImgByUrl(String urlStr, File file) {
		FileOutputStream fos = null;
		InputStream is = null;
		boolean succeeded = false;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[512];
			int len = 0;
			// Copies the body in 512-byte chunks until read returns -1 at the end of the stream.
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			// The flag is set only after the whole body is written and flushed, so an exception at
			// any earlier step leaves the result false.
			succeeded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so a failure closing one still lets the other
			// close; errors from close are ignored.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return succeeded;
	}

	/**
	 * 根据url下载图片
	 * 
	 */
	public static Bitmap downloadImgByUrl(String urlStr, ImageView imageView) {
		FileOutputStream fos = null;
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = new BufferedInputStream(conn.getInputStream());
			// The start is marked so the stream can be decoded a second time after the bounds
			// pass. The mark has no limit, as that pass may read far past what is buffered now.
			is.mark(Integer.MAX_VALUE);
			// 得到图片的宽，高

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight in opts and
			// returns no bitmap, which lets the sample size be chosen before any pixels are read.
			BitmapFactory.decodeStream(is, null, opts);

			ImageSizeUtil.ImageSize imageSize = ImageSizeUtil.getImageViewSize(imageView);
			int sampleSize = ImageSizeUtil.calculateInSampleSize(opts,
					imageSize.width, imageSize.height);
			// 计算出取样率
			// 自动调整,解码bitmap对象
			opts.inSampleSize = sampleSize;
			opts.inJustDecodeBounds = false;

			// 回到流的开头重新解码
			is.reset();
			// Decodes from the reset start with the chosen sample size; for example, a sample size
			// of 4 yields a bitmap a quarter as wide and a quarter as high as the source.
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		return bitmap;
	}
}
