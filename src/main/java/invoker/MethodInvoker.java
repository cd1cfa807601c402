package invoker;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cytelor.airplay.AirplayActivity;

import java.lang.reflect.Method;

/**
 * Reflective calls for the engine classes and MainActivity, and the device id.
 */
public class MethodInvoker
{
    public static Object invoke(Method m, Object receiver, Object[] args) throws Exception
    {
        return m.invoke(receiver, args);
    }

    /**
     * The telephony device id of the running activity's device. Where the platform refuses it to
     * apps (a SecurityException on newer releases), the secure Android id stands in for it.
     */
    public static String getDeviceId()
    {
        Context context = AirplayActivity.m_Activity;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            return telephonyManager.getDeviceId();
        }
        catch (SecurityException e)
        {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
