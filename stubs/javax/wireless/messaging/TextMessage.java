// Stand-in for the phone's WMA (JSR 120) API, which MicroEmulator lacks: only what the game calls.
package javax.wireless.messaging;

/**
 * Only the setter exists; the WMA getPayloadText is left out.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
