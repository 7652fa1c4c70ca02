/*
 * Wraps an Android Bitmap, created from a size, a stream, an asset, a byte range, a pixel array, a
 * copy, or a transformed region of another Image. getGraphics draws into the bitmap through a new
 * CanvasWrapper, and Graphics reads the package-private bitmap field directly when drawing.
 */
package javax.microedition.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.game.LannetraApp;
import com.qk.view.CanvasWrapper;

import java.io.IOException;
import java.io.InputStream;

public final class Image {

	Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 	创建自定义宽高的 ARGB Image
	 */
	public static Image createImage(int width, int height) {

		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}
		// New images use ARGB_8888, so every pixel can carry alpha.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return new Image(bitmap);
	}

	
	/**
	 	从输入流创建 Image
	 */
	public static Image createFromStream(InputStream src) throws IOException {

		Bitmap bitmap = BitmapFactory.decodeStream(src);
		return new Image(bitmap);
	}
	

	/**
	 从资源创建 Image
	 */
	public static Image createFromResource(String src)throws IOException {

		Bitmap bitmap = BitmapFactory.decodeStream(LannetraApp.openAsset(src));
		return new Image(bitmap);
	}

	
	/**
	 	创建 Image 的副本
	 */
	public static Image copyImage(Image image) {
		Bitmap bitmap = Bitmap.createBitmap(image.bitmap);
		return new Image(bitmap);
	}

	/**
	 	截取 Image 的某区域并按变换值(0-7)变换
	 */
	public static Image createRegion(Image source, int x, int y, int width, int height, int transform)
	{
		// Only transform values 0 to 7 pass this check: 9 has bit 8 set and is rejected.
		if ((transform & ~7) != 0) {
			throw new IllegalArgumentException();
		}

		// The region must fit inside the source: x 10 with width 30 on a 32-pixel-wide source
		// fails, because 40 > 32.
		if (x < 0
				|| y < 0
				|| x + width > source.bitmap.getWidth()
				|| y + height > source.bitmap.getHeight()
				|| width <= 0
				|| height <= 0) {
			throw new IllegalArgumentException();
		}
		// An untransformed full-size request returns the same Image, so drawing into the result
		// also changes the source.
		if (x == 0
				&& y == 0
				&& width == source.bitmap.getWidth()
				&& height == source.bitmap.getHeight()
				&& transform == 0) {
			return source; // Do NOT create new one
		}

		Matrix matrix;
		Bitmap bitmap;

		// Values 1, 4 and 7 mirror horizontally, then rotate by 180, 270 and 90 degrees. Value 2
		// only mirrors; 3, 5 and 6 only rotate, by 180, 90 and 270; and 0 copies the region as it
		// is.
		switch (transform) {
		case 4: {
			matrix = new Matrix();
			matrix.setScale(-1, 1);
			matrix.postRotate(270);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		}
		case 1: {
			matrix = new Matrix();
			matrix.setScale(-1, 1);
			matrix.postRotate(180);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		}
		case 7: {
			matrix = new Matrix();
			matrix.setScale(-1, 1);
			matrix.postRotate(90);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		}
		case 6:
			matrix = new Matrix();
			matrix.setRotate(270);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		case 3:
			matrix = new Matrix();
			matrix.setRotate(180);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		case 5:
			matrix = new Matrix();
			matrix.setRotate(90);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		case 2:
			matrix = new Matrix();
			matrix.setScale(-1, 1);
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height, matrix, true);
			break;
		case 0:
			bitmap = Bitmap.createBitmap(source.bitmap, x, y, width, height);
			break;
		default:
			bitmap = null;
			break;
		}

		return new Image(bitmap);
	}

	
	/**
	 根据字节数组创建 Image
	 */
	public static Image createFromBytes(byte[] imageData, int imageOffset, int imageLength) {
		// The offset must point inside the array even when the length is zero, so offset 0 on an
		// empty array throws.
		if (imageOffset < 0 || imageOffset >= imageData.length || imageLength < 0
				|| (imageOffset + imageLength) > imageData.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength);
		return new Image(bitmap);
	}

	
	/**
	 根据 RGB 数组 创建 Image
	 */
	public static Image createFromRGB(int[] rgbData, int width, int height, boolean processAlpha) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();
		
		// Needs at least width times height values; for example, 4 by 3 needs 12 entries, read row
		// by row from index 0.
		if (width * height > rgbData.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		Bitmap bitmap;
		// Without processAlpha the pixels go into RGB_565, which stores 16 bits per pixel and has
		// no alpha channel.
		if (processAlpha)
			bitmap = Bitmap.createBitmap(rgbData, width, height, Bitmap.Config.ARGB_8888);
		else
			bitmap = Bitmap.createBitmap(rgbData, width, height, Bitmap.Config.RGB_565);
		return new Image(bitmap);
	}

	
	/**
	 	取得 Image的 Graphics 实例
	 */
	public final Graphics getGraphics(){
		
		CanvasWrapper c = new CanvasWrapper();
		c.setBitmap(bitmap);
		
		return new Graphics(c);
	}
	/**
	 获取 Image 个像素的 RGB 值
	 */
	public final void getRGB(int[] rgbData, int scanlength, int x, int y, int width, int height) {

		// Writes pixels into rgbData starting at index 0, with scanlength values between the
		// starts of successive rows.
		bitmap.getPixels(rgbData, 0, scanlength, x, y, width, height);
	}

	/**
	  获取 Image 的宽度
	 */
	public final int getWidth() {
		return bitmap.getWidth();
	}

	/**
	 获取 Image 的高度
	 */
	public final int getHeight() {
		return bitmap.getHeight();
	}

}
