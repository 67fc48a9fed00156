/*
 * Asks a binder service looked up by name whether an action type may proceed, and maps each action
 * type constant to localized strings for an action label and a prompt message. checkPermission
 * returns true without asking when the persist.sys.cta.security property is false or absent, when
 * the service isn't registered, or when the call throws RemoteException, so only a reachable
 * service can refuse. The service handle is cached in a static field shared by every instance.
 * getAction and getMessage read their strings through the context given to the constructor.
 */
package com.teltario.cta;

import android.content.Context;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

public class CtaChecker {

    public static final String TAG = "CtaChecker";
    /**
     * Boolean system property that gates every permission check.
     */
    private static final String PROP_CTA_ENABLE = "persist.sys.cta.security";

    private Context mContext;
    private int mWindowType = -1;

    /**
     * Shared by all instances; once a lookup succeeds it is kept and not looked up again.
     */
    public static ICtaService sService;
    public static ICtaService getCtaService( ) {
        if( sService == null ) {
            // A null binder from the lookup makes asInterface return null, so sService stays null
            // and the lookup is retried on the next call.
            sService = ICtaService.Stub.asInterface( ServiceManager.getService( "CTA_SERVICE" ) );
        }
        return sService;
    }

    /**
     * Action codes sent to the service and used by both switches; 7 is not assigned, and CTA_COST
     * (15) has no case in getAction or getMessage.
     */
    public static final int CTA_PHONE_CALL = 0;
    public static final int CTA_SEND_MMS = 1;
    public static final int CTA_SEND_SMS = 2;
    public static final int CTA_READ_CONTACTS = 3;
    public static final int CTA_READ_CALL_LOG = 4;
    public static final int CTA_READ_MMS = 5;

    public static final int CTA_READ_SMS = 6;
    public static final int CTA_MOBILE_NETWORK = 8;
    public static final int CTA_WLAN = 9;
    public static final int CTA_LOCATION = 10;
    @Deprecated public static final int CTA_CALL_RECORDER = 11;

    public static final int CTA_SOUND_RECORDER = 12;
    public static final int CTA_CAMERA = 13;
    public static final int CTA_BLUETOOTH = 14;
    public static final int CTA_COST = 15;
    public static final int CTA_USE_NETWORK = 16;

    public static final int CTA_WRITE_CONTACTS = 17;
    public static final int CTA_WRITE_CALL_LOG = 18;
    public static final int CTA_WRITE_MMS = 19;
    public static final int CTA_WRITE_SMS = 20;
    public static final int CTA_NFC = 21;

    /**
     * Aliases with the same values, so they take the same switch branches as CTA_READ_MMS and
     * CTA_WRITE_MMS.
     */
    @Deprecated public static final int CTA_READ_MMS_SMS = CTA_READ_MMS;
    @Deprecated public static final int CTA_WRITE_MMS_SMS = CTA_WRITE_MMS;

    public CtaChecker( Context context ) {
        mContext = context;
    }

    public boolean checkPermission( int actionCtaType, String extra ) {
        // Starting from true means a missing service also allows the action.
        boolean result = true; // allowed unless the CTA service says otherwise

        if( !SystemProperties.getBoolean( PROP_CTA_ENABLE, false ) ) {
            return result;
        }

        // The second getCtaService call returns the handle cached by the first.
        if( getCtaService( ) != null ) {
            try {
                result = getCtaService( ).checkPermission( actionCtaType, extra );
            } catch( RemoteException e ) {
                Log.d( TAG, "CTA check failed !!!" );
                // A failed transaction allows the action, the same answer as a missing service.
                return true;
            }
        }
        return result;
    }

    /**
     * Returns "" without a context and null for a code with no case, such as 7 or CTA_COST.
     */
    public String getAction( int actionCtaType ) {
        String action = null;
        if( mContext == null ) {
            return "";
        }

        // Each case loads one string resource from the constructor's context; the order of cases
        // has no effect.
        switch( actionCtaType ) {
            case CTA_PHONE_CALL:
                action = mContext.getResources( ).getString( R.string.cta_act_phone_call );
                break;
            case CTA_SEND_MMS:
                action = mContext.getResources( ).getString( R.string.cta_act_send_mms );
                break;
            case CTA_SEND_SMS:
                action = mContext.getResources( ).getString( R.string.cta_act_send_sms );
                break;
            case CTA_READ_CONTACTS:
                action = mContext.getResources( ).getString( R.string.cta_act_read_contacts );
                break;
            case CTA_READ_CALL_LOG:
                action = mContext.getResources( ).getString( R.string.cta_act_read_call_log );
                break;
            case CTA_READ_SMS:
                action = mContext.getResources( ).getString( R.string.cta_act_read_sms );
                break;
            case CTA_READ_MMS:
                action = mContext.getResources( ).getString( R.string.cta_act_read_mms );
                break;
            case CTA_MOBILE_NETWORK:
                action = mContext.getResources( ).getString( R.string.cta_act_mobile_network );
                break;
            case CTA_WLAN:
                action = mContext.getResources( ).getString( R.string.cta_act_wlan );
                break;
            case CTA_LOCATION:
                action = mContext.getResources( ).getString( R.string.cta_act_location );
                break;
            case CTA_CALL_RECORDER:
                action = mContext.getResources( ).getString( R.string.cta_act_call_recorder );
                break;
            case CTA_SOUND_RECORDER:
                action = mContext.getResources( ).getString( R.string.cta_act_sound_recorder );
                break;
            case CTA_CAMERA:
                action = mContext.getResources( ).getString( R.string.cta_act_camera );
                break;
            case CTA_BLUETOOTH:
                action = mContext.getResources( ).getString( R.string.cta_act_bluetooth );
                break;
            case CTA_USE_NETWORK:
                action = mContext.getResources( ).getString( R.string.cta_act_use_network );
                break;
            case CTA_WRITE_CONTACTS:
                action = mContext.getResources( ).getString( R.string.cta_act_write_contacts );
                break;
            case CTA_WRITE_CALL_LOG:
                action = mContext.getResources( ).getString( R.string.cta_act_write_call_log );
                break;
            case CTA_WRITE_MMS:
                action = mContext.getResources( ).getString( R.string.cta_act_write_mms );
                break;
            case CTA_WRITE_SMS:
                action = mContext.getResources( ).getString( R.string.cta_act_write_sms );
                break;
            case CTA_NFC:
                action = mContext.getResources( ).getString( R.string.cta_act_nfc );
                break;
        }

        return action;
    }

    /**
     * Builds the prompt by prefixing extra to the localized message for the action code.
     */
    public String getMessage( int actionCtaType, String extra ) {
        // Starts as "" so a code with no case yields just extra followed by a space.
        String message = "";
        if( mContext == null ) {
            return "";
        }

        switch( actionCtaType ) {
            case CTA_PHONE_CALL:
                message = mContext.getResources( ).getString( R.string.cta_msg_phone_call );
                break;
            case CTA_SEND_MMS:
                message = mContext.getResources( ).getString( R.string.cta_msg_send_mms );
                break;
            case CTA_SEND_SMS:
                message = mContext.getResources( ).getString( R.string.cta_msg_send_sms );
                break;
            case CTA_READ_CONTACTS:
                message = mContext.getResources( ).getString( R.string.cta_msg_read_contacts );
                break;
            case CTA_READ_CALL_LOG:
                message = mContext.getResources( ).getString( R.string.cta_msg_read_call_log );
                break;
            case CTA_READ_SMS:
                message = mContext.getResources( ).getString( R.string.cta_msg_read_sms );
                break;
            case CTA_READ_MMS:
                message = mContext.getResources( ).getString( R.string.cta_msg_read_mms );
                break;
            case CTA_MOBILE_NETWORK:
                message = mContext.getResources( ).getString( R.string.cta_msg_mobile_network );
                break;
            case CTA_WLAN:
                message = mContext.getResources( ).getString( R.string.cta_msg_wlan );
                break;
            case CTA_LOCATION:
                message = mContext.getResources( ).getString( R.string.cta_msg_location );
                break;
            case CTA_CALL_RECORDER:
                message = mContext.getResources( ).getString( R.string.cta_msg_call_recorder );
                break;
            case CTA_SOUND_RECORDER:
                message = mContext.getResources( ).getString( R.string.cta_msg_sound_recorder );
                break;
            case CTA_CAMERA:
                message = mContext.getResources( ).getString( R.string.cta_msg_camera );
                break;
            case CTA_BLUETOOTH:
                message = mContext.getResources( ).getString( R.string.cta_msg_bluetooth );
                break;
            case CTA_USE_NETWORK:
                message = mContext.getResources( ).getString( R.string.cta_msg_use_network );
                break;
            case CTA_WRITE_CONTACTS:
                message = mContext.getResources( ).getString( R.string.cta_msg_write_contacts );
                break;
            case CTA_WRITE_CALL_LOG:
                message = mContext.getResources( ).getString( R.string.cta_msg_write_call_log );
                break;
            case CTA_WRITE_MMS:
                message = mContext.getResources( ).getString( R.string.cta_msg_write_mms );
                break;
            case CTA_WRITE_SMS:
                message = mContext.getResources( ).getString( R.string.cta_msg_write_sms );
                break;
            case CTA_NFC:
                message = mContext.getResources( ).getString( R.string.cta_msg_nfc );
                break;
        }

        // Example: extra "Foo" with CTA_CAMERA gives "Foo " plus the camera message; a null extra
        // is concatenated as the text "null".
        return extra + " " + message;
    }

    @Deprecated
    public void setCheckWindowType( int type ) {
        mWindowType = type;
    }


}
