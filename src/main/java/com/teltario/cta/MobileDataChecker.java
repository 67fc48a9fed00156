/*
 * Blocks the calling thread while a background HandlerThread either finds a stored pass or shows a
 * system-level confirmation dialog, then returns the user's answer. checkPermission posts a
 * PermissionChecker to that thread and waits on its checkLock; run holds the same lock while it
 * checks the pass or builds the dialog, and the dialog's button listeners take the lock, set the
 * result and notify. Ticking the checkbox before confirming stores a pass in system settings and
 * in a static flag, so later checks skip the dialog. Dismissing the dialog calls release, which
 * stops the thread, so later checks on the same instance return true without a dialog.
 */
package com.teltario.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MobileDataChecker {
    public static final String TAG = "Checker";

    private Context mContext;
    private Context mThemeContext;

    /**
     * The dialog is created on this thread, so its button and dismiss callbacks run on this
     * thread's looper.
     */
    HandlerThread thread;
    private Handler mHandler;

    private static final String AUTHORITY = "com.teltario.CTA_PROVIDER";
    private static final String TABLE_PERMISSION = "permissions";
    private static final String COL_CALLER= "caller";
    private static final String COL_ACTION= "action";
    private static final String COL_ACCEPT= "accept";
    /**
     * Static and shared by every instance: while it is non-null, showDialog shows no second dialog
     * and answers true instead.
     */
    private static AlertDialog dialog;
    private static final Uri URI_PERMISSION = Uri.parse( "content://" + AUTHORITY + "/" + TABLE_PERMISSION );
    /**
     * Process-wide copy of the pass, so it holds in this process even if the settings write
     * failed.
     */
    private static boolean mbPass = false;

    /**
     * The dialog can't be cancelled, so this runs after one of the two buttons has closed it.
     */
    private DialogInterface.OnDismissListener mDismissListener =
            new DialogInterface.OnDismissListener( ) {
        @Override
        public void onDismiss( DialogInterface arg0 ) {
            release( );

            mContext = null;
            mThemeContext = null;
        }
    };

    PermissionChecker permissionChecker;
    private class PermissionChecker implements Runnable {
        /**
         * Guards result and carries the handshake between the waiting caller and the handler
         * thread.
         */
        Object checkLock = new Object( );
        int mAction;
        String mCaller;
        boolean result = false;

        PermissionChecker( int action, String caller ) {
            mAction = action;
            mCaller = caller;
        }

        /**
         * Sets the static flag before the settings write, so the pass holds in this process even
         * when the write throws.
         */
        private void addPermission( int action ) {
            if( mContext != null ) {
                mbPass = true;
                try {
                    Settings.System.putInt( mContext.getContentResolver( ),
                            "MobileDataCheckerPass", 1);
                } catch( Exception e ) {
                    e.printStackTrace( );
                }
            }
        }

        /**
         * A pass from either the setting or the static flag also sets result to true, so getResult
         * reports it.
         */
        private boolean queryPermission( ) {
            boolean bResult = false;

            if( mContext != null ) {
                if( Settings.System.getInt(mContext.getContentResolver(),
                        "MobileDataCheckerPass", 0 ) == 1 || mbPass ){
                    result = true;
                    bResult = true;
                }
            }

            return bResult;
        }

        private void showDialog( ) {

            System.out.println( "mContext = " + mContext );
            System.out.println( "dialog = " + dialog );

            if( mContext != null && dialog == null ) {
                mThemeContext = new ContextThemeWrapper( mContext, android.R.style.Theme_DeviceDefault_Light );

                LinearLayout layout = new LinearLayout( mThemeContext );
                layout.setOrientation( LinearLayout.VERTICAL );
                // Converts dp to pixels with rounding: at density 2.0, 13 gives 26.5, truncated to
                // 26, and 15 gives 30.5, truncated to 30.
                float density = mContext.getResources( ).getDisplayMetrics( ).density;
                int padding1 = (int) ( 13 * density + 0.5f );
                int padding2 = (int) ( 15 * density + 0.5f );
                layout.setPadding( padding1, padding2, padding1, padding2 );

                TextView prompt = new TextView( mThemeContext );
                getMessage( );
                // An extra notice line is prepended when the multi-SIM config property reads
                // "dsda".
                if ( "dsda".equals(SystemProperties.get("persist.radio.multisim.config")) )
                {
                    prompt.setText(mContext.getString(
                            R.string.show_only_sim1_data_confirm_dialog_message) + "\n" +
                            mContext.getString(R.string.mde_message));
                }
                else {
                    prompt.setText( mContext.getString( R.string.mde_message ) );
                }
                prompt.setTextSize( 18 );
                prompt.setTextColor( 0xFF000000 );
                layout.addView( prompt );

                final CheckBox checkBox = new CheckBox( mThemeContext );
                checkBox.setText( mContext.getString(
                                  R.string.mde_dialog_checkbox ) );
                checkBox.setTextSize( 15 );
                checkBox.setTextColor( 0xFF000000 );
                layout.addView( checkBox );

                ScrollView scrollView = new ScrollView( mThemeContext );
                scrollView.addView( layout );

                AlertDialog.Builder alertbox = new AlertDialog.Builder( mThemeContext );
                alertbox.setTitle( mContext.getString( R.string.mde_dialog_title ) );
                alertbox.setView( scrollView );
                // Not cancelable, so only the two buttons close it, and each of them notifies the
                // waiting caller.
                alertbox.setCancelable( false );
                alertbox.setPositiveButton( mContext.getString( android.R.string.yes ),
                    new DialogInterface.OnClickListener( ) {
                        public void onClick(DialogInterface arg0, int arg1 ) {
                            // Setting result under the lock lets the caller read it after it
                            // wakes.
                            synchronized( checkLock ) {
                                result = true;
                                checkLock.notifyAll( );
                            }
                            // The pass is stored after notifying, so the caller may already be
                            // returning.
                            if( checkBox.isChecked( ) )
                                addPermission( 1 );
                        }
                    }
                );

                alertbox.setNegativeButton( mContext.getString(
                        android.R.string.cancel ), new DialogInterface.OnClickListener( ) {
                    public void onClick(DialogInterface arg0, int arg1 ) {
                        synchronized( checkLock  ) {
                            result = false;
                            checkLock.notifyAll( );
                        }
                    }
                });
                dialog = alertbox.create( );
                dialog.setOnDismissListener( mDismissListener );
                // A system window type lets the dialog appear without an activity context.
                dialog.getWindow( ).setType( WindowManager.LayoutParams.TYPE_SYSTEM_ERROR );

                dialog.show( );
            } else {
                // no dialog can be shown: answer as when showing it fails
                result = true;
                // Allowed without another synchronized block because showDialog runs only inside
                // run's lock on checkLock.
                checkLock.notifyAll( );
            }
        }

        public boolean getResult( ) {
            return result;
        }

        /**
         * Holds checkLock for the whole check, so the caller can't resume until this notifies or a
         * button does later.
         */
        @Override
        public void run( ) {
            synchronized( checkLock ) {
                if( queryPermission( ) )
                    checkLock.notifyAll( );
                else {
                    try {
                        showDialog( );
                    } catch( Exception e ) {
                        e.printStackTrace( );
                        result = true;
                        checkLock.notifyAll( );
                    }
                }
            }
        }
    }

    /**
     * Each instance starts its own handler thread.
     */
    public MobileDataChecker( Context context ) {
        mContext = context;

        thread = new HandlerThread( TAG );
        thread.start( );
        mHandler = new Handler( thread.getLooper( ) );
    }

    /**
     * Falls back to the package name when the package isn't installed.
     */
    private String getAppName( String pkgName ) {

        PackageManager pm = mContext.getPackageManager( );
        try {
            ApplicationInfo info = pm.getApplicationInfo( pkgName, PackageManager.GET_ACTIVITIES );
            return info.loadLabel( pm ).toString( );
        } catch( PackageManager.NameNotFoundException e ) {
        }
        return pkgName;
    }

    private String getTitle( ) {
        return "Enable mobile data";
    }

    private String getMessage( ) {
        return "Enable mobile data? Additional fee may incur depending on your mobile network plan. You can disable mobile data to avoid additional charges when finished.";
    }

    public boolean checkPermission( int action, String caller ) {

        permissionChecker = new PermissionChecker( action, caller );
        PermissionChecker checker = permissionChecker; // release( ) on dismiss clears the field
        // Holding the lock from before the post until wait stops run from notifying before the
        // caller is waiting.
        synchronized( permissionChecker.checkLock ) {
            if( !mHandler.post( permissionChecker ) )
                return true; // released: its thread has quit, so no dialog can be shown
            try {
                // No timeout: returns only after a pass, a button or an error notifies.
                permissionChecker.checkLock.wait( );
            } catch( InterruptedException e ) {
                e.printStackTrace( );
                // An interrupted wait denies the action.
                return false;
            }
        }
        return  checker.getResult( );
    }

    /**
     * Quits the looper after pending messages and interrupts the thread, then clears the contexts
     * and the static dialog.
     */
    public void release( ) {
        mHandler.removeCallbacksAndMessages( permissionChecker );
        permissionChecker = null;
        if( thread != null ) {
            thread.quitSafely( );
            Thread tempThread = thread;
            thread = null;
            tempThread.interrupt( );
        }

        mContext = null;
        // Clearing the shared dialog lets a later check, on this or another instance, show a new
        // one.
        dialog = null;
        mThemeContext = null;
    }
}
