/* Stand-in for JSR 120 (WMA) Message, for compiling MiroNex and running it in MicroEmulator: interface only, no SMS transport. Not the real API. */
package javax.wireless.messaging;

/**
 * Declares none of WMA Message's methods.
 */
public interface Message {
}
