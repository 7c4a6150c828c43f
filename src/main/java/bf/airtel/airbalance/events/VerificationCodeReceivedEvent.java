/*
 * Carries one verification code from SmsReceiver to whichever bus subscriber is waiting for it.
 * The value is fixed at construction and never changes.
 */
package bf.airtel.airbalance.events;

/**
 * Posted on the bus when an SMS brings the number verification code.
 */
public class VerificationCodeReceivedEvent {

    private final String verificationCode;

    public VerificationCodeReceivedEvent(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getVerificationCode() {
        return verificationCode;
    }
}
