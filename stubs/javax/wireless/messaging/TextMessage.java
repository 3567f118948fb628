// Stand-in for the Wireless Messaging API (JSR 120), a device API that no registry serves: only the members SmsSendForm calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
  void setPayloadText(String text);
}
