/*
 * Shows and dismisses full-screen, non-cancelable dialogs whose layout is looked up by resource
 * name, always on the activity's UI thread. show returns an id at once, before the dialog exists.
 * The UI-thread task later builds the dialog and stores it under that id. dismiss posts a task
 * that looks up the dialog, dismisses it and removes it.
 */
package jp.co.valmetra;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class IndicatorManager
{
    private int mId;
    private SparseArray<Dialog> mDialogs;

    public IndicatorManager() {
        mDialogs = new SparseArray<Dialog>();
        mId = 0;
    }

    public int show(Activity context, String name, String defType) {
        return showDialog(context, name, defType);
    }

    public void dismiss(Activity context, int id) {
        dismissDialog(context, id);
    }

    private int showDialog(final Activity context, final String name, final String defType) {
        // Ids come from a counter that starts at 0 and rises by one for each show call, so the
        // first dialog gets 0 and the next gets 1.
        final int id = mId;
        mId++;

        context.runOnUiThread (new Runnable() {
            @Override
            public void run() {

                // getIdentifier returns 0 when no resource in this package matches name and
                // defType.
                int resId = context.getResources().getIdentifier(name, defType, context.getPackageName());
                Dialog progress = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                // Immersive sticky is applied from API 19 on, fullscreen from 16 on, and older
                // versions only hide navigation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    progress.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progress.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                else {
                    progress.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }


                progress.setContentView(resId);
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();

                // The dialog is stored only once this task runs. Tasks sent from the same thread
                // run in order, so a dismiss issued after show finds the stored dialog.
                mDialogs.append(id, progress);
            }
        });

        return id;
    }

    private void dismissDialog(final Activity context, final int id) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = mDialogs.get(id);
                // An unknown or already dismissed id is ignored.
                if(dialog != null) {
                    dialog.dismiss();
                    mDialogs.remove(id);
                }
            }
        });
    }
}
