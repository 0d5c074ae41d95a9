// Stand-in for the phone's WMA (JSR-120) javax.wireless.messaging.TextMessage: only what SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  void setPayloadText(String text);
}
