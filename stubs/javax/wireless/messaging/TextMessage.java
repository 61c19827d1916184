/*
 * Stand-in for the phone's messaging API (WMA, javax.wireless.messaging), which no registry
 * serves: only the members that BaseScreen.verify calls.
 */
package javax.wireless.messaging;

/**
 * Lacks WMA's getPayloadText.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
