// Stand-in for the Wireless Messaging API (JSR 120), a device API that no registry serves: only the members SmsSendForm calls.
// The emulator has no sms:// connection, so Connector.open fails before any of these is reached.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
  Message newMessage(String type);

  void send(Message message) throws IOException;
}
