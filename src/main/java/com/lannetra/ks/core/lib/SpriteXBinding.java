/*
 * Exposes SpriteX animation objects to the script VM in the same way as the Sprite binding.
 * newSpriteX registers a "SpriteX" table, wrapSpriteX binds a native SpriteX to a method table,
 * and invoke maps each function index to a SpriteX call. create builds a sprite from an animation
 * name paired with an image name or an image table, or copies an existing SpriteX. Many methods
 * accept several argument counts, and invoke picks the overload from _nArgs and, where needed,
 * from the runtime type of the first argument. Each case returns how many values it pushed.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class SpriteXBinding extends LibBase {
	/**
	 * Array position equals the case number in invoke, so setAction is 18 and getCollidesHeight is
	 * 40. Keep both in step when adding or moving a name.
	 */
	private static final String[] methodNames = { "create", "getX", "getY",
			"move", "paint", "getFrame", "setFrame", "setImage", "getWidth",
			"getHeight", "nextFrame", "prevFrame", "isVisible", "setVisible",
			"setPosition", "collidesWith", "getRefPixelX", "getRefPixelY",
			"setAction", "getAction", "getActionCount", "update", "initAction",
			"releaseAction", "initAllAction", "releaseAllAction",
			"getSpxName", "getImageName", "enableUpdate","isEnableUpdate","setDelay","getDelay",
			"getSequenceFrame","getSequenceLength","isDelay","getDelayTime","getReferencePointCount",
			"getCollidesX","getCollidesY","getCollidesWidth","getCollidesHeight"};

	public static ScriptValue newSpriteX(LuaState ls) {
		return newNamedStringTable(ls, "SpriteX", methodNames, (new SpriteXBinding())
				.getClass());
	}

	/**
	 * create passes every SpriteX it returns through here, so scripts receive a table exposing the
	 * names above.
	 */
	public static ScriptValue wrapSpriteX(LuaState vm, Object obj) {
		ScriptValue rt = newTable(vm, obj,
				methodNames, (new SpriteXBinding()).getClass());
		return rt;

	}

	@Override
	public final int invoke(CallContext cc, int _nArgs) {
		int nRet = 0;
		Object instance = getNativeInstance();
		switch (getFunctionIndex()) {
		case 0: /* create */
			checkArgument(_nArgs > 0, "Number of Arguments Error.");
			switch (_nArgs) {
			// With one argument, the table's native SpriteX is passed to the SpriteX(SpriteX)
			// constructor to make a copy; a non-table argument falls through to the break.
			case 1: {/*copy Sprite*/
				Object obj = getObject(cc, 0);
				if (obj instanceof ScriptValue) {
					ScriptValue v;
					v = (ScriptValue)obj;
					obj  = v.get("__native_instance");
					SpriteX spr = new SpriteX((SpriteX)obj);
					return pushObject(cc, wrapSpriteX(cc.state, spr));
				}
				break;
			}
			// With two arguments, the first is the animation name and the second is either an
			// image name string or a table. A table holding an Image builds the sprite from that
			// image, while a table whose native instance is another SpriteX table copies that
			// SpriteX and ignores spxName.
			case 2: {/* create */
				String spxName = getString(cc, 0);
				Object arg = getObject(cc, 1);
				
				// The state's ResourceManager resolves the animation name and image name.
				ResourceManager rm = cc.state.getResourceManager();
				if (arg instanceof String ) {
					String imgName = (String) arg;
					SpriteX spx = new SpriteX(rm, spxName,imgName );
					return pushObject(cc, wrapSpriteX(cc.state, spx));
				}else {
					// Any second argument that is not a String is treated as a script table.
					ScriptValue v;
					v = (ScriptValue)arg;
					arg  = v.get("__native_instance");
					if (arg instanceof Image) {
						Image img = (Image) arg;
						SpriteX spx = new SpriteX(rm,spxName, img);
						return pushObject(cc, wrapSpriteX(cc.state, spx));
					}else if (arg instanceof ScriptValue ) {
						v = (ScriptValue)arg;
						arg  = v.get("__native_instance");	
						SpriteX spx = (SpriteX)arg;
						spx = new SpriteX(spx);
						return pushObject(cc, wrapSpriteX(cc.state, spx));
					}
					
				}

				break;
			} /* case */

			} /* switch */
			nRet = 1;
			break;
		case 1: /* getX */
			nRet = pushLong(cc, ((SpriteX) instance).getX());
			break;
		case 2: /* getY */
			nRet = pushLong(cc, ((SpriteX) instance).getY());
			break;
		case 3: /* move */
		{
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs == 2, "Number of Arguments Error.");
			spx.move(getInt(cc, 0), getInt(cc, 1));
			nRet = 0;
			break;
		}
		
		case 4: /* paint */{
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs > 0, "Number of Arguments Error.");
			Object arg = getObject(cc, 0);
			// As in the Sprite binding, a Graphics table wraps its Graphics in a ValueHolder, so
			// two unwrapping steps are needed.
			if (arg instanceof ScriptValue) {
				ScriptValue scriptValue = (ScriptValue) arg;
				arg = scriptValue.get("__native_instance");
				ValueHolder refWrapper = (ValueHolder) arg;
				arg = refWrapper.getValue();
			}
			if (arg instanceof Graphics) {
				// Any count above one selects the positioned overload, which reads x and y from
				// the second and third arguments.
				if (_nArgs > 1){
				   int x = getInt(cc, 1);
				   int y = getInt(cc, 2);
				   spx.paint((Graphics) arg,x,y);
				}else{
					spx.paint((Graphics) arg);
				}
			} else if (arg instanceof GraphicsLib) {
				if (_nArgs > 1){
					   int x = getInt(cc, 1);
					   int y = getInt(cc, 2);
					   spx.paint((Graphics)((GraphicsLib) arg).getNativeInstance(),x,y);
					}else{
						   spx.paint((Graphics)((GraphicsLib) arg).getNativeInstance());
					}			
			}
			nRet = 0;
			break;
		}
		case 5: /* getFrame */
			nRet = pushLong(cc, ((SpriteX) instance).getFrame());
			break;
		case 6: /* setFrame */{
			SpriteX spr = (SpriteX) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");

			spr.setFrame(getInt(cc, 0));

			nRet = 0;

			break;
		}

		case 7: /* setImage */{
			SpriteX spr = (SpriteX) instance;
			// Only Image or ImageLib arguments change the image, and unlike the Sprite binding no
			// frame size is passed.
			checkArgument(_nArgs == 1, "Number of Arguments Error.");

			Object arg = getObject(cc, 0);
			if (arg instanceof ScriptValue) {
				ScriptValue scriptValue = (ScriptValue) arg;
				arg = scriptValue.get("__native_instance");
			}
			if (arg instanceof Image) {
				spr.setImage((Image) arg);
			} else if (arg instanceof ImageLib) {
				spr.setImage((Image) ((ImageLib) arg).getNativeInstance());
			}
			nRet = 0;

			break;
		}
		case 8: /* getWidth */
			nRet = pushLong(cc, ((SpriteX) instance).getWidth());
			break;
		case 9: /* getHeight */
			nRet = pushLong(cc, ((SpriteX) instance).getHeight());
			break;
		case 10: /* nextFrame */{
			SpriteX spr = (SpriteX) instance;
			spr.nextFrame();
			nRet = 0;
			break;
		}

		case 11: /* prevFrame */{
			SpriteX spr = (SpriteX) instance;
			spr.prevFrame();
			nRet = 0;
			break;
		}
		case 12: /* isVisible */{
			nRet = pushBoolean(cc, ((SpriteX) instance).isVisible());
			break;
		}
		case 13: /* setVisible */{
			SpriteX spr = (SpriteX) instance;
			checkArgument(spr instanceof SpriteX, "Argument Cast Error.");
			checkArgument(_nArgs == 1, "Number of Arguments Error.");

			spr.setVisible(getBoolean(cc, 0));
			nRet = 0;

			break;
		}
		case 14: /* setPosition */{
			SpriteX spr = (SpriteX) instance;
			checkArgument(_nArgs == 2, "Number of Arguments Error.");

			spr.setPosition(getInt(cc, 0), getInt(cc, 1));
			nRet = 0;

			break;
		}

		case 15: /* collidesWith */{
			SpriteX spr = (SpriteX) instance;
			checkArgument(_nArgs > 0, "Number of Arguments Error.");
			
			// The overload is chosen by argument count: 1 is a SpriteX table; 3 is an Image table
			// with x and y; 4 is either a SpriteX table with x, y and a flag or four rectangle
			// numbers; 5 is an Image table with four numbers; and 6 is six numbers. Any other
			// count pushes nothing.
			switch (_nArgs) {
			case 1:{
				Object arg = getObject(cc, 0);
				arg = ((ScriptValue)arg).get("__native_instance"); 
				nRet = pushBoolean(cc,spr.collidesWith((SpriteX)arg));
				break;
			}
			case 3:{
				Object arg = getObject(cc, 0);
				if ( arg instanceof ScriptValue ) {
					arg = ((ScriptValue)arg).get("__native_instance");
					int cx = getInt(cc, 1);
					int cy = getInt(cc, 2);
					nRet = pushBoolean(cc,spr.collidesWith((Image)arg,cx,cy));
				}
				break;
			}
				case 4: {/* int x, int y, int width, int height */
					Object obj = getObject(cc, 0);
					// The first argument's type separates the two four-argument forms. Script
					// numbers arrive as Double, so (10, 20, 32, 16) takes the rectangle branch and
					// passes x=10, y=20, width=32, height=16.
					if (obj instanceof ScriptValue) {
						obj = ((ScriptValue) obj).get("__native_instance");
						int cx = getInt(cc, 1);
						int cy = getInt(cc, 2);
						int caseFlag = getInt(cc, 3);
						nRet = pushBoolean(cc, spr.collidesWith((SpriteX) obj, cx,cy,caseFlag));
					} else if (obj instanceof Double) {
						int x = getInt(cc, 0);
						int y = getInt(cc, 1);
						int width = getInt(cc, 2);
						int height = getInt(cc, 3);
						nRet = pushBoolean(cc, spr.collidesWith(x,y,width,height));
					}
				}
				// This break sits outside the case-4 braces but still ends case 4 before case 5.
				break;
			case 5: {		
				Object obj = getObject(cc, 0);
				if (obj instanceof ScriptValue) {
					ScriptValue v;
					v = (ScriptValue)obj;
					obj  = v.get("__native_instance");
					int cx = getInt(cc, 1);
					int cy = getInt(cc, 2);
					int cw = getInt(cc, 3);
					int ch = getInt(cc, 4);
					nRet = pushBoolean(cc, spr.collidesWith((Image) obj, cx,cy,cw,ch));
				}
				break;
				
			}
			case 6: {

				int x = getInt(cc, 0);
				int y = getInt(cc, 1);
				int width = getInt(cc, 2);
				int height = getInt(cc, 3);
				int px = getInt(cc, 4);
				int py = getInt(cc, 5);
				nRet = pushBoolean(cc, spr.collidesWith(x,y,width,height,px,py));
				break;
			}
			}
			break;
		}

		case 16: { /* getRefPixelX */
			SpriteX spx = (SpriteX) instance;
			// The reference point index is the first argument, and no argument count is checked.
			int refenceIndex = getInt(cc, 0);
			nRet = (pushLong(cc, spx.getRefPixelX(refenceIndex)));
			break;
		}
		case 17: { /* getRefPixelY */
			SpriteX spx = (SpriteX) instance;
			int refenceIndex = getInt(cc, 0);
			nRet = (pushLong(cc, spx.getRefPixelY(refenceIndex)));
			break;
		}
		case 18: { /* setAction */
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			spx.setAction(getInt(cc, 0));
			nRet = (0);
			break;
		}
		case 19: { /* getAction */
			SpriteX spx = (SpriteX) instance;
			nRet = (pushLong(cc, spx.getAction()));
			break;
		}
		case 20: { /* getActionCount */
			SpriteX spx = (SpriteX) instance;
			nRet = (pushLong(cc, spx.getActionCount()));
			break;
		}
		case 21: { /* update */
			SpriteX spx = (SpriteX) instance;
			if (_nArgs == 1) {
				// With one argument, the interval comes from getLong, which takes no argument
				// index; any other count calls the argument-free update.
				long interval = getLong(cc);
				spx.update(interval);
			} else {
				spx.update();	
			}
			nRet = (0);
			break;
		}
		case 22: { /* initAction */
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			spx.initAction(getInt(cc, 0));
			nRet = (0);
			break;
		}
		case 23: { /* releaseAction */
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			spx.releaseAction(getInt(cc, 0));
			nRet = (0);	
			break;
		}
		case 24: { /* initAllAction */
			SpriteX spx = (SpriteX) instance;
			spx.initAllAction();
			nRet = (0);	
			break;
		}
		case 25: { /* releaseAllAction */
			SpriteX spx = (SpriteX) instance;
			spx.releaseAllAction();
			nRet = (0);
			break;
		}
		case 26:{ /* spxName */
			SpriteX spx = (SpriteX) instance;
			nRet = pushObject(cc, spx.getSpxName());
			break;
		}
		case 27:{ /* imageName */
			SpriteX spx = (SpriteX) instance;
			nRet = pushObject(cc, spx.getImageName());
			break;
		}
		case 28: { /* enableUpdate */
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			spx.enableUpdate(getBoolean(cc, 0));
			nRet = 0;
			break;
			}
		case 29:{ /*isEnableUpdate*/
			SpriteX spx = (SpriteX) instance;
			nRet = pushBoolean(cc, spx.isEnableUpdate());
			break;
		}
		case 30: { /* setDelay */
			SpriteX spx = (SpriteX) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			spx.setDelay(getInt(cc, 0));
			nRet = 0;
			break;
		}
		case 31: { /* getDelay */
			SpriteX spx = (SpriteX) instance;
			nRet = pushLong(cc, spx.getDelay());
			break;
		}
		case 32:{ /*getSequenceFrame*/
			SpriteX spx = (SpriteX) instance;
			// An optional single argument is passed to getSequenceFrame as an index; otherwise the
			// no-argument form answers.
			if (_nArgs == 1)
			   nRet = pushLong(cc, spx.getSequenceFrame(getInt(cc, 0)));
			else
			   nRet = pushLong(cc, spx.getSequenceFrame());	
			break;
		}
		case 33:{ /*getSequenceLength*/
			SpriteX spx = (SpriteX) instance;
			nRet = pushLong(cc, spx.getSequenceLength());
			break;		
		}
		case 34: { /* isDelay */
			SpriteX spx = (SpriteX) instance;
			nRet = pushBoolean(cc,spx.isDelay());
			break;
		}
		case 35: {/* getDelayTime */
			SpriteX spx = (SpriteX) instance;
			nRet = pushLong(cc, spx.getDelayTime());
			break;
		}
		case 36: {/* getReferencePointCount */
			SpriteX spx = (SpriteX) instance;
			// As with getSequenceFrame, one argument selects the indexed overload, and any other
			// count selects the no-argument overload.
			if (_nArgs == 1)
				nRet = pushLong(cc, spx.getReferencePointCount(getInt(cc,0)));
			else
				nRet = pushLong(cc, spx.getReferencePointCount());
			break;
		}
		
		case 37:{/* getCollidesX*/
			SpriteX spx = (SpriteX) instance;
			// The four getCollides methods all take the same pair, ref first and index second,
			// with no argument-count check.
			int ref = getInt(cc,0);
			int index =  getInt(cc,1);
			nRet = pushLong(cc, spx.getCollidesX(ref,index));
			break;
		}
		
		case 38:{/* getCollidesY*/
			SpriteX spx = (SpriteX) instance;
			int ref = getInt(cc,0);
			int index =  getInt(cc,1);
			nRet = pushLong(cc, spx.getCollidesY(ref,index));
			break;
		}
		case 39:{/* getCollidesWidth*/
			SpriteX spx = (SpriteX) instance;
			int ref = getInt(cc,0);
			int index =  getInt(cc,1);
			nRet = pushLong(cc, spx.getCollidesWidth(ref,index));
			break;
		}
		case 40:{/* getCollidesHeight*/
			SpriteX spx = (SpriteX) instance;
			int ref = getInt(cc,0);
			int index =  getInt(cc,1);
			nRet = pushLong(cc, spx.getCollidesHeight(ref,index));
			break;
		}
		}
		return nRet;
	}
}
