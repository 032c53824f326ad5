/*
 * pdfUrl resolves the URL. A file: URL is opened in place; any other URL is downloaded into the
 * cache's "pdf" folder. On a worker thread the platform PdfRenderer draws each page into a
 * screen-wide bitmap, and then the UI thread adds the bitmaps as image views. Every bitmap stays
 * in memory until it is shown. Pages rendered before a failure are still shown, together with the
 * error toast.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the PDF "pdf" and shows its pages, one image each, under the title "titolo".
 */
public class PdfViewerActivity extends DeaActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_pdf_viewer);
		((TextView) findViewById(R.id.tvTitoloList)).setText(getIntent().getStringExtra("titolo"));
		Utility.setAppFont((ViewGroup) findViewById(android.R.id.content).getRootView(), this);
		final LinearLayout llPagine = (LinearLayout) findViewById(R.id.llPagine);
		final String pdf = getIntent().getStringExtra("pdf");
		// Every page bitmap is this many pixels wide.
		final int width = Utility.getDisplaySize(this).x;
		final File dir = new File(getCacheDir(), "pdf");
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
		new Thread(new Runnable() {
			public void run() {
				final List<Bitmap> pagine = new ArrayList<Bitmap>();
				boolean ok = false;
				try {
					String url = pdfUrl(pdf);
					File f = url.startsWith("file:") ? new File(Uri.parse(url).getPath()) : IoUtils.downloadFile(url, dir);
					PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
					try {
						for (int n = 0; n < renderer.getPageCount(); n++) {
							PdfRenderer.Page page = renderer.openPage(n);
							// The height keeps the page's aspect ratio in integer arithmetic. For
							// example, a 612x792 page at width 1080 gives 1080*792/612 = 1397 px.
							Bitmap b = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
							// Pages may leave areas unpainted, so the bitmap is filled white first
							// rather than left transparent.
							b.eraseColor(Color.WHITE);
							page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
							// Closed before the next page opens, since the renderer allows only
							// one open page at a time.
							page.close();
							pagine.add(b);
						}
					} finally {
						renderer.close();
					}
					ok = true;
				} catch (Throwable t) {
					// Not only IOException: a failing renderer or a page too large must not leave the dialog up.
					t.printStackTrace();
				}
				// Copied into a final so the UI runnable can read it.
				final boolean letto = ok;
				runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						// On failure the toast is shown, and any pages already rendered are still
						// added below.
						if (!letto)
							Utility.showToast(PdfViewerActivity.this, getString(R.string.download_error));
						for (Bitmap b : pagine) {
							ImageView iv = new ImageView(PdfViewerActivity.this);
							iv.setAdjustViewBounds(true);
							iv.setImageBitmap(b);
							llPagine.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The PDF's URL. Callers pass it raw, URL-encoded as a whole ("http%3A%2F%2F..."), or as a path
	 * relative to PUBLIC_PAHT_URL (raw or with its parts encoded).
	 */
	static String pdfUrl(String pdf) throws Exception {
		if (pdf.matches("(?i)[a-z]+%3A.*"))
			pdf = URLDecoder.decode(pdf, "UTF-8");
		// Text without a scheme is appended to PUBLIC_PAHT_URL. For example "docs/a b.pdf" becomes
		// that base plus "docs/a%20b.pdf".
		if (!pdf.matches("(?i)[a-z]+:.*"))
			pdf = ApplicationData.PUBLIC_PAHT_URL + pdf;
		// Only spaces are encoded here; any parts already encoded pass through unchanged.
		return pdf.replace(" ", "%20");
	}
}
