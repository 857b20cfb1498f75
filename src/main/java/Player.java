import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero and the enemies. The hero walks from the held keys, one cell at a time; an enemy carries
 * out the step that GameScreen steers it into. Positions and sizes are in 1/256 pixel.
 */
public final class Player
{
  private static final int CELL = 64;
  /** Ticks a cell for the hero, and with item 1. */
  private static final int HERO_SPEED = 14;
  private static final int FAST_SPEED = 9;
  private static final int EFFECT_TICKS = 300;
  private static final int DIE_TICKS = 30;
  /** facing for each direction: left, right, up, down. */
  private static final int[] FACINGS =
  { 2, 3, 1, 0 };

  public GameCore game;
  public int x;
  public int y;
  public int width = 48 << 8;
  public int height = 48 << 8;
  public int cell;
  public int nextCell;
  public int startCell;
  public int kind;
  public int facing;
  public int direction;
  public int reverseDirection;
  public int[] neighborOffsets =
  { -1, 1, -15, 15 };
  public int[][] directionVectors =
  {
    { 0, -1 },
    { 0, 1 },
    { -1, 0 },
    { 1, 0 } };
  public int cellSpan = CELL << 8;
  public int speed;
  public int baseSpeed = 18;
  public int stepCount;
  public int stepX;
  public int stepY;
  public boolean moving;
  public boolean atCell;
  public int[] distanceMap;
  public int[] targetMap;
  public int effectTicks;
  public int animTicks;
  public int waitTicks;
  public int drawOffsetY;
  public Image bodyImage;
  public Image topImage;
  public int leftTunnelCell;
  public int rightTunnelCell;
  public boolean active;
  public boolean parked;
  public boolean eaten;
  public boolean returning;
  public boolean frozen;
  public boolean fleeing;
  public boolean scared;
  public boolean scatterMode;
  public boolean scatterDone;
  public boolean boosted;
  public boolean stuck;
  public boolean invulnerable;
  public boolean rampage;
  public boolean tunneling;
  public boolean blocked;
  public boolean startOnTop;
  private boolean enemy;
  private int viewY;
  private int cameraX;
  private int cameraY;
  private int dieTicks;
  /** The direction the keys ask for, -1 for none. */
  private int wanted = -1;
  private Level level;
  private int homeCell;
  private int topStart;
  private int bottomStart;
  private Image[] looks;
  private Image scaredImage;

  public Player( GameCore game, int viewY )
  {
    this.game = game;
    this.viewY = viewY;
  }

  /**
   * Finds the home (type 3), the hero's two starts (type 2) and the tunnel mouths (type 13).
   */
  public final void setLevel( Level level )
  {
    this.level = level;
    topStart = -1;
    leftTunnelCell = -1;
    for( int c = 0; c < level.cellCount; c++ )
    {
      int type = level.getTileType( c );
      if( type == 3 )
        homeCell = c;
      else
      if( type == 2 )
      {
        if( topStart < 0 )
          topStart = c;
        bottomStart = c;
      } else
      if( type == 13 )
      {
        if( leftTunnelCell < 0 )
          leftTunnelCell = c;
        rightTunnelCell = c;
      }
    }
  }

  /**
   * An enemy waits at home, inactive; the hero stands on the start at the camera's end of the maze:
   * the bottom when startOnTop is set.
   */
  public final void reset( boolean isEnemy )
  {
    enemy = isEnemy;
    startCell = enemy ? homeCell : startOnTop ? bottomStart : topStart;
    cell = startCell;
    nextCell = startCell;
    x = cellX( startCell );
    y = cellY( startCell );
    active = false;
    eaten = false;
    returning = false;
    frozen = false;
    fleeing = false;
    scared = false;
    boosted = false;
    stuck = false;
    invulnerable = false;
    rampage = false;
    tunneling = false;
    blocked = false;
    effectTicks = 0;
    waitTicks = 0;
    stepCount = 0;
    moving = false;
    atCell = true;
    direction = 2;
    reverseDirection = 2;
    facing = 0;
    wanted = -1;
    speed = enemy ? baseSpeed : HERO_SPEED;
    if( enemy && looks == null )
    {
      looks = new Image[ 4 ];
      for( int i = 0; i < 4; i++ )
        looks[ i ] = game.loadImage( "EB" + ( i + 5 ) );
      scaredImage = game.loadImage( "EBS" );
      topImage = game.loadImage( "ET" );
    } else
    if( !enemy && looks == null )
    {
      looks = new Image[ 4 ];
      looks[ 0 ] = game.loadImage( "PF" );
      looks[ 1 ] = game.loadImage( "PB" );
      looks[ 2 ] = game.loadImage( "PL" );
      looks[ 3 ] = game.loadImage( "PR" );
    }
    bodyImage = looks[ 0 ];
    drawOffsetY = ( height >> 8 ) - bodyImage.getHeight();
    respawn();
  }

  /** Back from a death: alive and in view. */
  public final void respawn()
  {
    dieTicks = 0;
    parked = false;
  }

  public final void setCamera( int x, int y )
  {
    cameraX = x;
    cameraY = y;
  }

  public final void move()
  {
    if( effectTicks > 0 && --effectTicks == 0 )
    {
      invulnerable = false;
      rampage = false;
      boosted = false;
      frozen = false;
      if( !enemy )
        speed = HERO_SPEED;
    }
    if( enemy )
    {
      if( frozen || stepCount <= 0 )
        return;
      facing = FACINGS[ direction ];
      step();
      return;
    }
    moveHero();
  }

  /**
   * The hero takes the way the keys ask for where it is open, else keeps the way it walks while a
   * key is held; it turns back at once, and stops at a cell once no key is held. Touching a frozen enemy
   * (blocked) lets it only turn back.
   */
  private void moveHero()
  {
    if( game.leftPressed )
      wanted = 0;
    else
    if( game.rightPressed )
      wanted = 1;
    else
    if( game.upPressed )
      wanted = 2;
    else
    if( game.downPressed )
      wanted = 3;
    if( !held( wanted ) )
      wanted = game.leftHeld ? 0 : game.rightHeld ? 1 : game.upHeld ? 2 : game.downHeld ? 3 : -1;
    if( stepCount > 0 )
    {
      if( wanted == reverseDirection && !tunneling )
      {
        nextCell -= neighborOffsets[ direction ];
        startStep( wanted, speed > stepCount ? speed - stepCount : 1 );
      } else
      if( blocked )
        return;
    } else
    {
      int dir = wanted;
      if( dir >= 0 && !isOpen( dir ) && moving )
        dir = direction;
      if( dir < 0 || !isOpen( dir ) || blocked && dir != reverseDirection )
      {
        moving = false;
        return;
      }
      tunneling = entersTunnel( dir );
      nextCell = tunneling ? ( dir == 0 ? rightTunnelCell : leftTunnelCell ) : cell + neighborOffsets[ dir ];
      startStep( dir, speed );
    }
    step();
    if( !tunneling && stepCount > 0 )
      cell = ( ( x >> 8 ) + ( width >> 9 ) ) / CELL + ( ( y >> 8 ) - viewY + ( height >> 9 ) ) / CELL * level.cols;
  }

  private boolean held( int dir )
  {
    switch( dir )
    {
    case 0:
      return game.leftHeld;
    case 1:
      return game.rightHeld;
    case 2:
      return game.upHeld;
    case 3:
      return game.downHeld;
    default:
      return false;
    }
  }

  private boolean isOpen( int dir )
  {
    return entersTunnel( dir ) || canMove( cell, cell + neighborOffsets[ dir ] );
  }

  /** Left from the left tunnel mouth, or right from the right one. */
  private boolean entersTunnel( int dir )
  {
    return cell == leftTunnelCell && dir == 0 || cell == rightTunnelCell && dir == 1;
  }

  private void startStep( int dir, int ticks )
  {
    direction = dir;
    reverseDirection = dir ^ 1;
    facing = FACINGS[ dir ];
    stepCount = ticks;
    stepX = directionVectors[ dir ][ 1 ] * ( cellSpan / speed );
    stepY = directionVectors[ dir ][ 0 ] * ( cellSpan / speed );
    moving = true;
    atCell = false;
  }

  /** One step; the last one lands on nextCell. */
  private void step()
  {
    x += stepX;
    y += stepY;
    if( --stepCount > 0 )
      return;
    stepCount = 0;
    cell = nextCell;
    x = cellX( cell );
    y = cellY( cell );
    reverseDirection = direction ^ 1;
    tunneling = false;
    atCell = true;
  }

  public final void animate()
  {
    animTicks++;
    if( dieTicks > 0 && --dieTicks == 0 )
      parked = true;
  }

  /**
   * Open, on the board and not across a row's edge; never a wall, nor the home unless the enemy is
   * on its way back there. An enemy does not enter a cell another is entering.
   */
  public final boolean canMove( int from, int to )
  {
    if( to < 0 || to >= level.cellCount || GameCore.abs( from % level.cols - to % level.cols ) > 1 )
      return false;
    if( level.getCellType( to ) == 3 )
      return enemy && ( returning || eaten );
    return !level.isBlocked( to, enemy );
  }

  public final void die()
  {
    dieTicks = DIE_TICKS;
    stepCount = 0;
    moving = false;
  }

  public final boolean isDying()
  {
    return dieTicks > 0;
  }

  /**
   * Hero: 1 faster, 4 untouchable, 5 rampage. Enemy: 2 slowed, 3 frozen, 11 killed (goes home as
   * eyes). Items last EFFECT_TICKS ticks.
   */
  public final void applyEffect( int effect )
  {
    switch( effect )
    {
    case 1:
      speed = FAST_SPEED;
      break;
    case 2:
      boosted = true;
      break;
    case 3:
      frozen = true;
      break;
    case 4:
      invulnerable = true;
      break;
    case 5:
      rampage = true;
      break;
    case 11:
      eaten = true;
      returning = true;
      frozen = false;
      boosted = false;
      fleeing = false;
      effectTicks = 0;
      return;
    default:
      return;
    }
    effectTicks = EFFECT_TICKS;
  }

  /** Power on makes an enemy look scared; power off also ends its flight. */
  public final void setPowered( boolean on )
  {
    scared = on;
    if( !on )
      fleeing = false;
  }

  /**
   * Back home after the wait: every mode leaves the enemy whole, waiting at home to be released.
   */
  public final void setMode( int mode )
  {
    eaten = false;
    returning = false;
    fleeing = false;
    scared = false;
    waitTicks = 0;
    stepCount = 0;
    atCell = true;
  }

  public final void setDistanceMap( int[] map )
  {
    distanceMap = map;
  }

  /** Keeps a copy, since the caller builds every enemy's map in one shared array. */
  public final void setTargetMap( int[] map )
  {
    if( targetMap == null || targetMap.length != map.length )
      targetMap = new int[ map.length ];
    System.arraycopy( map, 0, targetMap, 0, map.length );
  }

  /**
   * Draws the hero by facing, lifted by lift pixels; an enemy as its body under its top, eyes
   * only (the top) while going home. Both blink while dying and are gone once parked.
   */
  public final void paint( Graphics g, int lift )
  {
    if( parked || dieTicks > 0 && ( dieTicks & 2 ) == 0 )
      return;
    int px = ( x >> 8 ) - cameraX;
    int py = ( y >> 8 ) - cameraY - lift + drawOffsetY;
    if( !enemy )
    {
      g.drawImage( looks[ facing ], px, py, Graphics.TOP | Graphics.LEFT );
      return;
    }
    bodyImage = scared ? scaredImage : looks[ kind - 5 & 3 ];
    int top = topImage.getHeight();
    if( !eaten && !returning )
      g.drawImage( bodyImage, px, py + ( top >> 1 ) - ( top >> 3 ), Graphics.TOP | Graphics.LEFT );
    g.drawImage( topImage, px, py, Graphics.TOP | Graphics.LEFT );
  }

  public final void release()
  {
    looks = null;
    bodyImage = null;
    topImage = null;
    scaredImage = null;
    level = null;
  }

  private int cellX( int c )
  {
    return ( c % level.cols * CELL + ( CELL - ( width >> 8 ) >> 1 ) ) << 8;
  }

  private int cellY( int c )
  {
    return ( c / level.cols * CELL + ( CELL - ( height >> 8 ) >> 1 ) + viewY ) << 8;
  }
}
