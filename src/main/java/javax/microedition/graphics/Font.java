/*
 * Wraps an Android Paint set up for anti-aliasing and answers width and size queries from it.
 * getFont builds a Paint for a face, a style and a logical size (8 small, 0 medium, 16 large). It
 * turns the logical size into a pixel text size chosen by the game loop's screen height and caches
 * the result. applyTo copies the text settings onto another Paint, which is how Graphics takes on
 * a font.
 */
package javax.microedition.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.lannetra.api.PlatformApp;

import java.util.Hashtable;

/**
 	字体类封装安卓本地字体操作
 */
public final class Font {

	/**
	 * Built from a fresh Paint with no typeface or text size set here, so getSize and getFace both
	 * return 0 for it.
	 */
	private static final Font DEFAULT = new Font(new Paint());
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;

	private int size;

	private int face;

	private Paint paint;

	/**
	 * 	缓存字体实例
	 */
	private static final Hashtable cache = new Hashtable();
	
	private Font(Paint paint) {
		this.paint = paint;
		this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.paint.setAntiAlias(true);
	}

	/**
	 	获取安卓默认字体
	 */
	public static Font getDefault()
	{
		return DEFAULT;
	}

	/**
		获取特定字体实例
	 */
	public static Font getFont(int face, int style, int size)
	{
		// The key is the sum of the three values, so different combinations can share one key. For
		// example, (face 0, style 0, size 8) and (face 8, style 0, size 0) both give 8 and return
		// the same cached Font.
		Integer key = face+style+size;
		
		Font f = (Font)cache.get(key);
		
		if(f==null){
		
			f = new Font(new Paint());
			
			// Only the bold and italic bits (1 and 2) select the typeface; the underline bit, 4,
			// is applied separately on the next line.
			Typeface tf = Typeface.defaultFromStyle(style & 3);
			f.paint.setTypeface(tf);
			f.paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
			f.face = face;
			
			// Stores the logical size for getSize before the local variable is replaced by a pixel
			// size.
			f.size = size;
			
			int screenHeight = PlatformApp.getGameLoop().getScreenHeight();
			
			// 按屏幕尺寸把 8(小)/0(中)/16(大) 换算为像素字号
			if(screenHeight <=240){
				// Any size other than 8, 0 or 16 passes through unchanged as a pixel size. For
				// example, size 0 on a 720-pixel-high screen falls in the 640-to-800 band and
				// becomes 26.
				switch (size) {
				case 8:
					size = 14;
					break;
				case 0:
					size = 16;
					break;
				case 16:
					size = 18;
					break;
				}
			} 
			else if(screenHeight > 240 && screenHeight < 480){
				
				switch (size) {
				case 8:
					size = 14;
					break;
				case 0:
					size = 16;
					break;
				case 16:
					size = 18;
					break;
				}
			}
			else if (screenHeight >= 480 && screenHeight < 640) {
				switch (size) {
				case 8:
					size = 22;
					break;
				case 0:
					size = 26;
					break;
				case 16:
					size = 30;
					break;
				}
			} 
			else if (screenHeight >= 640 && screenHeight < 800) {
				switch (size) {
				case 8:
					size = 22;
					break;
				case 0:
					size = 26;
					break;
				case 16:
					size = 30;
					break;
				}
			} 
			else if(screenHeight >= 800){
				switch (size) {
				case 8:
					size = 26;
					break;
				case 0:
					size = 30;
					break;
				case 16:
					size = 34;
					break;
				}
			}
			
			f.paint.setTextSize(size);
			cache.put(key, f);
		}
		
		return f;
	}

    /**
     	获取安卓默认字体
     */
    public static Font getDefaultFont()
    {
    	return DEFAULT;
    }
    

	/**
	 	计算某个字符的宽度
	 */
	public final int charWidth(char ch)
	{
		return (int) paint.measureText(String.valueOf(ch));
	}

    /**
   		计算字符串的宽度
     */
    public final int stringWidth(String str)
    {
    	return (int) paint.measureText(str);
    }

    /**
	   	计算子字符串的宽度
     */
    public final int substringWidth(String str, int offset, int len)
    {
    	return (int) paint.measureText(str, offset, len);
    }

    /**
   		计算字符数组片段的宽度
     */
    public final int charsWidth(char[] ch, int offset, int len)
    {
    	return (int) paint.measureText(ch, offset, len);
    }

    /**
	   	把本字体的属性值赋到另一个画笔中去，一般用在绘制字体之前调用
     */
    public final void applyTo(Paint paint)
    {
    	paint.setTextAlign(this.paint.getTextAlign());
    	paint.setTextScaleX(this.paint.getTextScaleX());
    	paint.setTextSize(this.paint.getTextSize());
    	paint.setTextSkewX(this.paint.getTextSkewX());
    	paint.setTypeface(this.paint.getTypeface());
    	paint.setUnderlineText(this.paint.isUnderlineText());
    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    /**
	   	获取本实例的字体风格<br>
		<table>
 			<tr>
	 			<td>0</td>
				<td>普通</td>
			</tr>
 			<tr>
	 			<td>1</td>
				<td>粗体</td>
			</tr>
 			<tr>
	 			<td>2</td>
				<td>斜体</td>
			</tr>
 			<tr>
	 			<td>4</td>
				<td>下划线</td>
			</tr>
 		</table>
     */
    public final int getStyle()
    {
    	int style = 0;
    	
		// Sets bold first so that italic and underline can be OR-ed onto it; a bold, italic,
		// underlined font gives 1|2|4 = 7.
		style = paint.getTypeface().isBold() ? STYLE_BOLD : style;
		style = paint.getTypeface().isItalic() ? style | STYLE_ITALIC : style;
		style = paint.isUnderlineText() ? style | STYLE_UNDERLINED : style;
    	
    	return style;
    }
    
    /**
	   	获取本实例的字体大小
	   	<table>
 			<tr>
	 			<td>8</td>
				<td>小</td>
			</tr>
 			<tr>
	 			<td>0</td>
				<td>中</td>
			</tr>
 			<tr>
	 			<td>16</td>
				<td>大</td>
			</tr>
 		</table>
     */
    public final int getSize()
    {
    	return size;
    }

    /**
     	取得本字体的Typeface
     */
    public final Typeface getTypeface()
    {
    	return paint.getTypeface();
    }

    /**
     	取得字符高度
     */
    public final int getHeight()
    {
    	// Adds 4 to the pixel text size, so a 26-pixel font reports a height of 30.
    	return (int) paint.getTextSize()+4;
    }
    
    public final int getFace()
    {
    	return face;
    }

    public final int getBaselinePosition()
    {
    	// Uses the pixel text size as the distance from the top to the baseline.
    	return (int) paint.getTextSize();
    }

    public final int getTextSize()
    {
    	return (int) paint.getTextSize();
    }

}
