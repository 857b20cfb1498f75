/**
 * The cells of a stage: the type each cell was loaded with, and the type it has now.
 */
public final class Level
{
  public int cols;
  public int rows;
  public int cellCount;
  /** The current type of each cell. */
  public int[] cells;
  private int[] loaded;

  public Level( int[] cellTypes )
  {
    loaded = cellTypes;
    cellCount = cellTypes.length;
    cells = new int[ cellCount ];
    System.arraycopy( cellTypes, 0, cells, 0, cellCount );
  }

  public final int getCellType( int c )
  {
    return cells[ c ];
  }

  /** The type the cell was loaded with. */
  public final int getTileType( int c )
  {
    return loaded[ c ];
  }

  /** Sets a cell's type; a cell off the board (an eaten bonus cell is -1) is left alone. */
  public final void setCell( int c, int type )
  {
    if( c >= 0 && c < cellCount )
      cells[ c ] = type;
  }

  public final void resetCell( int c )
  {
    cells[ c ] = loaded[ c ];
  }

  /**
   * A wall (types 9 to 12) blocks everyone; for an enemy a cell another enemy is entering (18)
   * blocks too. Cells off the board block nothing.
   */
  public final boolean isBlocked( int c, boolean enemy )
  {
    if( c < 0 || c >= cellCount )
      return false;
    int type = cells[ c ];
    return type >= 9 && type <= 12 || enemy && type == 18;
  }
}
