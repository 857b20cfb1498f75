/*
 * JUnit tests that start the game in the emulator through GameRun, stop its loop, and then drive
 * ticks, key taps and private screen fields by hand to check the enemies. The first test waits for
 * state 11, when the door slides and the enemies are released one by one in index order. The
 * second gives the hero power and checks that two kills score 200 then 400, and that a killed
 * enemy goes home and comes out again. The third costs lives until game over and checks that FIRE
 * restarts with score 0 and three lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class EnemyTest
{
  @Test
  public void theClockOpensTheDoorAndTheEnemiesComeOutOneByOneInOrder() throws Exception
  {
    GameCore game = GameRun.start();
    GameRun.play( game );
    Player hero = GameRun.hero( game );
    // Without this, an enemy touch during the wait of up to 1300 ticks could cost a life and
    // change the states asserted below.
    hero.invulnerable = true;
    int closedDoorX = ( (Integer)GameRun.get( game.screen, "doorDrawX" ) ).intValue();
    // The 1300-tick bound keeps the test from hanging; the assert that follows fails if state 11
    // was never reached.
    for( int i = 0; i < 1300 && game.screen.getState() != 11; i++ )
      game.tick();
    assertEquals( 11, game.screen.getState() );
    // The closed door's drawn x must have moved exactly 32 pixels left.
    assertEquals( closedDoorX - 32, ( (Integer)GameRun.get( game.screen, "doorDrawX" ) ).intValue() );
    Player[] enemies = GameRun.enemies( game );
    // halfway through the camera slide, every enemy is drawn with the screen's camera
    GameRun.ticks( game, 5 );
    for( int k = 0; k < 4; k++ )
      assertEquals( "enemy " + k, GameRun.get( game.screen, "cameraY" ), GameRun.get( enemies[ k ], "cameraY" ) );
    GameRun.ticks( game, 5 );
    // After ten ticks the camera slide is over, and hint 22 is open; FIRE closes it.
    assertEquals( 22, game.screen.messageState );
    GameRun.tap( game, Canvas.FIRE );

    int released = 0;
    for( int i = 0; i < 200 && released < 4; i++ )
    {
      game.tick();
      for( int k = 0; k < 4; k++ )
        assertEquals( "enemy " + k + " after " + released, k < released || k == released && enemies[ k ].active, enemies[ k ].active );
      if( enemies[ released ].active )
        released++;
    }
    assertEquals( 4, released );
    assertEquals( 0, game.screen.getState() );
    // Enemy 0 has walked off its start cell since it came out.
    assertTrue( enemies[ 0 ].cell != enemies[ 0 ].startCell );
  }

  @Test
  public void underPowerKillsScore200Then400AndAKilledEnemyGoesHomeAndComesOutAgain() throws Exception
  {
    GameCore game = GameRun.start();
    Player[] enemies = GameRun.enemiesOut( game );
    Player hero = GameRun.hero( game );
    int[] seen = (int[])GameRun.get( game.screen, "seenCells" );
    // no dot nor pill to score on the way, but two dead ends left to eat, so the stage goes on
    for( int c = 0; c < seen.length; c++ )
      seen[ c ] = c == 96 || c == 98 ? 0 : 1;
    // A spawn timer this large, with no pending letters or pills, keeps anything else from scoring
    // during the kills.
    GameRun.set( game.screen, "spawnTimer", Integer.valueOf( 100000 ) );
    java.util.Arrays.fill( (int[])GameRun.get( game.screen, "pendingCells" ), -1 );
    GameRun.set( game.screen, "extraCells", new int[] { -1 } );
    hero.invulnerable = true;
    GameRun.ticks( game, 60 );
    // In HeroTest, the walk down onto cell 46 sets powerTicks, and that power is what the kills
    // here need; a hint it opens is closed below.
    GameRun.place( hero, 46 );
    game.tick();
    if( game.menuState == 13 )
      GameRun.tap( game, Canvas.FIRE );
    int score = game.screen.getScore();
    for( int k = 0; k < 2; k++ )
    {
      GameRun.touch( hero, enemies[ k ] );
      game.tick();
      // The first kill adds 200 and the second adds 400, so the score ends 600 above its value
      // before the kills.
      assertEquals( score += 200 * ( k + 1 ), game.screen.getScore() );
      assertTrue( enemies[ k ].eaten );
    }
    GameRun.place( hero, 271 );
    boolean wentHome = false;
    // The loop stops once enemy 0 has been seen at home and is active again, or after 600 ticks.
    for( int i = 0; i < 600 && !( wentHome && enemies[ 0 ].active ); i++ )
    {
      game.tick();
      // The flag latches, since the enemy leaves its start cell again once it is active.
      wentHome |= !enemies[ 0 ].active && enemies[ 0 ].cell == enemies[ 0 ].startCell;
    }
    assertTrue( wentHome );
    assertTrue( enemies[ 0 ].active );
    assertFalse( enemies[ 0 ].eaten );
  }

  @Test
  public void aTouchCostsALifeTheHeroStartsAtTheOtherEndAndAfterGameOverFireContinues() throws Exception
  {
    GameCore game = GameRun.start();
    Player[] enemies = GameRun.enemiesOut( game );
    Player hero = GameRun.hero( game );
    assertEquals( 277, hero.cell );
    GameRun.touch( enemies[ 0 ], hero );
    game.tick();
    assertEquals( 2, game.screen.getLives() );
    assertTrue( hero.isDying() );
    // Ticks until the death sequence ends, bounded at 200.
    for( int i = 0; i < 200 && ( (Boolean)GameRun.get( game.screen, "playerDead" ) ).booleanValue(); i++ )
      game.tick();
    // After dying at 277 the hero restarts on cell 22, and the camera is back at the top.
    assertEquals( 22, hero.cell );
    assertEquals( 0, ( (Integer)GameRun.get( game.screen, "cameraY" ) ).intValue() );
    assertFalse( enemies[ 0 ].active );

    // With one life left, the next touch ends the game, and state 8 follows.
    game.screen.setLives( 1 );
    GameRun.ticks( game, 40 );
    GameRun.touch( enemies[ 0 ], hero );
    for( int i = 0; i < 200 && game.screen.getState() != 8; i++ )
      game.tick();
    assertEquals( 8, game.screen.getState() );
    // Painting the game-over screen must not throw.
    Image shot = Image.createImage( game.screenWidth, game.screenHeight );
    game.paint( shot.getGraphics() );
    // FIRE continues from game over with a fresh score, three lives and the hero back on 277.
    GameRun.tap( game, Canvas.FIRE );
    assertEquals( 0, game.screen.getState() );
    assertEquals( 0, game.screen.getScore() );
    assertEquals( 3, game.screen.getLives() );
    assertEquals( 277, hero.cell );
  }
}
