import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen contract: requests, entry, per-tick update, keys, commands and painting, with a boolean
 * flag passed to paint.
 */
public interface Scene
{
  public abstract void handleRequests();
  
  public abstract void start();
  
  public abstract void update( int frameTime, int time );
  
  public abstract void onKeyPressed( int keyCode, int gameAction );

  public abstract void onKeyReleased( int keyCode, int gameAction );

  public abstract void onCommand( Command c );
  
  public abstract void paint( Graphics g, boolean fullRedraw );
}
