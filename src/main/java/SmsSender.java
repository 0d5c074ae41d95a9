/*
 * Sends one text message on a new thread so the caller is not blocked. The caller supplies the
 * inputs through send and polls done, then success. run sets done after both a completed send and
 * an exception, but sets success only in the first case.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
  private String[] numbers;
  private String[] messages;
  private Thread worker = null;
  public boolean success = false;
  public boolean done;
  public final void send(String[] messages, String[] receivers)
  {
    this.numbers = receivers;
    this.messages = messages;
    done = false;
    success = false;
    this.worker = new Thread(this);
    this.worker.start();
  }
  public final void run()
  { String number = null;
    try
    {
      number = new StringBuffer("sms://").append(this.numbers[0]).toString();
      MessageConnection connection = (MessageConnection)Connector.open(number);
      TextMessage textMessage = (TextMessage)connection.newMessage("text");
      // BattleScene.difficulty picks the text, and only the first receiver is used.
      textMessage.setPayloadText(this.messages[BattleScene.difficulty]);
      connection.send(textMessage);
      connection.close();
      success = true;
      done = true;
    }
    catch (Exception e){
      success = false;
      done = true;
    }
  }
}
