/*
 * Creates one GameCanvas on first start, starts it and shows it. A later start after pauseApp only
 * clears the canvas's hidden flag and shows it again. destroyApp stops the canvas, waits two
 * seconds, drops it and reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet
{
  private static Display display=null;
  private GameCanvas	view=null;
  private int state=1;
  /**
   * Set in the constructor so other classes can reach the running MIDlet.
   */
  public static GameMIDlet instance=null;

  public GameMIDlet()
  {
    super();
    display = Display.getDisplay(this);
    instance=this;
  }
  //**************************************************************************
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {try{view.stop();Thread.sleep(2000);view.thread=null;view=null;}catch(Exception e){e.printStackTrace();}notifyDestroyed();}
  //**************************************************************************
  protected void pauseApp(){if(this.view!=null)this.view.hidden=true;}
  //**************************************************************************
  protected void startApp()
  {
    if(view!=null){view.hidden=false;display.setCurrent(view);return;}
    if(state==0)
    {
    	try{destroyApp(true);}catch(MIDletStateChangeException me){me.printStackTrace();}    //退出游戏
    }
    else
    {
    	if(view==null)view=new GameCanvas();else{view.stop();try{Thread.sleep(10);}catch(InterruptedException ie){ie.printStackTrace();}}//新建一个
    }
    view.start();
    display.setCurrent(view);
  }
}
