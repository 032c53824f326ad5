/*
 * Specializes the profile screen for one event. When a user id is set, the constructor fetches the
 * user's extra values on a background thread, then walks them on the UI thread looking for
 * URL-type parameters whose value ends in .pdf. A separate helper saves a file from a URL in the
 * background behind a progress dialog, then opens it in a PDF viewer or shows a download-error
 * toast. The adapter also hides the chat switch row and handles permission request code 1 itself.
 */
package com.raltalix.digivents.uiadapters.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.ParametroEvtUser;
import com.raltalix.digivents.dto.UserExtra;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.util.List;

public class ProfileUIAdapter_Evento353 extends ProfileUIAdapter{

    public ProfileUIAdapter_Evento353(Activity activity) {
        super(activity);

        // The fetch runs only for a non-zero user id, which is passed as the task's single
        // parameter.
        if(ApplicationData.ID_USER()!=0) {
            new AsyncTask<Long, List<UserExtra>, List<UserExtra>>() {

                @Override
                protected List<UserExtra> doInBackground(Long... params) {
                    List<UserExtra> results=null;
                    try {
                        // Any exception leaves results null, which onPostExecute treats as a
                        // failed download and stops.
                        results=ContentDownloader.readUserExtraView(params[0]);
                    } catch (Exception e) {
                    }
                    return results;
                }

                protected void onPostExecute(List<UserExtra> result) {
                    // the download failed
                    if(result==null)
                        return;
                    for(UserExtra ue:result)
                    {
                        // Entries without parameter data are skipped.
                        ParametroEvtUser param=ue.getParamData();
                        if(param!=null) {
                            switch (param.getTipo()) {
                                case URL:
                                    // The match ignores case and surrounding whitespace, so "
                                    // Doc.PDF " lowercases to " doc.pdf ", trims to "doc.pdf" and
                                    // matches.
                                    if(ue.getValue().toLowerCase().trim().endsWith(".pdf")) {
                                    }
                                    break;
                            }
                        }
                    }
                }
            }.execute(ApplicationData.ID_USER());
        }
    }

    private void downloadPDF(final String pdfUrl){
        new AsyncTask<String, File, File>(){

            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                // The dialog is shown before the background work starts, and onPostExecute
                // dismisses it before checking the result, so it closes on both success and
                // failure.
                progress=ProgressDialog.show(mActivity, mActivity.getString(R.string.app_name), mActivity.getString(R.string.please_wait));
            }

            @Override
            protected File doInBackground(String... params) {
                File f=null;
                try {
                    // On an exception the stack trace is printed and f stays null, which leads to
                    // the error toast.
                    f= IoUtils.saveFileToSdCard(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return f;
            }

            @Override
            protected void onPostExecute(File f) {
                progress.dismiss();
                if(f!=null && f.exists()){
                    try {
                        Uri path = Uri.fromFile(f);
                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        pdfIntent.setDataAndType(path, "application/pdf");
                        // Keeps the viewer activity out of the back stack.
                        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // Starting the viewer only when an activity can handle the intent avoids
                        // an ActivityNotFoundException; with no PDF app, nothing is shown.
                        if (pdfIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                            mActivity.startActivity(pdfIntent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }else
                    Utility.showToast(mActivity, mActivity.getString(R.string.download_error));
            }
        }.execute(pdfUrl);
    }

    public void setViewsVisible(boolean isNewUser){
        super.setViewsVisible(isNewUser);
        // Hiding the row after the superclass call means the base visibility logic cannot show it
        // again.
        llSwChat.setVisibility(View.GONE);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted=false;
        switch (requestCode){
            // Code 1 is reported as handled whatever the grant results are, and any other code
            // goes to the superclass.
            case 1:
                allGranted=true;
                for(int grantResult:grantResults)
                    allGranted=allGranted && grantResult== PackageManager.PERMISSION_GRANTED;
                return true;
        }
        return super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
