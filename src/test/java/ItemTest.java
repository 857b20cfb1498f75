/*
 * JUnit tests of the item slots, each used by pressing number key 1 plus the slot index for one
 * tick. Slots 2 and 3 act on enemies and are refused, with the count kept, until the enemies are
 * out; slot 0 drops a bomb that blinks before its blast. Slots 1 and 4 act on the hero and run one
 * at a time. Slot 5 starts a rampage that opens walls until it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ItemTest
{
  @Test
  public void enemyItemsAreRefusedBeforeTheEnemiesAreOutThenSlowAndFreezeThem() throws Exception
  {
    GameCore game = GameRun.start();
    GameRun.play( game );
    // Before the enemies are out, the item is refused: the count stays 1 and no enemy is boosted.
    useItem( game, 2 );
    assertEquals( 1, game.screen.items[ 2 ] );
    assertFalse( GameRun.enemies( game )[ 0 ].boosted );

    Player[] enemies = GameRun.enemiesOut( game );
    GameRun.hero( game ).invulnerable = true;
    // Once the enemies are out, the same item is spent, and it sets flashing.
    useItem( game, 2 );
    assertEquals( 0, game.screen.items[ 2 ] );
    assertTrue( ( (Boolean)GameRun.get( game.screen, "flashing" ) ).booleanValue() );
    for( int i = 0; i < 40; i++ )
    {
      game.tick();
      // Whenever enemy 0 is mid-step on its last count, its speed must read 23 while the item
      // lasts.
      if( enemies[ 0 ].active && !enemies[ 0 ].atCell && enemies[ 0 ].stepCount == enemies[ 0 ].speed - 1 )
        assertEquals( 23, enemies[ 0 ].speed );
    }
    assertTrue( enemies[ 0 ].boosted );
    game.screen.items[ 3 ] = 1;
    // Slot 3 is refused while slot 2's effect lasts, so its count stays 1.
    useItem( game, 3 );
    assertEquals( 1, game.screen.items[ 3 ] );

    // After 300 ticks the boost is over, and slot 3 is then accepted and freezes enemy 0.
    GameRun.ticks( game, 300 );
    assertFalse( enemies[ 0 ].boosted );
    useItem( game, 3 );
    assertTrue( enemies[ 0 ].frozen );
    int x = enemies[ 0 ].x;
    int y = enemies[ 0 ].y;
    GameRun.ticks( game, 20 );
    assertEquals( x, enemies[ 0 ].x );
    assertEquals( y, enemies[ 0 ].y );
    Player hero = GameRun.hero( game );
    hero.invulnerable = false;
    GameRun.touch( hero, enemies[ 0 ] );
    game.tick();
    // Touching a frozen enemy blocks the hero and costs no life.
    assertTrue( hero.blocked );
    assertEquals( 3, game.screen.getLives() );
  }

  @Test
  public void theBombBlinksThenItsBlastKillsAnEnemyInReach() throws Exception
  {
    GameCore game = GameRun.start();
    Player[] enemies = GameRun.enemiesOut( game );
    Player hero = GameRun.hero( game );
    GameRun.place( hero, 271 );
    // Enemy 1 is two cells right of the hero, and frozen so that it stays in reach.
    GameRun.place( enemies[ 1 ], 273 );
    enemies[ 1 ].frozen = true;
    GameRun.set( game.screen, "spawnTimer", Integer.valueOf( 100000 ) );
    game.tick();
    int score = game.screen.getScore();
    useItem( game, 0 );
    assertEquals( 0, game.screen.items[ 0 ] );
    assertEquals( 1, game.screen.getBombState() );
    // With useItem's own tick, 15 ticks pass without a kill; 12 more bring the blast, which kills
    // enemy 1 and adds 200.
    GameRun.ticks( game, 14 );
    assertFalse( enemies[ 1 ].eaten );
    GameRun.ticks( game, 12 );
    assertTrue( enemies[ 1 ].eaten );
    assertEquals( score + 200, game.screen.getScore() );
  }

  @Test
  public void heroItemsRunOneAtATimeFasterThenUntouchable() throws Exception
  {
    GameCore game = GameRun.start();
    Player[] enemies = GameRun.enemiesOut( game );
    Player hero = GameRun.hero( game );
    // kept safe until item 1 ends; item 4 then makes him untouchable again
    hero.invulnerable = true;
    game.screen.items[ 1 ] = 1;
    game.screen.items[ 4 ] = 1;
    useItem( game, 1 );
    assertTrue( hero.effectTicks > 0 );
    // Slot 4 is refused while slot 1's effect runs.
    useItem( game, 4 );
    assertEquals( 1, game.screen.items[ 4 ] );
    GameRun.place( hero, 277 );
    // Nine ticks of Left already bring him to rest on 276; in HeroTest, one cell takes a 14-tick
    // walk.
    GameRun.walk( game, Canvas.LEFT, 9 );
    assertEquals( 276, hero.cell );
    assertTrue( hero.atCell );

    GameRun.ticks( game, 300 );
    // Once item 1 has ended, invulnerable reads false here, so slot 4 is accepted and sets it.
    assertFalse( hero.invulnerable );
    useItem( game, 4 );
    assertTrue( hero.invulnerable );
    enemies[ 0 ].x = hero.x;
    enemies[ 0 ].y = hero.y;
    GameRun.ticks( game, 2 );
    // An enemy right on him costs no life while slot 4's effect lasts.
    assertEquals( 3, game.screen.getLives() );
  }

  @Test
  public void rampageOpensTheWallsItsEffectsCrossAndTheyCloseWhenItEnds() throws Exception
  {
    GameCore game = GameRun.start();
    GameRun.play( game );
    Level level = (Level)GameRun.get( game.screen, "level" );
    TileMap map = (TileMap)GameRun.get( game.screen, "tileMap" );
    // Cell 247 is type 9 before the rampage, becomes 22 while it lasts, and is 9 again after it.
    assertEquals( 9, level.getCellType( 247 ) );
    game.screen.items[ 5 ] = 1;
    useItem( game, 5 );
    assertTrue( GameRun.hero( game ).rampage );
    GameRun.ticks( game, 20 );
    assertEquals( 22, level.getCellType( 247 ) );
    // The tile index for cell 247 (column 7, row 16) reads 0 while the wall is open and 40 << 8
    // once it closes.
    assertEquals( 0, map.tiles[ 7 * 8 + ( 16 * 8 + 2 ) * 120 ] );
    GameRun.ticks( game, 300 );
    assertFalse( GameRun.hero( game ).rampage );
    assertEquals( 9, level.getCellType( 247 ) );
    assertEquals( 40 << 8, map.tiles[ 7 * 8 + ( 16 * 8 + 2 ) * 120 ] );
  }

  /** Presses the item key of slot i for one tick. */
  private static void useItem( GameCore game, int slot )
  {
    // Slot 0 maps to KEY_NUM1, slot 1 to KEY_NUM2, and so on.
    game.keyPressed( Canvas.KEY_NUM1 + slot );
    game.tick();
    game.keyReleased( Canvas.KEY_NUM1 + slot );
  }
}
