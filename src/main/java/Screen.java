import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen of the game, driven by GameCore through these methods. It keeps what the engine
 * shows around the screen: the hint in view, the item slots and the intro panel.
 */
public abstract class Screen
{
  protected GameCore game;
  public int messageState;
  public int livesLost;
  /** Items held in each slot of the engine's item bar. */
  public int[] items;
  /** Kills in the current combo. */
  public int combo;
  private int fade;

  public Screen( GameCore game )
  {
    this.game = game;
  }

  public abstract void release();

  public abstract void init( int xView, int yView, int viewW, int viewH );

  public abstract void loadImages( int z );

  public abstract void update();

  public abstract void paint( Graphics g );

  public abstract void paintHud( Graphics g );

  public abstract void paintIcon( Graphics g, int y, int icon );

  public abstract void setState( int newState );

  public abstract int getState();

  public abstract int getType();

  public abstract boolean isReady();

  public abstract Image getHeadImage();

  public abstract int getSlotCount();

  public abstract int getStartX();

  public abstract int getStartY();

  public abstract int[] getSlotFlags();

  public abstract Image[] getItemImages();

  public abstract Image[] getItemBonusImages();

  public abstract void onAction( int item );

  public abstract boolean canSwitch( int item );

  public abstract boolean getReady( int item );

  public abstract int getScore();

  public abstract void setScore( int score );

  public abstract int getLives();

  public abstract void setLives( int lives );

  public abstract int getBombState();

  public abstract int getEffectTicks();

  /**
   * Shows hint n the first time ever: the flag is saved, and the engine shows the hint until fire
   * closes it.
   */
  public final void showHint( int n )
  {
    if( game.flags[ n ] != 0 )
      return;
    game.flags[ n ] = 1;
    game.saveFlags();
    messageState = n;
    game.showScreen( 13 );
  }

  public final void changeState( int n )
  {
    setState( n );
  }

  public final void resetCombo()
  {
    combo = 0;
  }

  public final void onComboHit()
  {
    combo++;
  }

  /**
   * A collected letter adds one item to the slot of the same number, up to what the slot holds.
   */
  public final void onLetterCollected( int letter, int x, int y )
  {
    if( items[ letter ] < getSlotFlags()[ letter ] )
      items[ letter ]++;
  }

  public final void setFade( int level )
  {
    fade = level;
  }

  /**
   * The intro panel: it grows with the fade level (0 to 10) and shows its text once full.
   */
  public final void paintFade( Graphics g )
  {
    int w = ( game.screenWidth - 40 ) * fade / 10;
    int h = 100 * fade / 10;
    int x = game.screenWidth - w >> 1;
    int y = game.screenHeight - h >> 1;
    g.setClip( 0, 0, game.screenWidth, game.screenHeight );
    g.setColor( game.palette[ 9 ] );
    g.fillRect( x, y, w, h );
    g.setColor( game.palette[ 1 ] );
    g.drawRect( x, y, w, h );
    if( fade < 10 )
      return;
    game.drawText( g, "Eat every dot!", x + 10, y + 20, 0, 1, 0, 0 );
    game.drawText( g, "Fire to start", x + 10, y + 60, 1, 1, 0, 0 );
  }

  /**
   * Fills the triangle in colour rgb and, unless outline is -1, draws its edges in that colour.
   */
  public final void fillTriangle( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int rgb, int outline )
  {
    g.setColor( rgb );
    g.fillTriangle( x1, y1, x2, y2, x3, y3 );
    if( outline == -1 )
      return;
    g.setColor( outline );
    g.drawLine( x1, y1, x2, y2 );
    g.drawLine( x2, y2, x3, y3 );
    g.drawLine( x3, y3, x1, y1 );
  }
}
