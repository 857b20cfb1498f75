import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and its loop: about 30 ticks a second it updates the game screen, then paints it with
 * the HUD, the hint box and the game-over and demo boxes.
 */
public final class GameCore extends Canvas implements Runnable
{
  /** Height of the HUD band above the maze. */
  private static final int VIEW_Y = 72;
  private static final int[] HINTS =
  { 19, 20, 21, 22 };
  private static final int[] HINT_ICONS =
  { 18, 4, 3, 6 };
  private static final String[] HINT_TEXTS =
  { "Power! Eat the enemies", "The door opens at 00:00", "Eat every dot and pill", "Keep away from them!" };

  public int screenWidth;
  public int screenHeight;
  public int softkeyHeight;
  public int smallFontHeight;
  public int largeFontHeight;
  public int[] palette =
  { 0x000000, 0xffffff, 0x202020, 0x404040, 0x606060, 0x808080, 0xffffff, 0xa0a0a0, 0xffff00, 0x802020,
    0x2040c0, 0x20a020, 0xc02020, 0xc0c0c0, 0x404080, 0x408040, 0x804040, 0xff8000, 0x808000, 0x008080,
    0x800080, 0x404000, 0x004040, 0x400040, 0xffff80 };
  public byte[] flags = new byte[ 32 ];
  /** This build is the demo: stage 2 ends it. */
  public boolean demoMode = true;
  public int menuState;
  public boolean pointerDown;
  public boolean pointerReleased;
  public int pointerX;
  public int pointerY;
  public boolean upPressed;
  public boolean downPressed;
  public boolean leftPressed;
  public boolean rightPressed;
  public boolean firePressed;
  public boolean upHeld;
  public boolean downHeld;
  public boolean leftHeld;
  public boolean rightHeld;
  public boolean fireHeld;
  Screen screen;
  Thread thread;
  private volatile boolean running;
  private Random generator = new Random();
  private Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
  private Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  /** Slot of the last item key, taken by the next tick; -1 for none. */
  private int itemKey = -1;
  private int usedSlot = -1;

  public GameCore()
  {
    largeFontHeight = largeFont.getHeight();
    smallFontHeight = smallFont.getHeight();
    softkeyHeight = smallFontHeight + 4;
    try
    {
      RecordStore store = RecordStore.openRecordStore( "flags", true );
      if( store.getNumRecords() > 0 )
      {
        byte[] saved = store.getRecord( 1 );
        System.arraycopy( saved, 0, flags, 0, saved.length );
      }
      store.closeRecordStore();
    } catch( Exception e )
    {
      // no saved flags: every hint and the intro show
    }
  }

  /**
   * Makes the game screen, starts stage 1 and the loop.
   */
  public final void start()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    // screen is set once the stage is ready, so that no paint sees it half made
    Screen s = new GameScreen( this );
    s.init( 0, VIEW_Y, screenWidth, screenHeight - VIEW_Y );
    for( int i = 0; i <= 5; i++ )
      s.loadImages( i );
    s.items = new int[ s.getSlotCount() ];
    for( int i = 0; i < s.items.length; i++ )
      if( s.getReady( i ) )
        s.items[ i ] = 1;
    s.setState( 2 );
    screen = s;
    running = true;
    thread = new Thread( this );
    thread.start();
  }

  public final synchronized void exit()
  {
    running = false;
    if( screen != null )
      screen.release();
    screen = null;
  }

  public final void run()
  {
    while( running )
    {
      long start = System.currentTimeMillis();
      if( screen != null && screen.isReady() )
        tick();
      repaint();
      serviceRepaints();
      long wait = 33 - ( System.currentTimeMillis() - start );
      try
      {
        Thread.sleep( wait > 1 ? wait : 1 );
      } catch( InterruptedException e )
      {
        running = false;
      }
    }
  }

  /**
   * One tick: fire closes a hint or continues after game over, an item key uses its slot, the
   * screen updates; then the one-tick edges clear.
   */
  final synchronized void tick()
  {
    if( screen == null )
      return;
    if( menuState == 13 && firePressed )
    {
      menuState = 0;
      screen.messageState = 0;
      firePressed = false;
      fireHeld = false;
    }
    if( screen.getState() == 8 )
    {
      if( firePressed )
      {
        screen.setScore( 0 );
        screen.setLives( 3 );
        screen.setState( 9 );
        screen.setState( 0 );
      }
    } else
    if( menuState != 42 )
    {
      if( itemKey >= 0 && screen.items[ itemKey ] > 0 && screen.canSwitch( itemKey ) )
      {
        screen.items[ itemKey ]--;
        usedSlot = itemKey;
        screen.onAction( itemKey );
      }
      screen.update();
      if( screen.getState() == 7 )
        screen.setState( 2 );
    }
    itemKey = -1;
    clearPressed();
    pointerReleased = false;
  }

  protected final synchronized void paint( Graphics g )
  {
    g.setClip( 0, 0, screenWidth, screenHeight );
    g.setColor( palette[ 0 ] );
    g.fillRect( 0, 0, screenWidth, screenHeight );
    if( screen == null || !screen.isReady() )
      return;
    screen.paint( g );
    g.setClip( 0, 0, screenWidth, VIEW_Y );
    g.setColor( palette[ 0 ] );
    g.fillRect( 0, 0, screenWidth, VIEW_Y );
    drawText( g, "SCORE " + screen.getScore(), 4, 2, 0, 1, 0, 0 );
    Image head = screen.getHeadImage();
    for( int i = 0; i < screen.getLives(); i++ )
      g.drawImage( head, 4 + i * ( head.getWidth() + 2 ), 28, Graphics.TOP | Graphics.LEFT );
    for( int i = 0; i < screen.getSlotCount(); i++ )
    {
      int x = screen.getStartX() + 21 * i;
      int y = screen.getStartY();
      g.setColor( palette[ 5 ] );
      g.drawRect( x - 1, y - 1, 21, 21 );
      boolean inUse = i == usedSlot && ( i == 0 ? screen.getBombState() == 1 : screen.getEffectTicks() > 0 );
      if( inUse )
        g.drawImage( screen.getItemBonusImages()[ i ], x, y, Graphics.TOP | Graphics.LEFT );
      else
      if( screen.items[ i ] > 0 )
        g.drawImage( screen.getItemImages()[ i ], x, y, Graphics.TOP | Graphics.LEFT );
    }
    screen.paintHud( g );
    if( menuState == 13 )
    {
      int k = 0;
      while( k < HINTS.length - 1 && HINTS[ k ] != screen.messageState )
        k++;
      int y = paintBox( g, HINT_TEXTS[ k ], "Fire: OK" );
      screen.paintIcon( g, y + 30, HINT_ICONS[ k ] );
    } else
    if( menuState == 42 )
      paintBox( g, "The demo ends here", "Exit to quit" );
    else
    if( screen.getState() == 8 )
      paintBox( g, "GAME OVER  " + screen.getScore(), "Fire to continue" );
  }

  /**
   * A box across the middle of the screen with a line of text at its top and one at its foot;
   * returns the box's top.
   */
  private int paintBox( Graphics g, String text, String foot )
  {
    int y = screenHeight - 120 >> 1;
    g.setClip( 0, 0, screenWidth, screenHeight );
    g.setColor( palette[ 2 ] );
    g.fillRect( 10, y, screenWidth - 20, 120 );
    g.setColor( palette[ 1 ] );
    g.drawRect( 10, y, screenWidth - 20, 120 );
    drawText( g, text, screenWidth - textWidth( text, 1, 1 ) >> 1, y + 6, 1, 1, 0, 0 );
    drawText( g, foot, screenWidth - textWidth( foot, 1, 1 ) >> 1, y + 118 - smallFontHeight, 1, 1, 0, 0 );
    return y;
  }

  protected final void keyPressed( int keyCode )
  {
    if( keyCode >= KEY_NUM1 && keyCode <= KEY_NUM6 )
      itemKey = keyCode - KEY_NUM1;
    else
      setKey( keyCode, true );
  }

  protected final void keyReleased( int keyCode )
  {
    if( keyCode < KEY_NUM1 || keyCode > KEY_NUM6 )
      setKey( keyCode, false );
  }

  /**
   * A press raises the action's one-tick edge and its held flag; a release clears the held flag.
   */
  private void setKey( int keyCode, boolean down )
  {
    int action = 0;
    try
    {
      action = getGameAction( keyCode );
    } catch( IllegalArgumentException e )
    {
      return;
    }
    switch( action )
    {
    case UP:
      upPressed |= down;
      upHeld = down;
      break;
    case DOWN:
      downPressed |= down;
      downHeld = down;
      break;
    case LEFT:
      leftPressed |= down;
      leftHeld = down;
      break;
    case RIGHT:
      rightPressed |= down;
      rightHeld = down;
      break;
    case FIRE:
      firePressed |= down;
      fireHeld = down;
      break;
    default:
      break;
    }
  }

  protected final void pointerPressed( int x, int y )
  {
    pointerDown = true;
    pointerX = x;
    pointerY = y;
  }

  protected final void pointerDragged( int x, int y )
  {
    pointerX = x;
    pointerY = y;
  }

  protected final void pointerReleased( int x, int y )
  {
    pointerDown = false;
    pointerReleased = true;
    pointerX = x;
    pointerY = y;
  }

  public final Image loadImage( String name )
  {
    try
    {
      return Image.createImage( "/" + name + ".png" );
    } catch( IOException e )
    {
      throw new RuntimeException( "no image " + name );
    }
  }

  /** A number from 0 to n - 1. */
  public final int random( int n )
  {
    return generator.nextInt( n );
  }

  /**
   * Plays a short tone for the sound id on a thread of its own; without a sound device it plays
   * nothing.
   */
  public final void playSound( final int id )
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          Manager.playTone( 60 + id * 2, 120, 60 );
        } catch( Throwable e )
        {
          // no sound device: play on silently
        }
      }
    }.start();
  }

  public final void resetKeys()
  {
    clearPressed();
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    fireHeld = false;
  }

  /** Clears the one-tick edges of the keys. */
  private void clearPressed()
  {
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
    firePressed = false;
  }

  /** Keeps the flags in the record store, where the next start reads them. */
  public final void saveFlags()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore( "flags", true );
      if( store.getNumRecords() > 0 )
        store.setRecord( 1, flags, 0, flags.length );
      else
        store.addRecord( flags, 0, flags.length );
      store.closeRecordStore();
    } catch( Exception e )
    {
      // the flags are kept for this run only
    }
  }

  /** 13 shows the hint of messageState, 42 the demo's end. */
  public final void showScreen( int n )
  {
    menuState = n;
  }

  /**
   * Draws text in font 0 (large) or 1 (small) and palette colour colour.
   */
  public final void drawText( Graphics g, String text, int x, int y, int font, int colour, int a, int b )
  {
    g.setFont( font == 0 ? largeFont : smallFont );
    g.setColor( palette[ colour ] );
    g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
  }

  public final int textWidth( String text, int font, int colour )
  {
    return ( font == 0 ? largeFont : smallFont ).stringWidth( text );
  }

  public static int abs( int n )
  {
    return n < 0 ? -n : n;
  }
}
