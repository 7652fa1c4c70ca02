/*
 * Draws onto a CanvasWrapper with its own Paint, which carries the current color, the fill or
 * stroke style, and the font copied in by setFont. Most shapes are drawn by saving the canvas,
 * translating to x and y, drawing at the origin, then translating back and restoring. Text and
 * image calls take an anchor bit mask in which 0 means 20: 1 is horizontal center, 2 vertical
 * center, 4 left, 8 right, 16 top and 32 bottom.
 */
package javax.microedition.graphics;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.qk.view.CanvasWrapper;

public final class Graphics  {

	private CanvasWrapper canvas;

	private Paint paint;

	private Rect clip;

	private Font font;

	public Graphics(CanvasWrapper canvas) {
		this(canvas,new Paint());
	}

	private Graphics(CanvasWrapper canvas, Paint paint) {
        
		this.canvas = canvas;
		this.paint = paint;
		this.clip = canvas.getClipBounds();
		// Applying the default font here copies its text settings into this paint, so text can be
		// drawn before any setFont call.
		setFont(Font.getDefault());
		
	}
	
	/**
	 	移动原点
	 */
	private void translateOrigin(int x, int y) {
		
		canvas.save();
		canvas.translate(x, y);
	}

	/**
	 	取消原点移动
	 */
	private void untranslate(int x, int y) {
		canvas.translate(-x, -y);
		canvas.restore();
	}

	/**
	 	锚点-开始绘制文本
	 */
	private void beginText(int x, int y, int anchor) {
		// With the default anchor 20 (16 top plus 4 left), a string at y 10 in a 16-pixel font is
		// drawn left-aligned with its baseline at 26.
		if (anchor == 0)
			anchor = 20;
		
		if ((anchor & 0x10) != 0)
			y += paint.getTextSize();
		else if ((anchor & 2) != 0)
			y += paint.getTextSize() / 2.0f;
		
		// The alignment stays on the shared paint after the call, so it carries over to the next
		// string unless that string's anchor sets 4, 8 or 1.
		if ((anchor & 4) != 0)
			paint.setTextAlign(Paint.Align.LEFT);
		else if ((anchor & 8) != 0)
			paint.setTextAlign(Paint.Align.RIGHT);
		else if ((anchor & 1) != 0)
			paint.setTextAlign(Paint.Align.CENTER);
		
		canvas.save();
		canvas.translate(x, y);
	}

	/**
	 	锚点-结束绘制文本
	 */
	private void endText(int x, int y, int anchor) {

		if (anchor == 0)
			anchor = 20;
		
		if ((anchor & 0x10) != 0)
			y += paint.getTextSize();
		
		else if ((anchor & 2) != 0)
			y += paint.getTextSize() / 2.0f;
		
		if ((anchor & 4) != 0)
			paint.setTextAlign(Paint.Align.LEFT);
		
		else if ((anchor & 8) != 0)
			paint.setTextAlign(Paint.Align.RIGHT);
		
		else if ((anchor & 1) != 0)
			paint.setTextAlign(Paint.Align.CENTER);
		
		canvas.translate(-x, -y);
		canvas.restore();
	}
	
	/**
	   获取当前画布的最小X坐标值
	 */
	public final int getClipX()
	{
		return canvas.getClipBounds().left;
	}
	
	/**
	   移动画布原点 
	 */
	public final void translate(float x, float y)
	{
		canvas.translate(x, y);
	}

    /**
	   设置画笔的颜色，颜色总为不透明
     */
	public final void setColor(int RGB)
	{
		// Forces the top byte to 255, so any alpha passed in is lost: 0x00FF0000 becomes opaque
		// red, 0xFFFF0000.
		paint.setColor(RGB | (255 << 24));
	}

	public final void setAlphaColor(int r, int g, int b) {

		// Keeps the paint's current alpha and replaces only the red, green and blue parts.
		int a = paint.getAlpha();
		paint.setARGB(a, r, g, b);
	}
	
	/**
	   设置裁剪区域
     */
	public final void setClip(int x, int y, int width, int height)
	{
		clip.left = x;
		clip.top = y;
		// Turns width and height into right and bottom edges: setClip(10,20,30,40) gives the
		// rectangle from (10,20) to (40,60). This rectangle replaces the canvas clip rather than
		// intersecting with it.
		clip.right = x + width;
		clip.bottom = y + height;
		canvas.clipRect(clip, Region.Op.REPLACE);
	}

    /**
	   	绘制三角形的三个顶点
     */
	public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		float[] points = {
			x1, y1,
			x2, y2, 
			x3, y3,
		};
		
		canvas.drawPoints(points, paint);
	}
	
    /**
	   	在某点绘制字符串
     */
	public final void drawString(String str, int x, int y, int anchor)
	{
		drawSubstring(str, 0, str.length(), x, y, anchor);
	}
	
    /**
	   	在某点绘制字符串片段
     */
	public final void drawSubstring(String str, int offset, int len, int x, int y, int anchor)
	{
		beginText(x, y, anchor);
		// The end argument is offset plus len, so drawSubstring(s, 2, 3, ...) draws characters 2
		// to 4.
		canvas.drawText(str, offset, offset + len, paint);
		endText(x, y, anchor);
	}

    /**
	   	在某点绘制字符数组
     */
	public final void drawChars(char[] data, int offset, int length, int x, int y, int anchor)
	{
		if (anchor == 0)
			anchor = 20;
		
		beginText(x, y, anchor);
		canvas.drawText(data, offset, length, paint);
		endText(x, y, anchor);
	}

    /**
	   	由像素数组渲染
     */
	public final void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
	{
		translateOrigin(x, y);
		canvas.drawBitmap(rgbData, offset, scanlength, width, height, processAlpha, paint);
		untranslate(x, y);
	}

    /**
	   	在某点绘制Image
     */
	public final void drawImage(Image img, int x, int y, int anchor)
	{
		if (anchor == 0)
			anchor = 20;
		
		int tx = x;
		// Finds the bitmap's top-left corner from the anchor: with anchor 1|2, a 40-by-20 image at
		// (100,50) is placed at (80,40).
		if ((anchor & 1) != 0)
			tx += -(img.bitmap.getWidth() >> 1);
		else if ((anchor & 8) != 0)
			tx += -img.bitmap.getWidth();
		
		int ty = y;
		if ((anchor & 2) != 0)
			ty += -(img.bitmap.getHeight() >> 1);
		else if ((anchor & 0x20) != 0)
			ty += -img.bitmap.getHeight();
		
		canvas.save();
		canvas.translate(tx, ty);
		canvas.drawBitmap(img.bitmap, 0, 0, paint);
		
		if (anchor == 0)
			anchor = 20;
		
		if ((anchor & 1) != 0)
			x = (x - img.bitmap.getWidth()) >> 1;
		else if ((anchor & 8) != 0)
			x += -img.bitmap.getWidth();
		
		if ((anchor & 2) != 0)
			y = (y - img.bitmap.getHeight()) >> 1;
		else if ((anchor & 0x20) != 0)
			y += -img.bitmap.getHeight();
		
		canvas.translate(-x, -y);
		canvas.restore();
	}

    /**
	   	在某点绘制Image的某区域
     */
	public final void drawRegion(Image image, int x_src, int y_src, int width,
			int height, int x, int y, int anchor) {

		if (anchor == 0)
			anchor = 20;
		
		// Places the region horizontally: left (4) keeps x, right (8) subtracts the width, and
		// anything else centers by half the width. So a 30-wide region at x 100 with anchor 1
		// starts at 85.
		if ((anchor & 4) == 0) {
			if ((anchor & 8) != 0)
				x -= width;
			else
				x -= width >> 1;
		}
		
		// Places the region vertically by the same rule: top (16) keeps y, bottom (32) subtracts
		// the height, and anything else centers.
		if ((anchor & 0x10) == 0) {
			if ((anchor & 0x20) != 0)
				y -= height;
			else
				y -= height >> 1;
		}
		
		translateOrigin(x, y);
		// Clips to width by height at the new origin, then draws the whole bitmap shifted back by
		// the source offset, so only the requested source rectangle shows.
		canvas.clipRect(new Rect(0, 0, width, height));
		canvas.drawBitmap(image.bitmap, -x_src, -y_src, paint);
		untranslate(x, y);
	}

    /**
	   	绘制圆角矩形
     */
	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		translateOrigin(x, y);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(0,0,width,height),arcWidth,arcHeight,paint);
		
		untranslate(x, y);
	}

	/**
	   	获取当前画布的最小Y坐标值
	 */
	public final int getClipY(){
	
		return canvas.getClipBounds().top;
	}

    /**
	   	设置画笔的风格<br>
		<pre>
 			参数可选的值:
 			<table>
 				<tr>
		 			<td>0</td>
					<td>实体</td>
				</tr>
 				<tr>
		 			<td>1</td>
					<td>线条</td>
				</tr>
 			</table>
 		</pre>
     */
	public final void setStyle(int style)
	{
		// Any value other than 0 or 1 leaves the paint's style unchanged.
		if (0 == style) {
			paint.setStyle(Paint.Style.FILL);
		} else if (1 == style) {
			paint.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	   	设置矩形裁剪区域的交集
	 */
	public final void intersectClip(int x, int y, int width, int height) {

		canvas.clipRect(x,y,x + width,y + height);
		clip = canvas.getClipBounds();
    }
	
	/**
	   	绘制填充圆角矩形
     */
	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		translateOrigin(x, y);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(0,0,width,height),arcWidth,arcHeight,paint);
		untranslate(x, y);
	}

	/**
	   	获取当前裁剪区域的宽度
	 */
	public final int getClipWidth(){
		return canvas.getClipBounds().width();
	}

    /**
	   	绘制填充矩形
     */
	public final void fillRect(int x, int y, int width, int height)
	{
		translateOrigin(x, y);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(width, height,paint);
		
		untranslate(x, y);
	}

	/**
	   	获取当前裁剪区域的高度
	 */
	public final int getClipHeight(){
		return canvas.getClipBounds().height();
	}

    /**
	   	绘制矩形
     */
	public final void drawRect(int x, int y, int width, int height)
	{
		translateOrigin(x, y);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(width, height,paint);
		
		untranslate(x, y);
	}
    /**
	   	绘制圆弧
     */
	public final void drawArcKeepStyle(int x, int y, int width, int height, int arcStart, int arcAngle)
	{
		translateOrigin(x, y);
		// Uses whatever style the paint last had, so an arc drawn after fillRect comes out filled.
		canvas.drawArc(new RectF(0,0,width,height),arcStart,arcAngle,paint);
		
		untranslate(x, y);
	}

	/**
	   	获取当前画布在X轴上的偏移
	 */
	public final float getTranslateX(){
		
		float[] v = new float[9];
		canvas.getMatrix().getValues(v);
		// Index 2 of the nine matrix values is the x translation; index 5, used by getTranslateY,
		// is the y translation.
		return v[2];
	}

    /**
	   	绘制直线
     */
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		translateOrigin(x1, y1);
		// Passes the end point relative to the start, because the origin has already been moved to
		// (x1, y1).
		canvas.drawLine(x2-x1, y2-y1,paint);
		
		untranslate(x1, y1);
	}

	/**
	   	获取当前画布Y轴上的偏移
	 */
	public final float getTranslateY(){
		
		float[] v = new float[9];
		canvas.getMatrix().getValues(v);
		return v[5];
	}

    /**
	   	获取画笔的颜色
     */
	public final int getColor()
	{
		return paint.getColor();
	}

	public final Font getFont()
	{
		return this.font;
	}

    /**
	   	获取画笔的风格<br>
		<pre>
 			返回的值:
 			<table>
 				<tr>
		 			<td>0</td>
					<td>实体</td>
				</tr>
 				<tr>
		 			<td>1</td>
					<td>线条</td>
				</tr>
 			</table>
 		</pre>
     */
	public final int getStyle()
	{
		if (paint.getStyle() == Paint.Style.FILL) {
			return 0;
		}
		else {
			return 1;
		}
	}

	public final void setFont(Font f)
	{
		f.applyTo(paint);
		this.font = f;
	}

}
