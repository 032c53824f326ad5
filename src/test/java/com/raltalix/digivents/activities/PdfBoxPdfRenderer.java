/*
 * Test stand-in for the platform's PdfRenderer, whose pdfium engine is native code that Robolectric
 * lacks: PDFBox reads the document and draws each page into the app's bitmap.
 * Registered for every Robolectric run, the start included, in robolectric.properties.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Takes over PdfRenderer's methods. The document opened in the constructor is shared with each
 * page through the page shadow's doc field, so pages work only until close.
 */
@Implements(PdfRenderer.class)
public class PdfBoxPdfRenderer {
	@RealObject
	private PdfRenderer real;
	private PDDocument doc;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		// Reads the whole descriptor through a stream that also closes the descriptor when the
		// stream is closed.
		doc = PDDocument.load(new ParcelFileDescriptor.AutoCloseInputStream(input));
	}

	@Implementation
	protected int getPageCount() {
		return doc.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// Builds a real Page through its constructor, which the Page shadow below takes over, then
		// hands it the open document.
		PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
		((Page) Shadow.extract(page)).doc = doc;
		return page;
	}

	@Implementation
	protected void close() throws IOException {
		doc.close();
	}

	@Implements(PdfRenderer.Page.class)
	public static class Page {
		private PDDocument doc;
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			this.index = index;
		}

		@Implementation
		protected int getWidth() {
			// Sizes are the media box in PDF points, truncated to int.
			return (int) doc.getPage(index).getMediaBox().getWidth();
		}

		@Implementation
		protected int getHeight() {
			return (int) doc.getPage(index).getMediaBox().getHeight();
		}

		@Implementation
		protected void render(Bitmap dest, Rect destClip, Matrix transform, int renderMode) throws IOException {
			// The scale is the bitmap width over the page width; for example, a 1224-pixel-wide
			// bitmap for a 612-point page gives 2. The pixels are copied only over the area that
			// the bitmap and the image share.
			BufferedImage img = new PDFRenderer(doc).renderImage(index, dest.getWidth() / (float) getWidth());
			int w = Math.min(dest.getWidth(), img.getWidth()), h = Math.min(dest.getHeight(), img.getHeight());
			dest.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
		}

		/**
		 * Nothing is held per page; the shared document is closed by the renderer's close.
		 */
		@Implementation
		protected void close() {
		}
	}
}
