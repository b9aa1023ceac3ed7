// Stand-in: a J2ME-style lcdui layer over android.graphics, written for this project.
// Image wraps an android Bitmap.
package compat.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	private final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A mutable image filled opaque white. */
	public static Image createImage(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		return new Image(bmp);
	}

	/** A copy of the given region of src. */
	public static Image createImage(Image src, int x, int y, int w, int h) {
		return new Image(Bitmap.createBitmap(src.bitmap, x, y, w, h));
	}

	/** Decodes a PNG (or any format BitmapFactory knows). */
	public static Image createImage(InputStream in) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		if (bmp == null) {
			throw new IOException("cannot decode image");
		}
		return new Image(bmp);
	}

	/** A new Canvas drawing into this (mutable) image. */
	public Canvas getGraphics() {
		return new Canvas(new android.graphics.Canvas(bitmap));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
