/*
 * Runs the game as a MIDlet: startApp makes the canvas, adds an Exit command, shows it and starts
 * its loop. Exit goes through destroyApp, which stops the loop, and then tells the platform the
 * MIDlet has ended.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the program: makes the game canvas, shows it and runs it; Exit ends it.
 */
public final class GameMIDlet extends MIDlet implements CommandListener
{
  private GameCore game;

  protected final void startApp()
  {
    // startApp runs again after a pause, so this keeps it to one canvas and one loop thread.
    if( game != null )
      return;
    game = new GameCore();
    game.addCommand( new Command( "Exit", Command.EXIT, 1 ) );
    game.setCommandListener( this );
    Display.getDisplay( this ).setCurrent( game );
    game.start();
  }

  protected final void pauseApp()
  {
  }

  protected final void destroyApp( boolean unconditional )
  {
    game.exit();
  }

  public final void commandAction( Command c, Displayable d )
  {
    // Stops the loop and releases the screen before notifyDestroyed ends the MIDlet.
    destroyApp( true );
    notifyDestroyed();
  }
}
