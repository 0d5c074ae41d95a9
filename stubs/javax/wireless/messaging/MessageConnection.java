// Stand-in for the phone's WMA (JSR-120) javax.wireless.messaging.MessageConnection: only what SmsSender calls.
// The emulator has no sms:// protocol, so Connector.open never hands one out and the billing answers unpaid.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
  Message newMessage(String type);

  void send(Message message) throws IOException;
}
