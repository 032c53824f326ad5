/*
 * Declares a contract for drawables that can return the Android Bitmap they hold.
 */
package com.raltalix.digivents.components.imagezoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	Bitmap getBitmap();
}
