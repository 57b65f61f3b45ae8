/*
 * Fetches one Android resource by id and returns it as a plain Object, choosing the Resources
 * getter that matches the given ResType; callers cast the result to that getter's return type.
 */
package com.lanmero.api.view;

import android.content.Context;
import android.view.animation.AnimationUtils;

public class ResLoader {

	public static Object loadRes(ResType type, Context context, int resId) {
		Object returnValue = null;
		// A null context or an id below 1, such as an unset 0, returns null before any lookup is
		// made.
		if (context == null || resId < 1) {
			return returnValue;
		}

		// type must not be null, since switching on a null enum throws NullPointerException;
		// primitive results such as booleans, colors and dimensions come back boxed.
		switch (type) {
		case Animation:
			returnValue = AnimationUtils.loadAnimation(context, resId);
			break;
		case Boolean:
			returnValue = context.getResources().getBoolean(resId);
			break;
		case Color:
			returnValue = context.getResources().getColor(resId);
			break;
		case ColorStateList:
			returnValue = context.getResources().getColorStateList(resId);
			break;
		case Dimension:
			returnValue = context.getResources().getDimension(resId);
			break;
		case DimensionPixelOffset:
			returnValue = context.getResources().getDimensionPixelOffset(resId);
			break;
		case DimensionPixelSize:
			returnValue = context.getResources().getDimensionPixelSize(resId);
			break;
		case Drawable:
			returnValue = context.getResources().getDrawable(resId);
			break;
		case Integer:
			returnValue = context.getResources().getInteger(resId);
			break;
		case IntArray:
			returnValue = context.getResources().getIntArray(resId);
			break;
		case Movie:
			returnValue = context.getResources().getMovie(resId);
			break;
		case String:
			returnValue = context.getResources().getString(resId);
			break;
		case StringArray:
			returnValue = context.getResources().getStringArray(resId);
			break;
		case Text:
			returnValue = context.getResources().getText(resId);
			break;
		case TextArray:
			returnValue = context.getResources().getTextArray(resId);
			break;
		case Xml:
			returnValue = context.getResources().getXml(resId);
			break;
		// A ResType with no case here yields null, the same as a rejected id.
		default:
			break;
		}

		return returnValue;
	}

}
