package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendForm extends Form implements CommandListener, Runnable {
  private String address;
  private String payload;
  private StringItem logItem;
  private boolean done;
  private int result;
  private Command sendCommand = new Command("發送", 4, 1);
  private Command backCommand = new Command("返回", 2, 2);
  public static Hashtable pendingMessages;
  public static Display display;

  public SmsSendForm() {
    super("簡訊發送");
    this.addCommand(this.backCommand);
    this.addCommand(this.sendCommand);
    this.setCommandListener(this);
  }

  public final boolean sendMessage(Display target, int index) {
    display = target;
    Displayable previous = display.getCurrent();
    StringBuffer addressBuffer = new StringBuffer();
    Object data = BillingController.itemData;
    // itemData is cast to String[][], and a row needs at least two columns.
    this.address = addressBuffer.append(((String[][]) data)[index][0]).insert(0, "sms://").toString();
    StringBuffer payloadBuffer = new StringBuffer();
    data = BillingController.itemData;
    StringBuffer payloadText = payloadBuffer.append(((String[][]) data)[index][1]);
    String code = AppUtil.padLeft(index, 3);
    this.payload = payloadText.append(code).toString();
    StringItem item = new StringItem("", "");
    this.logItem = item;
    this.append(this.logItem);
    (new Thread(this)).start();
    BillingController.switchDisplay(this);
    if (this.address.length() < 1) {
      this.appendLog("讀取傳送資料失敗");
      return false;
    } else {
      this.done = false;
      this.result = 0;

      // Polls every 200 ms. Either run or the back command ends the wait.
      while (!this.done) {
        AppUtil.sleep(200L);
      }

      // After a failure, the form and its failure message stay on screen for 5 more seconds before
      // the previous screen returns.
      if (this.result == 2) {
        AppUtil.sleep(5000L);
      }

      BillingController.switchDisplay(previous);
      // If back is pressed before the send finishes, result is still 0, so the call returns false.
      // The thread keeps running in that case.
      return this.result == 1;
    }
  }

  public final void commandAction(Command command, Displayable displayable) {
    try {
      if (command == this.backCommand) {
        // This only ends the caller's wait and does not stop the sending thread.
        this.done = true;
      }
    } catch (Exception e) {
      ;
    }

  }

  public final void run() {
    MessageConnection connection = null;

    try {
      MessageConnection opened = connection = (MessageConnection) Connector.open(this.address);
      TextMessage message = (TextMessage) opened.newMessage("text");
      message.setAddress(this.address);
      message.setPayloadText(this.payload);
      this.appendLog("簡訊發送中...");
      opened.send(message);
      this.result = 1;
    } catch (Throwable e) {
      this.appendLog("傳送失敗");
      this.result = 2;
    }

    // The connection is closed after both success and failure, and any close error is ignored.
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException e) {
        ;
      }
    }

    this.done = true;
  }

  /**
   * Both the sending thread and the caller append here. Each line is placed after a newline.
   */
  private void appendLog(String line) {
    StringBuffer buffer = new StringBuffer();
    String current = this.logItem.getText();
    StringBuffer text = buffer.append(current).append("\n");
    this.logItem.setText(text.append(line).toString());
  }
}
