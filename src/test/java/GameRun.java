import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program in the emulator as a user would, then stops the game's own loop so that a
 * test drives the ticks.
 */
final class GameRun
{
  static MIDlet midlet;

  static GameCore start() throws Exception
  {
    Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "GameMIDlet" } );
    for( int i = 0; i < 400; i++ )
    {
      midlet = MIDletBridge.getCurrentMIDlet();
      Object shown = midlet == null ? null : Display.getDisplay( midlet ).getCurrent();
      if( shown instanceof GameCore && ( (GameCore)shown ).screen != null )
        return stopped( (GameCore)shown );
      Thread.sleep( 25 );
    }
    throw new IllegalStateException( "the game did not start" );
  }

  /** Stops the game's loop, so that only the test ticks it. */
  static GameCore stopped( GameCore game ) throws Exception
  {
    set( game, "running", Boolean.FALSE );
    game.thread.join();
    return game;
  }

  static void ticks( GameCore game, int n )
  {
    for( int i = 0; i < n; i++ )
      game.tick();
  }

  /** Presses the game action's key for one tick, then lets it go. */
  static void tap( GameCore game, int action )
  {
    game.keyPressed( game.getKeyCode( action ) );
    game.tick();
    game.keyReleased( game.getKeyCode( action ) );
  }

  /** Closes the hint in view, if any, and plays on to state 0. */
  static void play( GameCore game )
  {
    for( int i = 0; i < 40 && game.screen.getState() != 0; i++ )
      tap( game, Canvas.FIRE );
    if( game.menuState == 13 )
      tap( game, Canvas.FIRE );
  }

  /** Plays on until the enemies are out: the camera slide of state 11 and its hint are over. */
  static Player[] enemiesOut( GameCore game ) throws Exception
  {
    play( game );
    for( int i = 0; i < 1300 && game.screen.getState() != 11; i++ )
      game.tick();
    for( int i = 0; i < 400 && ( game.screen.getState() != 0 || game.menuState == 13 ); i++ )
      tap( game, javax.microedition.lcdui.Canvas.FIRE );
    return enemies( game );
  }

  /** Holds the game action's key for the given ticks, then lets it go. */
  static void walk( GameCore game, int action, int ticks )
  {
    game.keyPressed( game.getKeyCode( action ) );
    ticks( game, ticks );
    game.keyReleased( game.getKeyCode( action ) );
  }

  /** Moves a onto b. */
  static void touch( Player a, Player b )
  {
    a.x = b.x;
    a.y = b.y;
    a.cell = b.cell;
  }

  static Object get( Object o, String name ) throws Exception
  {
    Field f = o.getClass().getDeclaredField( name );
    f.setAccessible( true );
    return f.get( o );
  }

  static void set( Object o, String name, Object value ) throws Exception
  {
    Field f = o.getClass().getDeclaredField( name );
    f.setAccessible( true );
    f.set( o, value );
  }

  static Player hero( GameCore game ) throws Exception
  {
    return (Player)get( game.screen, "player" );
  }

  static Player[] enemies( GameCore game ) throws Exception
  {
    return (Player[])get( game.screen, "enemies" );
  }

  /** Puts a player on a cell, standing. */
  static void place( Player p, int cell )
  {
    p.cell = cell;
    p.nextCell = cell;
    p.stepCount = 0;
    p.atCell = true;
    p.x = cell % 15 * 64 + 8 << 8;
    p.y = cell / 15 * 64 + 8 + 72 << 8;
  }
}
