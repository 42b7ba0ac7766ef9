/* Stand-in for JSR 120 (WMA) TextMessage, for compiling MiroNex and running it in MicroEmulator: interface only, no SMS transport. Not the real API. */
package javax.wireless.messaging;

/**
 * Lacks WMA's getPayloadText.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
