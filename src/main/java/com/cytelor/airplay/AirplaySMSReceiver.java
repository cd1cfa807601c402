/*
 * Unpacks an SMS_RECEIVED broadcast into messages and hands each one's sender, body and timestamp
 * to native code. Other actions are ignored.
 */
package com.cytelor.airplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class AirplaySMSReceiver extends BroadcastReceiver 
 {
	final static String ACTION = "Ljava/lang/String;";

	private static final String LOG_TAG = "0 BYTES READ>>>";

	public static native void onReceiveCallback(String address, String body, long timestamp);

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			Bundle myBundle = intent.getExtras();
			// Broadcasts without extras are dropped silently.
			if (myBundle != null)
			{
				Object [] pdus = (Object[]) myBundle.get("pdus");
				// One SmsMessage per PDU, so a message split over several PDUs reaches the
				// callback as several separate calls, in arrival order.
				SmsMessage [] messages = new SmsMessage[pdus.length];
				
				for (int i = 0; i < pdus.length; i++)
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						
				for (int i = 0; i < messages.length; i++) 
				{
					SmsMessage message = messages[i];
					
					onReceiveCallback(message.getDisplayOriginatingAddress(), message.getDisplayMessageBody(), message.getTimestampMillis());
				}
			}
		}
	}
}
