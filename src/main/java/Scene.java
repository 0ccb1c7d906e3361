import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen contract: load, stop, input, commands and painting, with a boolean flag passed to paint.
 */
public interface Scene
{
  public abstract void loadScene();
  
  public abstract void stop();
  
  public abstract void onKeyPressed( int keyCode, int gameAction );
  
  public abstract void onKeyReleased( int keyCode, int gameAction );

  public abstract void onPointerPressed( int x, int y );

  public abstract void onCommand( Command c );
  
  public abstract void paint( Graphics g, boolean t );
}
