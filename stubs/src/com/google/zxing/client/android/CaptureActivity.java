// Stand-in for the ZXing scanner app's CaptureActivity (com.google.zxing.client.android): there is
// no camera here, so it finishes at once with RESULT_CANCELED; a scan's result is given by the host.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
