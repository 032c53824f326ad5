/*
 * State arrives through the setters before use. posizione holds the index on screen, and each
 * accepted fling moves it by one, within both nFoto and the list's size.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Swipes between the gallery's pictures: a fling to the left shows the next picture of bit on img,
 * a fling to the right the previous one. Nothing happens before a picture has been opened, or past
 * the first and the last picture.
 */
public class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
	private int posizione;
	private int nFoto;
	private ImageView img;
	private ArrayList<Bitmap> bit;

	@Override
	public boolean onDown(MotionEvent e) {
		// Claims the gesture, so that the detector goes on to report the fling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only flings that are more horizontal than vertical count. A missing image, list or start
		// event returns false and leaves the gesture unhandled.
		if (img == null || bit == null || e1 == null || Math.abs(velocityX) <= Math.abs(velocityY))
			return false;
		// A finger moving left (end x smaller than start x) advances. For example, at posizione 2
		// a left fling shows index 3 and a right fling shows index 1.
		int nuova = e2.getX() < e1.getX() ? posizione + 1 : posizione - 1;
		// Both bounds are checked, so an nFoto larger than the list cannot index past its end.
		if (nuova < 0 || nuova >= nFoto || nuova >= bit.size())
			return false;
		posizione = nuova;
		img.setImageBitmap(bit.get(posizione));
		return true;
	}

	public void setPosizione(int posizione) {
		this.posizione = posizione;
	}

	public void setnFoto(int nFoto) {
		this.nFoto = nFoto;
	}

	public void setImg(ImageView img) {
		this.img = img;
	}

	public void setBit(ArrayList<Bitmap> bit) {
		this.bit = bit;
	}
}
