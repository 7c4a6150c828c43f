/*
 * Rebuilds every PDU of an incoming SMS broadcast into a message. For each message from the
 * expected sender that contains the delimiter, it hands the trailing code to bus subscribers as a
 * VerificationCodeReceivedEvent. Each message is handled on its own and nothing is kept, so a
 * broadcast carrying several matching messages posts several events.
 */
package bf.airtel.airbalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import bf.airtel.airbalance.events.VerificationCodeReceivedEvent;
import bf.airtel.airbalance.utils.Constants;
import bf.airtel.airbalance.utils.OttoBus;

/**
 * Takes the verification code from an SMS sent by Constants.SMS_ORIGIN (the text after
 * Constants.OTP_DELIMITER) and posts it on the bus; other senders are ignored.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast with no extras, or with extras but no pdus array, is ignored instead of
        // throwing.
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null) {
            return;
        }
        for (Object pdu : pdus) {
            // From API 23 the format extra ("3gpp" in TestSupport.smsReceived) picks the PDU
            // decoder; older releases have only the one-argument form, hence the deprecation
            // suppression.
            SmsMessage message = Build.VERSION.SDK_INT >= 23
                    ? SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format"))
                    : SmsMessage.createFromPdu((byte[]) pdu);
            String body = message.getMessageBody();
            // A null body or a body without the delimiter is skipped, so substring below always
            // finds an occurrence.
            if (Constants.SMS_ORIGIN.equals(message.getOriginatingAddress())
                    && body != null && body.contains(Constants.OTP_DELIMITER)) {
                // Everything after the last occurrence of the delimiter is the code, trimmed of
                // surrounding spaces, so earlier delimiters in the text are ignored.
                String code = body.substring(body.lastIndexOf(Constants.OTP_DELIMITER) + 1).trim();
                OttoBus.getIt().post(new VerificationCodeReceivedEvent(code));
            }
        }
    }
}
