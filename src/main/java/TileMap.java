import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The maze's tiles, loaded from a map of one character a cell, and the view's ring buffer: a
 * buffer one tile wider and taller than the view, world tile (c, r) drawn at buffer pixel
 * ((c mod columns) * 8, (r mod rows) * 8).
 */
public final class TileMap
{
  /** A cell's character in the map is the character at its type's index. */
  private static final String CELL_CODES = "?.SHX1234#$%&T*";
  private static final int CELL_TILES = 8;
  /** The floor: row 47, column 0 of the tile sheet. */
  private static final int FLOOR = 12032;
  /** Walls 9 to 12 use rows 40 to 43 of the tile sheet. */
  private static final int WALL_ROW = 40;

  public int widthInTiles = 120;
  public int heightInTiles = 160;
  /** Tile sheet row << 8 | column, for every tile of the world. */
  public short[] tiles;
  /** The cell type, on every tile of its cell's 8 x 8 block. */
  public byte[] tileTypes;
  public int scrollX;
  public int scrollY;
  public Image buffer;
  public int bufferWidth;
  public int bufferHeight;
  public int wrapX;
  public int wrapY;
  public int anchor = Graphics.TOP | Graphics.LEFT;
  private Image sheet;
  private Graphics bufferGraphics;
  private int columns;
  private int bufferRows;
  private int viewWidth;
  private int viewHeight;
  /** The world tile each buffer slot shows, -1 for none yet. */
  private int[] shown;

  public TileMap( GameCore game, String mapName, int viewW, int viewH, Image tileSheet )
  {
    sheet = tileSheet;
    viewWidth = viewW;
    viewHeight = viewH;
    int cols = widthInTiles / CELL_TILES;
    int rows = heightInTiles / CELL_TILES;
    int[] types = new int[ cols * rows ];
    try
    {
      InputStream in = getClass().getResourceAsStream( "/" + mapName );
      int c = 0;
      int ch;
      while( c < types.length && ( ch = in.read() ) != -1 )
        if( ch != '\n' && ch != '\r' )
          types[ c++ ] = CELL_CODES.indexOf( ch );
      in.close();
    } catch( IOException e )
    {
      throw new RuntimeException( "no map " + mapName );
    }
    tiles = new short[ widthInTiles * heightInTiles ];
    tileTypes = new byte[ widthInTiles * heightInTiles ];
    for( int ty = 0; ty < heightInTiles; ty++ )
    {
      // a cell's tiles are drawn two tile rows lower than its block
      int shownRow = ( ty < 2 ? 0 : ty - 2 ) / CELL_TILES;
      for( int tx = 0; tx < widthInTiles; tx++ )
      {
        int col = tx / CELL_TILES;
        tileTypes[ tx + ty * widthInTiles ] = (byte)types[ col + ty / CELL_TILES * cols ];
        int type = types[ col + shownRow * cols ];
        tiles[ tx + ty * widthInTiles ] = (short)( type >= 9 && type <= 12 ? WALL_ROW + type - 9 << 8 : FLOOR );
      }
    }
    columns = ( viewW + 7 ) / 8 + 1;
    bufferRows = ( viewH + 7 ) / 8 + 1;
    bufferWidth = columns * 8;
    bufferHeight = bufferRows * 8;
    buffer = Image.createImage( bufferWidth, bufferHeight );
    bufferGraphics = buffer.getGraphics();
    shown = new int[ columns * bufferRows ];
    for( int i = 0; i < shown.length; i++ )
      shown[ i ] = -1;
    refresh();
  }

  /** Scrolls the view by dx pixels, held inside the world. */
  public final void scrollByX( int dx )
  {
    scrollX = clamp( scrollX + dx, widthInTiles * 8 - viewWidth );
    refresh();
  }

  public final void scrollByY( int dy )
  {
    scrollY = clamp( scrollY + dy, heightInTiles * 8 - viewHeight );
    refresh();
  }

  public final void setTile( int x, int y, int value )
  {
    tiles[ x + y * widthInTiles ] = (short)value;
    if( shown[ slot( x, y ) ] == x + y * widthInTiles )
      drawTile( x, y );
  }

  private static int clamp( int value, int max )
  {
    return value < 0 ? 0 : value > max ? max : value;
  }

  private int slot( int x, int y )
  {
    return x % columns + y % bufferRows * columns;
  }

  /**
   * Draws into the buffer every tile in view that its slot does not show yet.
   */
  private void refresh()
  {
    wrapX = ( scrollX >> 3 ) % columns * 8;
    wrapY = ( scrollY >> 3 ) % bufferRows * 8;
    for( int y = scrollY >> 3; y < ( scrollY >> 3 ) + bufferRows && y < heightInTiles; y++ )
      for( int x = scrollX >> 3; x < ( scrollX >> 3 ) + columns && x < widthInTiles; x++ )
        if( shown[ slot( x, y ) ] != x + y * widthInTiles )
          drawTile( x, y );
  }

  private void drawTile( int x, int y )
  {
    int tile = tiles[ x + y * widthInTiles ];
    bufferGraphics.drawRegion( sheet, ( tile & 0xff ) * 8, ( tile >> 8 ) * 8, 8, 8, Sprite.TRANS_NONE, x % columns * 8,
        y % bufferRows * 8, anchor );
    shown[ slot( x, y ) ] = x + y * widthInTiles;
  }
}
