/*
 * JUnit tests of the hero's movement, driven tick by tick through GameRun with private screen
 * fields set by reflection. They cover wrapping through the side tunnel, walking only while a key
 * or the pointer is held, and stopping at walls and at a cell on release. They also check that
 * each cell scores only once, and the scores for a pill, a letter and a power cell. The last test
 * checks that the power hint opens on the first power cell but not on the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class HeroTest
{
  @Test
  public void tunnelWrapsAndTheCameraEndsWithTheHeroInView() throws Exception
  {
    GameCore game = GameRun.start();
    GameRun.play( game );
    Player hero = GameRun.hero( game );
    // By place's 15-cell rows, cell 136 is column 1 and 148 is column 13 of row 9, so walking left
    // must pass through the tunnel to reach 148.
    GameRun.place( hero, 136 );
    game.tick();
    walkThrough( game, hero, Canvas.LEFT, 148 );
    walkThrough( game, hero, Canvas.RIGHT, 136 );
  }

  @Test
  public void walksWhileAKeyIsHeldEatsEachCellOnceAndStopsAtWallsAndOnRelease() throws Exception
  {
    GameCore game = GameRun.start();
    GameRun.play( game );
    // With no pill and no spawn, only the dots below add to the score.
    GameRun.set( game.screen, "extraCells", new int[] { -1 } );
    GameRun.set( game.screen, "spawnTimer", Integer.valueOf( 100000 ) );
    int[] seen = (int[])GameRun.get( game.screen, "seenCells" );
    // A 0 in seenCells marks a cell left to eat, so only cells 271 to 276 score.
    for( int c = 271; c < 277; c++ )
      seen[ c ] = 0;
    Player hero = GameRun.hero( game );
    TileMap map = (TileMap)GameRun.get( game.screen, "tileMap" );
    assertEquals( 277, hero.cell );
    // Down is a wall: standing, he does not move
    GameRun.walk( game, Canvas.DOWN, 20 );
    assertEquals( 277, hero.cell );
    assertTrue( hero.atCell );
    // Left, then only Down (a wall): he keeps his way to the corner and stops at its wall
    GameRun.tap( game, Canvas.LEFT );
    GameRun.walk( game, Canvas.DOWN, 120 );
    assertEquals( 271, hero.cell );
    // Six cells, 276 down to 271, give 120, which is 20 each.
    assertEquals( 120, game.screen.getScore() );
    // The tile index comes from the cell: cell 276 is column 6 and row 18, so the index is 6*8 +
    // (18*8+2)*120 = 17568.
    assertEquals( 12032, map.tiles[ 276 % 15 * 8 + ( 276 / 15 * 8 + 2 ) * 120 ] );
    GameRun.ticks( game, 10 );
    assertEquals( 271, hero.cell );

    // the pointer held right of him steers him back over eaten cells; release stops him at a cell
    game.pointerPressed( game.screenWidth - 1, ( hero.y >> 8 ) - ( (Integer)GameRun.get( game.screen, "cameraY" ) ).intValue() );
    GameRun.ticks( game, 20 );
    game.pointerReleased( game.screenWidth - 1, 0 );
    GameRun.ticks( game, 40 );
    // The release falls mid-walk, so he carries on to the next cell, 273. The score stays 120
    // because those cells were already eaten.
    assertEquals( 273, hero.cell );
    assertTrue( hero.atCell );
    assertEquals( 120, game.screen.getScore() );
  }

  @Test
  public void pillLetterAndBonusScoreAndTheBonusHintShowsOnce() throws Exception
  {
    GameCore game = GameRun.start();
    GameRun.play( game );
    Player hero = GameRun.hero( game );
    int[] seen = (int[])GameRun.get( game.screen, "seenCells" );
    // Cell 276 has its dot eaten but holds a pill, so the walk left scores only the pill's 100.
    seen[ 276 ] = 1;
    GameRun.set( game.screen, "extraCells", new int[] { 276 } );
    GameRun.walk( game, Canvas.LEFT, 14 );
    assertEquals( 100, game.screen.getScore() );

    int[] letters = (int[])GameRun.get( game.screen, "pendingCells" );
    // All six slots start empty, so the letter's slot must read exactly 1.
    game.screen.items = new int[ 6 ];
    while( ( (Integer)GameRun.get( game.screen, "spawnedCount" ) ).intValue() == 0 )
      game.tick();
    // The slot that the letter fills is cellOrder[0].
    int letter = ( (int[])GameRun.get( game.screen, "cellOrder" ) )[ 0 ];
    // a letter that came out under the hero is taken at once
    if( letters[ 0 ] >= 0 )
    {
      GameRun.place( hero, letters[ 0 ] );
      game.tick();
    }
    // The letter adds 50: 100 becomes 150.
    assertEquals( 150, game.screen.getScore() );
    assertEquals( 1, game.screen.items[ letter ] );

    GameRun.place( hero, 31 );
    seen[ 31 ] = 1;
    game.tick();
    // 46 is one row below 31; this cell adds 100 and leaves powerTicks just under 400 after the
    // walk's ticks.
    GameRun.walk( game, Canvas.DOWN, 14 );
    assertEquals( 46, hero.cell );
    assertEquals( 250, game.screen.getScore() );
    int power = ( (Integer)GameRun.get( game.screen, "powerTicks" ) ).intValue();
    assertTrue( power > 390 && power < 400 );
    // Hint 19 opens on this first power cell, and the FIRE tap closes it.
    assertEquals( 19, game.screen.messageState );
    GameRun.tap( game, Canvas.FIRE );
    assertEquals( 0, game.menuState );
    GameRun.place( hero, 57 );
    seen[ 57 ] = 1;
    game.tick();
    // A second power cell adds another 100, and menuState stays 0, so the hint does not open
    // again.
    GameRun.walk( game, Canvas.RIGHT, 14 );
    assertEquals( 350, game.screen.getScore() );
    assertEquals( 0, game.menuState );
  }

  /** Walks off one side until the hero stands on cell, then checks that he is in view. */
  private static void walkThrough( GameCore game, Player hero, int action, int cell ) throws Exception
  {
    boolean tunneled = false;
    game.keyPressed( game.getKeyCode( action ) );
    // Stops once he has tunneled and stands on the target cell, bounded at 80 ticks.
    for( int i = 0; i < 80 && !( tunneled && hero.cell == cell ); i++ )
    {
      game.tick();
      tunneled |= hero.tunneling;
    }
    game.keyReleased( game.getKeyCode( action ) );
    // Extra ticks let the camera finish following him.
    GameRun.ticks( game, 30 );
    assertTrue( tunneled );
    assertEquals( cell, hero.cell );
    int screenX = ( hero.x >> 8 ) - ( (Integer)GameRun.get( game.screen, "cameraX" ) ).intValue();
    // The hero's left edge must be on screen, with 48 pixels to its right still inside the screen
    // width.
    assertTrue( "hero at screen x " + screenX, screenX >= 0 && screenX + 48 <= game.screenWidth );
  }
}
