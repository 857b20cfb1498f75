/*
 * JUnit test of the first start. It checks the hint and intro state, the fade-in colour on screen,
 * and that FIRE reaches play and saves a flag in record store "flags". After Exit it starts a new
 * GameCore, which reads the saved flag and begins straight in play.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StartTest
{
  @Test
  public void introFadesInThenFireStartsPlayAndTheSavedFlagSkipsItNextTime() throws Exception
  {
    GameCore game = GameRun.start();
    assertEquals( 2, game.screen.getState() );
    assertEquals( 13, game.menuState );
    assertEquals( 21, game.screen.messageState );
    GameRun.tap( game, Canvas.FIRE );
    assertEquals( 0, game.menuState );
    GameRun.ticks( game, 12 );
    Image shot = Image.createImage( game.screenWidth, game.screenHeight );
    game.paint( shot.getGraphics() );
    int[] pixel = new int[ 1 ];
    shot.getRGB( pixel, 0, 1, game.screenWidth / 2, game.screenHeight / 2 - 40, 1, 1 );
    // The pixel 40 above the screen centre must match palette[9], with alpha masked off.
    assertEquals( game.palette[ 9 ], pixel[ 0 ] & 0xffffff );
    assertEquals( 2, game.screen.getState() );

    GameRun.tap( game, Canvas.FIRE );
    GameRun.ticks( game, 12 );
    assertEquals( 0, game.screen.getState() );
    RecordStore store = RecordStore.openRecordStore( "flags", false );
    // Reaching play sets byte 25 of record 1 to 1.
    assertEquals( 1, store.getRecord( 1 )[ 25 ] );
    store.closeRecordStore();

    ( (CommandListener)GameRun.midlet ).commandAction( new Command( "Exit", Command.EXIT, 1 ), game );
    // Exit clears the screen.
    assertEquals( null, game.screen );
    GameCore again = new GameCore();
    again.start();
    GameRun.stopped( again );
    again.tick();
    // The new instance skips the intro and its hint, and is in state 0 after one tick.
    assertEquals( 0, again.screen.getState() );
    assertEquals( 0, again.menuState );
  }
}
