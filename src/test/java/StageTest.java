/*
 * JUnit test of clearing a stage, driven tick by tick through GameRun. Eating a bonus cell clears
 * its entry, and eating the last dot starts state 10, the celebration. In it the enemies die and
 * park, and pulseLift peaks at 10. The engine then moves on to stage 2, which shows a fixed end
 * screen (menuState 42) that FIRE does not leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StageTest
{
  @Test
  public void eatingABonusCellThenTheLastDotCelebratesThenStageTwoIsTheDemosEnd() throws Exception
  {
    GameCore game = GameRun.start();
    Player[] enemies = GameRun.enemiesOut( game );
    Player hero = GameRun.hero( game );
    hero.invulnerable = true;
    int[] bonus = (int[])GameRun.get( game.screen, "bonusCells" );
    GameRun.place( hero, 253 );
    GameRun.walk( game, Canvas.UP, 14 );
    // Walking up from 253 eats the bonus cell, which sets its entry in bonusCells to -1.
    assertEquals( -1, bonus[ 3 ] );
    // Closes the hint that the bonus cell opened.
    GameRun.play( game );
    GameRun.place( hero, 277 );
    game.tick();
    int[] seen = (int[])GameRun.get( game.screen, "seenCells" );
    for( int c = 0; c < seen.length; c++ )
      seen[ c ] = c == 276 ? 0 : 1;
    int[] pills = (int[])GameRun.get( game.screen, "extraCells" );
    for( int i = 0; i < pills.length; i++ )
      pills[ i ] = -1;
    // With every pill cleared and only 276 left to eat, one step left eats the last dot.
    game.keyPressed( game.getKeyCode( Canvas.LEFT ) );
    for( int i = 0; i < 20 && game.screen.getState() == 0; i++ )
      game.tick();
    game.keyReleased( game.getKeyCode( Canvas.LEFT ) );
    assertEquals( 10, game.screen.getState() );
    assertTrue( enemies[ 0 ].isDying() );

    // state 7 lasts no longer than the tick that reaches it: the engine then starts stage 2
    int lift = 0;
    boolean parked = false;
    while( game.screen.getState() == 10 )
    {
      // Parked is read before each tick, since the tick that leaves state 10 may change it.
      parked = enemies[ 0 ].parked;
      game.tick();
      lift = Math.max( lift, ( (Integer)GameRun.get( game.screen, "pulseLift" ) ).intValue() );
    }
    assertEquals( 10, lift );
    assertTrue( parked );
    assertEquals( 42, game.menuState );
    // FIRE and 30 more ticks leave menuState 42 and state 2 unchanged.
    GameRun.tap( game, Canvas.FIRE );
    GameRun.ticks( game, 30 );
    assertEquals( 42, game.menuState );
    assertEquals( 2, game.screen.getState() );
    game.paint( Image.createImage( game.screenWidth, game.screenHeight ).getGraphics() );
  }
}
