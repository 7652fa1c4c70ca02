/*
 * Exposes MIDP game Sprite objects to the script VM. newSprite registers a "Sprite" library table,
 * wrapSprite binds a native Sprite to a table of the same method names, and invoke maps each
 * call's function index to the matching Sprite method. Arguments are read by position from the
 * CallContext. Image and graphics arguments may arrive as raw native objects, as ImageLib or
 * GraphicsLib bindings, or as script tables holding the object under "__native_instance", and the
 * branches unwrap these before use. Results are pushed onto the call context, and invoke returns
 * how many values it pushed.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteBinding extends LibBase {
	/**
	 * Position in this array is the function index that invoke switches on, and the case labels
	 * follow this order, so getX is 1 and defineCollisionRectangle is 24. Inserting or reordering
	 * a name without renumbering the cases sends calls to the wrong method.
	 */
	private static final String[] methodNames = { "create", "getX", "getY",
			"move", "paint", "getFrame", "setFrame", "setImage", "getWidth",
			"getHeight", "nextFrame", "prevFrame", "isVisible", "setVisible",
			"setPosition", "collidesWith", "getRefPixelX", "getRefPixelY",
			"setTransform", "getRawFrameCount", "setFrameSequence",
			"setRefPixelPosition", "defineReferencePixel",
			"getFrameSequenceLength", "defineCollisionRectangle" };

	/**
	 * Builds the script-visible "Sprite" table from the shared name list; the SpriteBinding
	 * created here only supplies the class handed to the table builder.
	 */
	public static ScriptValue newSprite(LuaState vm) {
		return newNamedStringTable(vm, "Sprite", methodNames, (new SpriteBinding())
				.getClass());
	}

	/**
	 * Used by create, so each new Sprite reaches the script as a table exposing the same method
	 * names listed above.
	 */
	private static ScriptValue wrapSprite(LuaState vm, Object obj) {
		return newTable(vm, obj, methodNames, (new SpriteBinding()).getClass());
	}

	@Override
	public final int invoke(CallContext callContext, int _nArgs) {
		int nRet = 0;
		Object instance = getNativeInstance();
		LuaState state = this.state;
		switch (getFunctionIndex()) {
		case 0: /* create */
			// There are two forms: (image, frameWidth, frameHeight) slices an image into frames,
			// and a single argument is an image or another Sprite binding to copy.
			checkArgument(_nArgs == 3 || _nArgs == 1,
					"Number of Arguments Error.");
			switch (_nArgs) {
			case 3: /* create */{
				Object arg = getObject(callContext, 0);
				Image image = null;
				// Script-side image tables carry the native object under "__native_instance";
				// unwrapping first lets the type checks below see the real Image or ImageLib.
				if (arg instanceof ScriptValue) {
					ScriptValue scriptValue = (ScriptValue) arg;
					arg = scriptValue.get("__native_instance");
				}
				if (arg instanceof Image) {
					image = (Image) arg;
				} else if (arg instanceof ImageLib) {
					image = (Image) ((ImageLib) arg).getNativeInstance();
				}
				// Any other argument type leaves image null, so checkArgument rejects it before a
				// Sprite is built.
				checkArgument(image != null, "Not Initialized Instance Error.");
				// MIDP Sprite cuts the image into frames row by row. A 64x32 image with 16x16
				// frames gives 8 frames, and sizes that do not divide the image evenly make the
				// constructor throw.
				int frameWidth = getInt(callContext, 1);
				int frameHeight = getInt(callContext, 2);
				return pushObject(callContext, wrapSprite(state, new Sprite(image,
						frameWidth, frameHeight)));
			}
			case 1: /* create */{
				Object arg = getObject(callContext, 0);
				if (arg instanceof Image) {
					Image image = (Image) arg;
					return pushObject(callContext, wrapSprite(state, new Sprite(image)));
				} else if (arg instanceof ImageLib) {
					Image image = (Image) ((ImageLib) arg).getNativeInstance();
					return pushObject(callContext, wrapSprite(state, new Sprite(image)));
				} else if (arg instanceof SpriteBinding) {
					Sprite sprite = (Sprite) ((SpriteBinding) arg)
							.getNativeInstance();
					return pushObject(callContext, wrapSprite(state, new Sprite(sprite)));
				}
				break;
			}
			}
			nRet = 1;
			break;
		case 1: /* getX */
			nRet = pushLong(callContext, ((Sprite) instance).getX());
			break;
		case 2: /* getY */
			nRet = pushLong(callContext, ((Sprite) instance).getY());
			break;
		case 3: /* move */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 2, "Number of Arguments Error.");
			sprite.move(getInt(callContext, 0), getInt(callContext, 1));
			nRet = 0;
			break;
		}
		case 4: /* paint */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			Object arg = getObject(callContext, 0);
			// Unlike images, a Graphics table's "__native_instance" is a ValueHolder, so the
			// Graphics is reached through getValue. An argument that is neither Graphics nor
			// GraphicsLib is ignored, and nothing is painted.
			if (arg instanceof ScriptValue) {
				ScriptValue scriptValue = (ScriptValue) arg;
				arg = scriptValue.get("__native_instance");
				ValueHolder holder = (ValueHolder) arg;
				arg = holder.getValue();
			}
			if (arg instanceof Graphics) {
				sprite.paint((Graphics) arg);
			} else if (arg instanceof GraphicsLib) {
				sprite.paint((Graphics) ((GraphicsLib) arg).getNativeInstance());
			}
			nRet = 0;
			break;
		}
		case 5: /* getFrame */
			nRet = pushLong(callContext, ((Sprite) instance).getFrame());
			break;
		case 6: /* setFrame */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			sprite.setFrame(getInt(callContext, 0));
			nRet = 0;
			break;
		}
		case 7: /* setImage */{
			Sprite sprite = (Sprite) instance;
			// Frame size is read before the image is unwrapped; an image argument of any other
			// type leaves the sprite unchanged.
			checkArgument(_nArgs == 3, "Number of Arguments Error.");
			Object arg = getObject(callContext, 0);
			int frameWidth = getInt(callContext, 1);
			int frameHeight = getInt(callContext, 2);
			if (arg instanceof ScriptValue) {
				ScriptValue scriptValue = (ScriptValue) arg;
				arg = scriptValue.get("__native_instance");
			}
			if (arg instanceof Image) {
				sprite.setImage((Image) arg, frameWidth, frameHeight);
			} else if (arg instanceof ImageLib) {
				sprite.setImage((Image) ((ImageLib) arg).getNativeInstance(),
						frameWidth, frameHeight);
			}
			nRet = 0;
			break;
		}
		case 8: /* getWidth */
			nRet = pushLong(callContext, ((Sprite) instance).getWidth());
			break;
		case 9: /* getHeight */
			nRet = pushLong(callContext, ((Sprite) instance).getHeight());
			break;
		case 10: /* nextFrame */{
			Sprite sprite = (Sprite) instance;
			// MIDP nextFrame and prevFrame wrap around the frame sequence, so stepping past the
			// last frame returns to the first.
			sprite.nextFrame();
			nRet = 0;
			break;
		}
		case 11: /* prevFrame */{
			Sprite sprite = (Sprite) instance;
			sprite.prevFrame();
			nRet = 0;
			break;
		}
		case 12: /* isVisible */
			nRet = pushBoolean(callContext, ((Sprite) instance).isVisible());
			break;
		case 13: /* setVisible */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			sprite.setVisible(getBoolean(callContext, 0));
			nRet = 0;
			break;
		}
		case 14: /* setPosition */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 2, "Number of Arguments Error.");
			sprite.setPosition(getInt(callContext, 0), getInt(callContext, 1));
			nRet = 0;
			break;
		}
		case 15: /* collidesWith */{
			Sprite sprite = (Sprite) instance;
			// There are two forms: (image, x, y, pixelLevel) tests against an image placed at x,y,
			// and (sprite, pixelLevel) tests against another sprite. Unrecognised argument types
			// reach the breaks and push nothing.
			checkArgument(
					_nArgs == 2 || _nArgs == 4,
					"Number of Arguments Error.");
			Object arg = getObject(callContext, 0);
			switch (_nArgs) {
			case 4: /* collidesWith */{
				int cx = getInt(callContext, 1);
				int cy = getInt(callContext, 2);
				boolean pixelLevel = getBoolean(callContext, 3);
				if (arg instanceof ScriptValue) {
					// An image table's native instance is cast straight to Image here, without the
					// ValueHolder step that paint uses for Graphics.
					Image img = (Image) ((ScriptValue) arg)
							.get("__native_instance");
					return pushBoolean(callContext, sprite.collidesWith(img, cx, cy,
							pixelLevel));
				} else if (arg instanceof ImageLib) {
					Image img = (Image) ((ImageLib) arg).getNativeInstance();
					return pushBoolean(callContext, sprite.collidesWith(img, cx, cy,
							pixelLevel));
				} else if (arg instanceof Image) {
					return pushBoolean(callContext, sprite.collidesWith((Image) arg, cx,
							cy, pixelLevel));
				}
				break;
			}
			case 2: /* collidesWith */{
				boolean pixelLevel = getBoolean(callContext, 1);
				if (arg instanceof ScriptValue) {
					arg = ((ScriptValue) arg)
							.get("__native_instance");
					return pushBoolean(callContext, sprite.collidesWith((Sprite) arg, pixelLevel));
				} else if (arg instanceof SpriteBinding) {
					SpriteBinding sBArg = (SpriteBinding) arg;
					Sprite aSpr = (Sprite) sBArg.getNativeInstance();
					return pushBoolean(callContext, sprite.collidesWith(aSpr, pixelLevel));
				} else if (arg instanceof Sprite) {
					Sprite aSpr = (Sprite) arg;
					return pushBoolean(callContext, sprite.collidesWith(aSpr, pixelLevel));
				}
				break;
			}
			}
			break;
		}
		case 16: /* getRefPixelX */{
			nRet = (pushLong(callContext, ((Sprite) instance).getRefPixelX()));
			break;
		}
		case 17: /* getRefPixelY */{
			nRet = (pushLong(callContext, ((Sprite) instance).getRefPixelY()));
			break;
		}
		case 18: /* setTransform */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			// The transform code is passed to Sprite unchanged; MIDP rejects values that are not
			// one of its transform constants.
			sprite.setTransform(getInt(callContext, 0));
			nRet = 0;
			break;
		}
		case 19: /* getRawFrameCount */
			nRet = pushLong(callContext, ((Sprite) instance).getRawFrameCount());
			break;
		case 20: /* setFrameSequence */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 1, "Number of Arguments Error.");
			// getInts takes the whole call context rather than an argument index, and the int
			// array it returns becomes the new frame sequence. MIDP throws if any entry lies
			// outside the raw frame range.
			sprite.setFrameSequence(getInts(callContext));
			nRet = 0;
			break;
		}
		case 21: /* setRefPixelPosition */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 2, "Number of Arguments Error.");
			sprite.setRefPixelPosition(getInt(callContext, 0), getInt(callContext, 1));
			nRet = 0;
			break;
		}
		case 22: /* defineReferencePixel */{
			Sprite sprite = (Sprite) instance;
			checkArgument(_nArgs == 2, "Number of Arguments Error.");
			// The reference pixel is given in frame-local coordinates; setRefPixelPosition then
			// places the sprite so that this pixel lands on the requested point.
			sprite.defineReferencePixel(getInt(callContext, 0), getInt(callContext, 1));
			nRet = 0;
			break;
		}
		case 23: /* getFrameSequenceLength */
			nRet = pushLong(callContext, ((Sprite) instance).getFrameSequenceLength());
			break;
		case 24: /* defineCollisionRectangle */{
			Sprite sprite = (Sprite) instance;
			// The arguments are x, y, width and height, measured from the top-left corner of the
			// untransformed frame.
			checkArgument(_nArgs == 4, "Number of Arguments Error.");
			sprite.defineCollisionRectangle(getInt(callContext, 0), getInt(callContext, 1),
					getInt(callContext, 2), getInt(callContext, 3));
			nRet = 0;
			break;
		}
		}
		return nRet;
	}

}
