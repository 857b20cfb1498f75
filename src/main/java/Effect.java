import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One of rampage's four effects: it runs out from the hero's cell one way, keeping cell up to date,
 * until it leaves the board. Positions are in 1/256 pixel.
 */
public final class Effect
{
  /** 8 pixels a tick. */
  private static final int SPEED = 8 << 8;

  public Image image;
  public int x;
  public int y;
  /** The cell the effect is on; -1 once it has left the board. */
  public int cell;
  public boolean active;
  public int timer;
  private Level level;
  private int cellSpan;
  private int direction;
  /** Distance from the middle of cell. */
  private int travelled;

  public Effect( GameCore game, int cellWidth, int dir, Level level )
  {
    this.level = level;
    cellSpan = cellWidth << 8;
    image = game.loadImage( "FX" );
    active = true;
    setDirection( dir );
  }

  /** 0 left, 1 right, 2 up, 3 down. */
  public final void setDirection( int dir )
  {
    direction = dir;
    travelled = 0;
  }

  public final void update()
  {
    if( cell < 0 )
    {
      active = false;
      return;
    }
    timer++;
    int sign = ( direction & 1 ) == 0 ? -1 : 1;
    if( direction < 2 )
      x += sign * SPEED;
    else
      y += sign * SPEED;
    travelled += SPEED;
    // past half a cell the effect is on the next one
    if( travelled < cellSpan >> 1 )
      return;
    travelled -= cellSpan;
    int next = cell + sign * ( direction < 2 ? 1 : level.cols );
    if( next < 0 || next >= level.cellCount || direction < 2 && next / level.cols != cell / level.cols )
      next = -1;
    cell = next;
  }

  public final void paint( Graphics g, int cameraX, int cameraY )
  {
    g.drawImage( image, ( x >> 8 ) - cameraX, ( y >> 8 ) - cameraY, Graphics.TOP | Graphics.LEFT );
  }

  /** The effect's foot line. */
  public final int getBaseY()
  {
    return ( y >> 8 ) + image.getHeight();
  }
}
