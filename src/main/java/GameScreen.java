/*
 * Runs one maze stage of a grid game: 15 columns by 20 rows of 64-pixel cells laid over a 960 by
 * 1280 world, drawn from a wrapping tile buffer that scrolls with the player. update() is the
 * per-tick driver and branches on state. In play it moves the player and camera, spawns the six
 * letters, rebuilds breadth-first distance maps that the four enemy Player objects steer by, and
 * settles collisions and pickups. It switches to state 10 once the dot cells and pills are gone.
 * setState(2) builds each stage (tile map, Level, player, enemies, pills, letters) and must follow
 * init and loadImages before update or paint run, since both dereference the maps, arrays and
 * objects it creates. paint and paintHud draw those shared fields in camera coordinates, while
 * onAction and canSwitch apply the six item actions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen
{
  /**
   * Returned unchanged by getSlotFlags; its six entries line up with the six slots reported by
   * getSlotCount and with item indices 0 to 5 used by onAction, canSwitch and the item image
   * arrays.
   */
  private static final int[] SLOT_FLAGS =
  { 1, 1, 1, 1, 1, 1 };
  /**
   * Only the length of this array is read: it sizes collected, pendingCells and cellOrder, giving
   * six letter slots, and the letter values in cellOrder index letterImages in the same C, R, E,
   * D, I, T order that loadImages uses.
   */
  private static final char[] LETTERS =
  { 'C', 'R', 'E', 'D', 'I', 'T' };

  private Image tileSheetImage;
  private Image dotImage;
  private Image headImage;
  private Image pillImage;
  private Image doorImage;
  private Image bbImage;
  private Image bb2Image;
  private Image exCenterImage;
  private Image exLeftImage;
  private Image exRightImage;
  private Image exUpImage;
  private Image exDownImage;
  private Image exVertImage;
  private Image exHorizImage;
  /**
   * Indexed by item number 0 to 5 and filled by loadImages part 1; itemBonusImages uses the same
   * indexing and both are handed out through their getters.
   */
  private Image[] itemImages;
  private Image[] itemBonusImages;
  /**
   * Filled by loadImages part 1 and indexed by the letter values stored in cellOrder, not by slot.
   */
  private Image[] letterImages;
  /**
   * Indexed by an enemy's facing value in paint; loadImages part 4 fills it with the same four
   * image objects held in the vf fields.
   */
  private Image[] arrowImages;
  private Image vfImage;
  private Image vfbImage;
  private Image vflImage;
  private Image vfrImage;
  /**
   * Set by init to 20 rows of 15 columns; a cell index is row * cols + col everywhere in this
   * class.
   */
  private int rows;
  private int cols;
  /**
   * Pixel size of one cell: 1280 / 20 = 64 and 960 / 15 = 64 after init; cellX and cellY multiply
   * by these.
   */
  private int cellHeight;
  private int cellWidth;
  private int viewWidth;
  private int viewHeight;
  /**
   * Mode read by update and paint: 0 is play, 2 the stage intro fade, 10 the stage-clear bounce
   * and 11 the halfway camera slide; 7 and 8 are entered from here but update does nothing in
   * them.
   */
  private int state;
  private int stage;
  private int score;
  private int lives;
  /**
   * viewY is the vertical offset of the play area: world y of a cell is cellY plus viewY, which is
   * why drawing and collision code keeps adding it.
   */
  private int viewX;
  private int viewY;
  /**
   * Kept equal to tileMap.scrollX and scrollY after each scroll and pushed to the player and
   * enemies with setCamera; sprite code subtracts it to reach screen coordinates.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Bomb countdown: 15 ticks with the target marker shown, then 15 more while the blast is live,
   * whose reach in cells is 5 - blinkTimer / 3, growing from 0 at 15 to 5 at 0.
   */
  private int blinkTimer;
  private boolean showTarget;
  private boolean inTargeting;
  private int targetCell;
  /**
   * elapsedTicks counts completed spawnCountdown periods and totalTicks is set to cols, so the
   * many elapsedTicks > totalTicks >> 1 tests turn true after 8 periods; from then on enemies
   * move, the door opens and items 2 and 3 are allowed.
   */
  private int elapsedTicks;
  private int totalTicks;
  /**
   * Ticks per elapsedTicks step, chosen per stage in setState from 140 down to a floor of 20;
   * spawnCountdown counts it down.
   */
  private int spawnInterval;
  private int spawnCountdown;
  /**
   * Copied from powerActive once past halfway and handed to each active enemy as its scared flag,
   * which mode 3 steering checks.
   */
  private boolean enemiesScared;
  /**
   * Raised on each live play tick and lowered while scatter maps or a return map are in use; if
   * still set after the collision pass, distances is rebuilt from the player's cell and shared
   * with the enemies.
   */
  private boolean refreshDistances;
  /**
   * allCovered means no pill is left and allOpened that no dot cell is left; together they end the
   * stage.
   */
  private boolean allCovered;
  private boolean allOpened;
  /**
   * Indexed by letter value, not by slot; a letter scores once per shuffle round.
   */
  private boolean[] collected;
  /**
   * Breadth-first map from the player's cell, reused across ticks: 1 at the start, larger further
   * out, 0 on open cells the fill cannot reach and -1 on walls and type 3 cells.
   */
  private int[] distances = null;
  /**
   * One buffer shared by all four enemies for their scatter-corner maps; it is overwritten for
   * each enemy in turn within the same tick.
   */
  private int[] scatterMap = null;
  /**
   * Static and copied once from a Player's neighborOffsets in setState, so a cell index plus an
   * entry gives a neighbour; the blast drawing treats directions 0 and 1 as horizontal and 2 and 3
   * as vertical. Being static, it is cleared by any new GameScreen's constructor.
   */
  private static int[] neighborOffsets;
  /**
   * One entry per cell: 0 while the cell still holds an uneaten dot, 1 once visited or when it
   * never held one (walls, type 3 and 16 cells, the start cell, letter and pill cells).
   */
  private int[] seenCells;
  private Player player;
  private Player[] enemies;
  private TileMap tileMap;
  private int spawnTimer;
  /**
   * pendingCells holds each letter slot's cell or -1 when empty or collected; cellOrder maps a
   * slot to its letter value; spawnedCount is how many slots have been placed this round.
   */
  private int[] pendingCells;
  private int[] cellOrder;
  private int spawnedCount;
  /**
   * Ten pill cells placed by setState; an entry becomes -1 when eaten or when a letter is spawned
   * on it.
   */
  private int[] extraCells;
  /**
   * The enemies' start cell, read from enemies[0]; eaten enemies return here and letters, door and
   * alarm are placed relative to it.
   */
  private int homeCell;
  /**
   * A 10-tick camera slide: each tick scrolls target / 10 and the last tick adds the remainder, so
   * a target of 95 moves 9 pixels for nine ticks and 14 on the tenth.
   */
  private int scrollTargetX;
  private int scrollTargetY;
  private int scrollTicks;
  /**
   * Set while an enemy waits at home to be released and cleared once that enemy leaves homeCell;
   * paint shows the blinking alarm eyes above the door while it is set.
   */
  private int chaseEnemy;
  private boolean chaseActive;
  /**
   * Countdown of 34 ticks between enemy releases in updateEnemies.
   */
  private int releaseTimer;
  /**
   * Last cell of type 4 in index order, found in setState; it becomes each enemy's first nextCell.
   */
  private int exitCell;
  /**
   * frameTicks counts 30-tick units of unpowered play past halfway, with idleTicks as the
   * sub-counter; the scatter and chase phase switches compare against it.
   */
  private int idleTicks;
  private long frameTicks;
  /**
   * phaseActive is true during a chase phase; alarmCount counts chase phases begun, and
   * alarmThreshold is the frameTicks needed to begin the next one, 9 and from the second chase on
   * 7.
   */
  private boolean phaseActive;
  private int alarmCount;
  private int alarmThreshold;
  /**
   * Per enemy, the cell of type 5, 6, 7 or 8 that it heads for in scatter mode.
   */
  private int[] scatterCorners;
  /**
   * Four fixed power cells; with 15 columns, 46, 58, 226 and 238 are rows 3 and 15 at columns 1
   * and 13. A taken one becomes -1.
   */
  private int[] bonusCells;
  /**
   * Set by a power cell for 400 ticks; while on, contact eats enemies instead of killing the
   * player.
   */
  private boolean powerActive;
  private int powerTicks;
  /**
   * Score popup: the points, a 20-tick lifetime and the screen position of the player when the
   * points were scored.
   */
  private int popupValue;
  private int popupTicks;
  private int popupX;
  private int popupY;
  /**
   * State 11 slide: slideDone marks the first leg finished and slideStartX and slideStartY hold
   * the offsets for the return leg.
   */
  private boolean slideDone;
  private int slideStartX;
  private int slideStartY;
  /**
   * Incremented on each update call and reset by setState; blink checks mask its low bits.
   */
  private int tick;
  /**
   * Four times an enemy's pixel width, set in setState; paintEnemyArrows shows pointers only for
   * enemies no further than this beyond the screen edge.
   */
  private int arrowRange;
  /**
   * Blink counter shared by the in-game alarm eyes and the help icon; each of them decrements it
   * when painted.
   */
  private int warnTicks;
  /**
   * comboTimeout counts up to 180 ticks after an enemy is eaten and then resets comboMultiplier,
   * which scales each eaten enemy's 200 points.
   */
  private int comboTimeout;
  private int comboMultiplier;
  /**
   * Player pixel position at the end of the previous tick; the camera follow delta is taken from
   * it.
   */
  private int lastPlayerX;
  private int lastPlayerY;
  /**
   * Set per stage so the release sound plays; cleared once the last-index enemy is released.
   */
  private boolean warned;
  /**
   * True once the halfway event has been handled, either directly through game flag 26 or after
   * the state 11 slide; it also hides the HUD countdown.
   */
  private boolean endingShown;
  private boolean gameOver;
  /**
   * Per-enemy arrow timers, decremented on each play tick; enemyArrowShown records that an
   * off-screen pointer has started for that enemy.
   */
  private int[] sideArrowTimers;
  private int[] verticalArrowTimers;
  private boolean[] enemyArrowShown;
  private boolean spareFlag;
  /**
   * Left and right door-half positions and their shared y; doorDrawX moves one door width left
   * once past halfway.
   */
  private int doorDrawX;
  private int doorDrawX2;
  private int doorDrawY;
  private int alarmX;
  private int alarmY;
  /**
   * Intro fade: fadingIn raises introTicks to 10, fadingOut lowers it until it drops below 0.
   */
  private boolean fadingOut;
  private boolean fadingIn;
  private int introTicks;
  /**
   * playerDead holds the death sequence; cycleDone marks that enemies have settled and the camera
   * slide to the respawn end has started.
   */
  private boolean playerDead;
  private boolean cycleDone;
  /**
   * flashPending is raised by items 2 and 3 and by the bomb; update turns it into flashing, which
   * paint shows as a full-screen fill.
   */
  private boolean flashPending;
  private boolean flashing;
  private int flashTicks;
  /**
   * slideActive pauses enemy steering during the state 11 slide; enemyMoves counts active-enemy
   * updates since that slide began.
   */
  private boolean slideActive;
  private int enemyMoves;
  /**
   * Stage-clear bounce: pulseLift is the pixel lift passed to player.paint and pulseCount the
   * finished bounces.
   */
  private int pulseLift;
  private boolean pulseRising;
  private int pulseCount;
  /**
   * Cells changed by a rampage effect, each entry {cell, new type} or {-1, -1} when unused;
   * animCount is how many are in use.
   */
  private int[][] animCells;
  private int animCount;
  /**
   * Copy of the stage's untouched tiles taken in setState and read through getOriginalTile to undo
   * blast edits.
   */
  private short[] tileData;
  private int tileMapWidth;
  /**
   * Four Effect objects created by item 5, one per direction; null until that item is first used.
   */
  private Effect[] effects;
  private Level level;
  private int cellCount;
  /**
   * slideTarget is the camera y for the end of the world the player starts at; slideBaseX centres
   * the camera horizontally and slideBaseY is the bottom scroll limit, both computed in init.
   */
  private int slideTarget;
  private int slideBaseX;
  private int slideBaseY;
  private int worldWidth;
  private int worldHeight;
  private int enemyCount;
  private int screenHeight;
  private int screenWidth;
  private int barHeight;
  private int tileSize;

  /**
   * Leaves every array and object reference null; init, loadImages and setState(2) build them.
   * Because neighborOffsets is static, constructing a screen also clears the value any other
   * instance was using.
   */
  public GameScreen( GameCore game )
  {
    super( game );
    neighborOffsets = null;
    collected = null;
    extraCells = null;
    cellOrder = null;
    pendingCells = null;
    seenCells = null;
    bonusCells = null;
    scatterCorners = null;
    animCells = null;
    tileData = null;
    seenCells = null;
    player = null;
    enemies = null;
    itemImages = null;
    letterImages = null;
    sideArrowTimers = null;
    verticalArrowTimers = null;
    enemyArrowShown = null;
    arrowImages = null;
    effects = null;
    itemBonusImages = null;
    level           = null;
  }

  /**
   * Drops all images, maps and objects; the player and each of the first enemyCount enemies
   * release their own resources first. Afterwards update and paint cannot run until init,
   * loadImages and setState(2) have run again.
   */
  public final void release()
  {
    tileSheetImage        = null;
    dotImage         = null;
    headImage         = null;
    bbImage     = null;
    bb2Image    = null;
    seenCells            = null;
    pillImage   = null;
    doorImage = null;
    exCenterImage = null;
    exVertImage = null;
    exHorizImage = null;
    exUpImage = null;
    exDownImage = null;
    exLeftImage = null;
    exRightImage = null;
    // Letter, item, bonus and arrow arrays are emptied slot by slot before the array reference
    // itself is dropped.
    if( letterImages != null )
    {
      for( int z = 0; z < letterImages.length; z++ )
        letterImages[ z ] = null;

      letterImages = null;
    }
    if( itemImages != null )
    {
      for( int z = 0; z < itemImages.length; z++ )
        itemImages[ z ] = null;

      itemImages = null;
    }
    if( itemBonusImages != null )
    {
      for( int z = 0; z < itemBonusImages.length; z++ )
        itemBonusImages[ z ] = null;

      itemBonusImages = null;
    }
    if( arrowImages != null )
    {
      for( int z = 0; z < arrowImages.length; z++ )
        arrowImages[ z ] = null;

      arrowImages = null;
    }
    vfImage = null;
    vfbImage = null;
    vflImage = null;
    vfrImage = null;
    scatterMap = null;
    distances = null;
    neighborOffsets = null;
    collected = null;
    extraCells = null;
    cellOrder = null;
    pendingCells = null;
    seenCells = null;
    bonusCells = null;
    scatterCorners = null;
    animCells = null;
    tileData  = null;

    if( player != null )
    {
      player.release();
      player = null;
    }

    if( enemies != null )
    {
      for( int z = 0; z < enemyCount; z++ )
      {
        if( enemies[ z ] != null )
          enemies[ z ].release();
        enemies[ z ] = null;
      }

      enemies = null;
    }
    if( tileMap != null )
      tileMap = null;
    if( effects != null )
    {
      for( int e = 0; e < 4; e++ )
        effects[ e ] = null;
      effects = null;
    }
  }

  /**
   * Starts a new game: three lives, score 0, stage 0 and all per-stage counters cleared. It
   * allocates the letter arrays, per-enemy arrow timers and animCells but builds no level, which
   * setState(2) does; the given view rectangle becomes the clip used by paint.
   */
  public final void init( int xView, int yView, int viewW, int viewH )
  {
    enemyCount = 4;
    viewWidth = viewW;
    viewHeight = viewH;
    viewX = xView;
    viewY = yView;

    screenHeight = game.screenHeight;
    screenWidth = game.screenWidth;
    barHeight = game.softkeyHeight;
    state = 0;
    stage = 0;
    lives = 3;
    score = 0;
    cols = 15;
    rows = 20;
    alarmThreshold = 9;
    tileSize = 8;
    // Precedence makes this (960 - screenWidth) >> 1; with a 240-pixel screen the camera starts at
    // x 360, centring the world horizontally.
    slideBaseX = 960 - screenWidth >> 1;
    // Bottom-most camera y; a stage starts scrolled to this plus viewY.
    slideBaseY = 1280 - screenHeight;
    worldWidth = 960;
    worldHeight = 1280;
    cellHeight = 1280 / rows;
    cellWidth = 960 / cols;
    blinkTimer = 0;
    showTarget = false;
    inTargeting = false;
    targetCell = 0;
    spawnedCount = 0;
    collected = new boolean[ LETTERS.length ];
    pendingCells = new int[ LETTERS.length ];
    cellOrder = new int[ LETTERS.length ];
    // Delay before the first letter appears; each later spawn reloads it the same way.
    spawnTimer = 150 + game.random( 150 );
    // Needs pendingCells, cellOrder and collected allocated just above; it also resets
    // spawnedCount and spawnTimer.
    shuffleLetters();
    elapsedTicks = 0;
    // With 15 columns the halfway mark totalTicks >> 1 is 7, so the halfway tests pass at
    // elapsedTicks 8.
    totalTicks = cols;
    spawnInterval = 140;
    spawnCountdown = 140;
    enemiesScared = true;
    refreshDistances = false;
    allCovered = false;
    allOpened = false;
    homeCell = 0;
    cameraX = 0;
    cameraY = 0;
    scrollTargetY = 0;
    scrollTargetX = 0;
    scrollTicks = 0;
    alarmCount = 0;
    chaseEnemy = 0;
    chaseActive = false;
    phaseActive = false;
    powerActive = false;
    powerTicks = 0;
    releaseTimer = 0;
    exitCell = 0;
    popupValue = 0;
    popupTicks = 0;
    popupX = 0;
    popupY = 0;
    slideDone = false;
    slideStartX = 0;
    slideStartY = 0;
    tick = 0;
    arrowRange = 0;
    warnTicks = 0;
    comboMultiplier = 1;
    comboTimeout = 0;
    lastPlayerX = 0;
    lastPlayerY = 0;
    warned = false;
    endingShown = false;
    gameOver = false;
    sideArrowTimers = new int[ enemyCount ];
    verticalArrowTimers = new int[ enemyCount ];
    enemyArrowShown = new boolean[ enemyCount ];
    spareFlag = false;
    doorDrawX = 0;
    doorDrawX2 = 0;
    doorDrawY = 0;
    alarmX = 0;
    alarmY = 0;
    fadingOut = false;
    fadingIn = false;
    introTicks = 0;
    playerDead = false;
    cycleDone = false;
    flashing = false;
    flashTicks = 0;
    flashPending = false;
    pulseLift = 0;
    pulseRising = false;
    pulseCount = 0;
    enemyMoves = 0;
    slideActive = false;
    // One slot per cell, so even recording every cell of the grid fits; -1 marks an unused slot.
    animCells = new int[ cols * rows ][ 2 ];

    for( int i = 0; i < cols * rows; i++ )
    {
      animCells[ i ][ 0 ] = -1;
      animCells[ i ][ 1 ] = -1;
    }
    animCount = 0;
    cellCount = 0;
    idleTicks = 0;
    slideTarget = 0;
  }

  /**
   * Loads images in numbered parts so the caller can spread the work over several calls; parts 2
   * and 3 load nothing, while parts 0, 1, 4 and 5 must all have run before setState(2) and paint,
   * which use the tile sheet, door, dot, pill, letter, blast and arrow images.
   */
  public final void loadImages( int part )
  {
    switch( part )
    {
    case 0:
      tileSheetImage        = game.loadImage( "LTP1" );
      dotImage       = game.loadImage( "DOT" );
      headImage      = game.loadImage( "HEAD" );
      bbImage   = game.loadImage( "BB" );
      bb2Image  = game.loadImage( "BB2" );
      exCenterImage = game.loadImage( "EX_C" );
      exVertImage = game.loadImage( "EX_V" );
      exHorizImage = game.loadImage( "EX_H" );
      exUpImage = game.loadImage( "EX_U" );
      exDownImage = game.loadImage( "EX_D" );
      exLeftImage = game.loadImage( "EX_L" );
      exRightImage = game.loadImage( "EX_R" );
      break;
    case 1:
      letterImages = null;
      letterImages = new Image[ 6 ];
      letterImages[ 0 ] = game.loadImage( "C" );
      letterImages[ 1 ] = game.loadImage( "R" );
      letterImages[ 2 ] = game.loadImage( "E" );
      letterImages[ 3 ] = game.loadImage( "D" );
      letterImages[ 4 ] = game.loadImage( "I" );
      letterImages[ 5 ] = game.loadImage( "T" );

      itemImages = new Image[ 6 ];
      itemImages[ 0 ] = game.loadImage( "BB" );
      itemImages[ 1 ] = game.loadImage( "ICO_S" );
      itemImages[ 2 ] = game.loadImage( "SN2" );
      itemImages[ 3 ] = game.loadImage( "ICO_B" );
      itemImages[ 4 ] = game.loadImage( "ICO_G" );
      itemImages[ 5 ] = game.loadImage( "ICO_BR" );

      itemBonusImages = new Image[ 6 ];
      itemBonusImages[ 0 ] = game.loadImage( "ICO_BMB" );
      itemBonusImages[ 1 ] = game.loadImage( "ICO_SB" );
      itemBonusImages[ 2 ] = game.loadImage( "SN2" );
      itemBonusImages[ 3 ] = game.loadImage( "ICO_BB" );
      itemBonusImages[ 4 ] = game.loadImage( "HGF" );
      itemBonusImages[ 5 ] = game.loadImage( "ICO_BRB" );
      break;
    case 2:
      break;
    case 3:
      break;
    case 4:

      vfImage = game.loadImage( "VF" );
      vfbImage = game.loadImage( "VFB" );
      vflImage = game.loadImage( "VFL" );
      vfrImage = game.loadImage( "VFR" );

      arrowImages = null;
      // The array holds the same four image objects as the vf fields, so either reference reaches
      // them.
      arrowImages = new Image[ 4 ];
      arrowImages[ 0 ] = vfImage;
      arrowImages[ 1 ] = vfbImage;
      arrowImages[ 2 ] = vflImage;
      arrowImages[ 3 ] = vfrImage;

      break;
    case 5:
      pillImage   = game.loadImage( "PILL" );
      doorImage = game.loadImage( "DOOR" );
      break;
    default:
      break;
    }
  }

  /**
   * Advances the screen by one tick. A held pointer is first turned into a direction key, then the
   * state selects the work: play, intro fade, stage-clear bounce or halfway slide. At the end a
   * released pointer clears all four direction keys.
   */
  public final void update()
  {
    // turn a held pointer into a direction key relative to the player
    if( game.pointerDown && !game.pointerReleased )
    {
      // Player centre in screen pixels: positions and sizes are stored shifted left 8 bits, so >>
      // 8 yields pixels and the further >> 1 halves the size.
      int px = ( player.x >> 8 ) + ( player.width >> 8 >> 1 ) - cameraX;
      int py = ( player.y >> 8 ) + ( player.height >> 8 >> 1 ) - cameraY;
      int dy = game.pointerY - py;
      int dx = game.pointerX - px;
      // The longer axis wins and vertical wins ties: a pointer 10 pixels right of and 10 above the
      // centre presses up.
      if( dy * dy >= dx * dx )
      {
        if( game.pointerY > py )
        {
          game.downPressed = true;
          game.downHeld = true;
        } else
        {
          game.upPressed = true;
          game.upHeld = true;
        }
      } else
      if( game.pointerX > px )
      {
        game.rightPressed = true;
        game.rightHeld = true;
      } else
      {
        game.leftPressed = true;
        game.leftHeld = true;
      }
    }
    tick++;
    switch( state )
    {
    case 0:
    {
      // Once the game is over play does nothing, and the method returns before the key clearing at
      // its end.
      if( gameOver )
        return;
      // Runs a pending camera slide started by death or tunnelling; the player's camera is
      // refreshed each step so its screen position follows.
      if( scrollTicks > 0 )
      {
        scrollTicks--;
        int stepX = scrollTargetX / 10;
        if( scrollTicks <= 0 )
          stepX += scrollTargetX % 10;
        int stepY = scrollTargetY / 10;
        if( scrollTicks <= 0 )
          stepY += scrollTargetY % 10;
        if( stepX != 0 )
          tileMap.scrollByX( stepX );
        if( stepY != 0 )
          tileMap.scrollByY( stepY );
        cameraX = tileMap.scrollX;
        cameraY = tileMap.scrollY;
        player.setCamera( cameraX, cameraY );
      }
      if( playerDead )
      {
        // Waits until the player's death animation and any slide are over. An active enemy that is
        // neither dying, parked nor home is killed and holds the loop back; inactive, home and
        // parked enemies pass, dying ones hold it back, so allHome is set only when all four have
        // settled.
        if( !player.isDying() && scrollTicks <= 0 && !cycleDone )
        {
          boolean allHome = true;
          for( int i = 0; i < enemyCount; i++ )
          {
            if( !enemies[ i ].isDying() && !enemies[ i ].parked )
            {
              if( !enemies[ i ].active || enemies[ i ].cell == homeCell )
                continue;
              enemies[ i ].die();
            } else
            if( !enemies[ i ].isDying() && enemies[ i ].parked )
            {
              continue;
            }
            allHome = false;
          }

          if( allHome )
          {
            cycleDone = true;
            // With no lives left the game ends in state 8 instead of sliding.
            if( lives == 0 )
            {
              gameOver = true;
              changeState( 8 );
              return;
            }
            // Respawn alternates ends: the camera slides back to centre x and to the top or bottom
            // of the world depending on startOnTop, which is flipped here for the next death.
            scrollTargetX = slideBaseX - cameraX;
            if( player.startOnTop )
            {
              player.startOnTop = false;
              slideTarget = 0;
            } else
            {
              player.startOnTop = true;
              slideTarget = slideBaseY + viewY;
            }
            scrollTargetY = slideTarget - cameraY;
            scrollTicks = 10;
          }
        } else
        if( cycleDone && scrollTicks <= 0 )
        {
          // After the slide finishes the board is reset and the player respawned; resetPlayer
          // clears playerDead, which ends this branch.
          resetPlayer();
          player.respawn();
        }
      }
      if( !playerDead )
      {
        // Past halfway and without power, every 30 ticks add one to frameTicks, the clock for the
        // scatter and chase phases.
        if( elapsedTicks > totalTicks >> 1 && !powerActive )
        {
          idleTicks++;
          if( idleTicks >= 30 )
          {
            idleTicks = 0;
            frameTicks += 1L;
          }
        }
        // Once 180 ticks pass after the last enemy was eaten, the multiplier drops back to 1.
        if( comboTimeout < 180 )
        {
          comboTimeout++;
          if( comboTimeout >= 180 )
          {
            comboMultiplier = 1;
            resetCombo();
          }
        }
        if( !endingShown )
        {
          // spawnCountdown runs from spawnInterval down to -1 before reloading, so one
          // elapsedTicks step takes spawnInterval + 2 ticks: 142 ticks at the first stage's 140.
          if( spawnCountdown >= 0 )
          {
            spawnCountdown--;
          } else
          {
            spawnCountdown = spawnInterval;
            elapsedTicks++;
            // From the third step on, hint 20 is requested again on each step.
            if( elapsedTicks >= totalTicks >> 2 )
              showHint( 20 );
            if( elapsedTicks > totalTicks >> 1 )
            {
              // Past halfway the left door half is placed one door width further left than in
              // setState while doorDrawX2 stays put, so paint shows the door split open.
              doorDrawX = homeCell % cols * cellWidth + ( cellWidth - doorImage.getWidth() >> 1 ) - doorImage.getWidth();
              doorDrawY = ( homeCell / cols + 1 ) * cellHeight - ( cellHeight - doorImage.getHeight() >> 1 ) + viewY;
            }
          }
        }
        if( spawnedCount < pendingCells.length )
        {
          // Between spawns spawnTimer counts down; at zero one letter slot is filled and the timer
          // reloaded.
          if( spawnTimer > 0 )
          {
            spawnTimer--;
          } else
          {
            spawnTimer = 150 + game.random( 150 );
            boolean placed = false;
            // Draws random cells until one passes every test; a cell is refused if it is blocked,
            // blasted open, of type 3, 4 or 16, a power cell, the enemy home, or within 3 rows and
            // 3 columns of a letter already placed this round.
            while( !placed )
            {
              int cell = game.random( cols * rows );
              int type = level.getCellType( cell );
              boolean isBonus = false;
              for( int k = 0; k < bonusCells.length; k++ )
                if( bonusCells[ k ] == cell )
                {
                  isBonus = true;
                  break;
                }

              if( !isBlocked( cell, false ) )
              {
                // cells currently blown open by an effect
                boolean exploded = cell >= 0 && cell < level.cells.length && ( level.cells[ cell ] == 17 || level.cells[ cell ] == 19
                    || level.cells[ cell ] == 20 || level.cells[ cell ] == 21 || level.cells[ cell ] == 22 );
                if( !exploded && type != 3 && type != 4 && type != 16 && !isBonus && ( enemies == null || cell != homeCell ) )
                {
                  placed = true;
                  for( int k = 0; k < spawnedCount; k++ )
                  {
                    if( pendingCells[ k ] != -1 )
                    {
                      int otherCol = pendingCells[ k ] % cols;
                      int otherRow = pendingCells[ k ] / cols;
                      int col = cell % cols;
                      int row = cell / cols;
                      // Spacing test: a letter at column 2, row 5 refuses a candidate at column 5,
                      // row 8, since both differences are 3, but accepts column 6, row 8.
                      if( GameCore.abs( otherCol - col ) < 4 && GameCore.abs( otherRow - row ) < 4 )
                      {
                        placed = false;
                        break;
                      }
                    }
                  }
                  if( placed )
                  {
                    pendingCells[ spawnedCount ] = cell;
                    // The letter cell stops counting as a dot, and unless its tile type is 4 or 14
                    // the six lower tile rows of its 8 by 8 block are overwritten with the same
                    // tile value used when the player visits a cell.
                    seenCells[ cell ] = 1;
                    if( level.getTileType( cell ) != 4 && level.getTileType( cell ) != 14 )
                    {
                      int tileX = cell % cols * tileSize;
                      int tileY = cell / cols * tileSize + 2;
                      for( int ty = 0; ty < tileSize - 2; ty++ )
                      {
                        for( int tx = 0; tx < tileSize; tx++ )
                          tileMap.setTile( tileX + tx, tileY + ty, 12032 );
                      }
                    }
                    // A pill already on that cell is removed so the letter takes its place.
                    for( int k = 0; k < extraCells.length; k++ )
                    {
                      if( cell == extraCells[ k ] )
                      {
                        extraCells[ k ] = -1;
                        break;
                      }
                    }
                  }
                }
              }
            }
            // The slot count rises only after a cell is found; paint draws only slots below
            // spawnedCount.
            spawnedCount++;
          }
        }
        // After moving, standing on a blocked cell kills the player unless invulnerable, and the
        // rest of the tick is skipped by the return.
        player.move();
        if( isBlocked( player.cell, false ) && !player.invulnerable )
        {
          lives--;
          countLostLife();
          game.playSound( 12 );
          player.die();
          playerDead = true;
          cycleDone = false;
          game.resetKeys();
          return;
        }
      }
      player.animate();
      if( !playerDead )
      {
        // While tunnelling, the camera slides over 10 ticks toward the side the player comes out
        // on: to the world's right edge when the exit column is past 0, to its left edge otherwise.
        int warpCell = player.tunneling ? player.nextCell : -1;
        if( warpCell != -1 )
        {
          if( warpCell % cols * cellWidth > 0 )
            scrollTargetX = worldWidth - screenWidth - cameraX;
          else
            scrollTargetX = -cameraX;
          scrollTicks = 10;
          scrollTargetY = 0;
        }
        // Camera follow: the map scrolls by the player's x movement only while the previous x lies
        // inside a band away from the world edges; with a 240-pixel screen and 64-pixel cells that
        // band is 56 to 872.
        int dx = ( player.x >> 8 ) - lastPlayerX;
        if( ( player.x >> 8 ) - dx > ( screenWidth >> 1 ) - cellWidth
            && ( player.x >> 8 ) - dx < worldWidth - ( screenWidth >> 1 ) + ( cellWidth >> 1 ) )
        {
          tileMap.scrollByX( dx );
          cameraX = tileMap.scrollX;
          player.setCamera( cameraX, cameraY );
          lastPlayerX = player.x >> 8;
        }
        int dy = ( player.y >> 8 ) - lastPlayerY;
        // Same for y, with the band inset by a quarter of the screen height plus viewY at both
        // ends.
        if( ( player.y >> 8 ) - dy > viewY + ( screenHeight >> 2 )
            && ( player.y >> 8 ) - dy < worldHeight - ( screenHeight >> 2 ) - viewY )
        {
          tileMap.scrollByY( dy );
          cameraY = tileMap.scrollY;
          player.setCamera( cameraX, cameraY );
        }
        // Both last positions are updated whether or not the camera moved, so movement outside the
        // band is not replayed once the player re-enters it.
        lastPlayerX = player.x >> 8;
        lastPlayerY = player.y >> 8;
        refreshDistances = true;
        if( elapsedTicks > totalTicks >> 1 )
        {
          if( !endingShown )
          {
            // On the first pass after halfway, game flag 26 skips the door slide; otherwise state
            // 11 shows it once.
            if( game.flags[ 26 ] == 1 )
              endingShown = true;
            else
              setState( 11 );
          }
          if( powerActive )
            enemiesScared = true;
          else
            enemiesScared = false;
          for( int i = 0; i < enemyCount; i++ )
          {
            if( enemies[ i ].active && !enemies[ i ].eaten && !enemies[ i ].returning )
            {
              // With power on, an enemy whose next cell has a player distance below 7 and not -1
              // flees; the others stop fleeing.
              if( distances[ enemies[ i ].nextCell ] < 7 && powerActive && distances[ enemies[ i ].nextCell ] >= 0 )
                enemies[ i ].fleeing = true;
              else
              if( powerActive )
                enemies[ i ].fleeing = false;
              enemies[ i ].scared = enemiesScared;
            }
            // Eaten or returning enemies get a fresh map to the home cell, built as
            // computeDistances builds one but into a new array per enemy so their maps do not
            // overwrite each other.
            if( enemies[ i ].eaten || enemies[ i ].returning )
            {
              // distance map leading back to the home cell
              int[] map = new int[ cellCount ];
              for( int c = 0; c < cellCount; c++ )
              {
                if( !isBlocked( c, false ) && level.getCellType( c ) != 3 )
                  map[ c ] = 0;
                else
                  map[ c ] = -1;
              }
              int head = 0;
              int tail = 0;
              int[] queue = new int[ cellCount ];
              map[ homeCell ] = 1;
              tail++;
              queue[ 0 ] = homeCell;
              while( head != tail )
              {
                int current = queue[ head++ ];
                int depth = map[ current ];
                for( int k = 0; k < neighborOffsets.length; k++ )
                {
                  int next = current + neighborOffsets[ k ];
                  if( canStep( current, next, map ) && map[ next ] == 0 )
                  {
                    queue[ tail++ ] = next;
                    map[ next ] = depth + 1;
                  }
                }
              }
              enemies[ i ].setDistanceMap( map );
              // An eaten enemy's map keeps refreshDistances down, so the shared player map is not
              // rebuilt this tick.
              if( enemies[ i ].eaten )
                refreshDistances = false;
            }
            if( enemies[ i ].active && !enemies[ i ].returning && powerActive )
              enemies[ i ].setPowered( true );
          }

          // Scatter maps are rebuilt every tick toward each enemy's own corner, using the
          // scatterMap array shared by all four enemies.
          if( !phaseActive && !powerActive )
          {
            for( int i = 0; i < enemyCount; i++ )
            {
              if( !enemies[ i ].returning && !enemies[ i ].eaten )
              {
                computeDistances( scatterCorners[ i ], scatterMap );
                enemies[ i ].setTargetMap( scatterMap );
                if( !powerActive )
                  refreshDistances = false;
              }
            }

            // After alarmThreshold units of frameTicks in scatter, 270 ticks at first, all enemies
            // switch to chase and the counter restarts; from the second chase on the threshold is
            // 7 units.
            if( alarmCount < 4 && frameTicks >= alarmThreshold )
            {
              for( int i = 0; i < enemyCount; i++ )
              {
                enemies[ i ].scatterMode = false;
                enemies[ i ].scatterDone = false;
              }

              refreshDistances = true;
              idleTicks = 0;
              frameTicks = 0L;
              phaseActive = true;
              alarmCount++;
              if( alarmCount >= 2 )
                alarmThreshold = 7;
            }
          } else
          if( phaseActive && frameTicks >= 20L )
          {
            if( alarmCount < 3 )
            {
              for( int i = 0; i < enemyCount; i++ )
              {
                enemies[ i ].scatterMode = true;
                enemies[ i ].scatterDone = false;
              }

              idleTicks = 0;
              frameTicks = 0L;
              phaseActive = false;
            }
            idleTicks = 0;
            frameTicks = 0L;
          }
          // Cleared here on each pass; contact with a frozen enemy below sets it again.
          player.blocked = false;
        }
        collision:
        for( int i = 0; i < enemyCount; i++ )
        {
          if( enemies[ i ].returning )
            continue;
          boolean hit = false;
          // While the blast is live, each enemy away from home is tested against the blast cells
          // in the four directions, stopping at the grid bounds, blocked cells and type 3 cells.
          if( inTargeting && homeCell != enemies[ i ].cell )
          {
            int reach = 5 - blinkTimer / 3;
            for( int dir = 0; dir < neighborOffsets.length; dir++ )
            {
              int cell;
              for( int step = 0; step < reach && ( cell = targetCell + step * neighborOffsets[ dir ] ) >= 0 && cell < cellCount
                  && !isBlocked( cell, false ) && level.getCellType( cell ) != 3; step++ )
              {
                int cx = cellX( cell );
                int cy = cellY( cell ) + viewY;
                // Horizontal overlap must be within the enemy's width less a quarter cell; the
                // vertical bound simplifies to cellHeight.
                if( GameCore.abs( cx - ( enemies[ i ].x >> 8 ) ) < ( enemies[ i ].width >> 8 ) - ( cellWidth >> 2 )
                    && GameCore.abs( cy - ( enemies[ i ].y >> 8 ) ) < ( enemies[ i ].height >> 8 ) - ( ( enemies[ i ].height >> 8 ) - cellHeight ) )
                {
                  // Eating an enemy: the cell types it wrote are undone, it receives effect 11,
                  // and scoring uses the multiplier before it rises, so a run of hits scores 200,
                  // 400, 600 and so on.
                  restoreCell( enemies[ i ].cell );
                  restoreCell( enemies[ i ].nextCell );
                  game.playSound( 19 );
                  enemies[ i ].applyEffect( 11 );
                  int points = comboMultiplier * 200;
                  addScore( points );
                  onComboHit();
                  popupValue = points;
                  popupTicks = 20;
                  popupX = ( player.x >> 8 ) - cameraX;
                  popupY = ( player.y >> 8 ) - cameraY;
                  comboMultiplier++;
                  comboTimeout = 0;
                  hit = true;
                }
              }
              // The first blast hit ends the whole collision pass for this tick.
              if( hit )
                break collision;
            }
          }
          int distX = GameCore.abs( ( player.x >> 8 ) - ( enemies[ i ].x >> 8 ) );
          // Cleared before each enemy is tested; the break below leaves it set once the player
          // dies.
          playerDead = false;
          int marginX = 0;
          // When the player sprite is wider than a cell the allowed gap shrinks: with an 80-pixel
          // player and 64-pixel cells marginX is 80 - 32 - 16 = 32, so a hit needs the x gap below
          // the enemy width minus 32.
          if( cellWidth < player.width >> 8 )
            marginX = ( player.width >> 8 ) - ( cellWidth >> 1 ) - ( cellWidth >> 2 );
          if( distX < ( enemies[ i ].width >> 8 ) - marginX )
          {
            int distY = GameCore.abs( ( player.y >> 8 ) - ( enemies[ i ].y >> 8 ) );
            int marginY = 0;
            // Same rule vertically, but subtracting only half a cell.
            if( cellHeight < player.height >> 8 )
              marginY = ( player.height >> 8 ) - ( cellHeight >> 1 );
            if( distY < ( enemies[ i ].height >> 8 ) - marginY )
            {
              // With rampage or power on, contact eats the enemy and the pass stops at it.
              if( player.rampage || powerActive )
              {
                restoreCell( enemies[ i ].cell );
                restoreCell( enemies[ i ].nextCell );
                game.playSound( 19 );
                enemies[ i ].applyEffect( 11 );
                int points = comboMultiplier * 200;
                addScore( points );
                onComboHit();
                popupValue = points;
                popupTicks = 20;
                popupX = ( player.x >> 8 ) - cameraX;
                popupY = ( player.y >> 8 ) - cameraY;
                comboMultiplier++;
                comboTimeout = 0;
                break;
              }
              if( player.invulnerable )
                break;
              // A frozen enemy only stops the player, through player.blocked.
              if( enemies[ i ].frozen )
              {
                player.blocked = true;
                break;
              }
              // Otherwise the player loses a life, and the death branch above takes over on the
              // following ticks.
              lives--;
              countLostLife();
              game.playSound( 12 );
              player.die();
              playerDead = true;
              cycleDone = false;
              game.resetKeys();
            }
          }
          if( playerDead )
            break;
        }

        // distances is rebuilt from the player's cell, and the one shared array goes to each enemy
        // not heading home.
        if( refreshDistances )
        {
          computeDistances( player.cell, distances );
          for( int i = 0; i < enemyCount; i++ )
            if( !enemies[ i ].returning && !enemies[ i ].eaten )
              enemies[ i ].setDistanceMap( distances );

        }
      }
      // Enemies keep updating past halfway even while the player is dead, so they can be sent home
      // by the death branch.
      if( elapsedTicks > totalTicks >> 1 )
        updateEnemies();
      if( lives <= 0 )
        return;
      // Power lasts 400 ticks; at the end it is turned off on the player and every enemy, and
      // scatterDone is cleared so they head for their corners again.
      if( powerTicks > 0 )
      {
        powerTicks--;
        if( powerTicks <= 0 )
        {
          powerActive = false;
          player.setPowered( false );
          for( int i = 0; i < enemyCount; i++ )
          {
            enemies[ i ].setPowered( false );
            enemies[ i ].scatterDone = false;
          }
        }
      }
      for( int i = 0; i < bonusCells.length; i++ )
      {
        // Taking a power cell resets it in the level, marks its slot -1 so it is neither drawn nor
        // taken again, scores 100 and starts 400 ticks of power.
        if( bonusCells[ i ] == player.cell && bonusCells[ i ] != -1 )
        {
          showHint( 19 );
          level.resetCell( bonusCells[ i ] );
          bonusCells[ i ] = -1;
          powerActive = true;
          powerTicks = 400;
          game.playSound( 17 );
          player.setPowered( true );
          addScore( 100 );
          popupValue = 100;
          popupTicks = 20;
          popupX = ( player.x >> 8 ) - cameraX;
          popupY = ( player.y >> 8 ) - cameraY;
        }
      }

      int playerCell = player.cell;
      // The first visit to a cell eats its dot: 20 points, the tile rows cleared as for letter
      // cells, and allOpened recomputed by scanning for any cell still at 0.
      if( seenCells[ playerCell ] == 0 )
      {
        if( level.getTileType( playerCell ) != 4 && level.getTileType( playerCell ) != 14 )
        {
          int tileX = playerCell % cols * tileSize;
          int tileY = playerCell / cols * tileSize + 2;
          for( int ty = 0; ty < tileSize - 2; ty++ )
          {
            for( int tx = 0; tx < tileSize; tx++ )
              tileMap.setTile( tileX + tx, tileY + ty, 12032 );
          }
        }
        seenCells[ playerCell ] = 1;
        addScore( 20 );
        boolean allSeen = true;
        for( int i = 0; i < seenCells.length; i++ )
        {
          if( seenCells[ i ] == 0 )
          {
            allSeen = false;
            break;
          }
        }
        allOpened = allSeen;
      }
      // allCovered is recomputed here: true only if no pill remains after this tick's pickup.
      allCovered = true;
      for( int i = 0; i < extraCells.length; i++ )
      {
        if( extraCells[ i ] == player.cell && player.cell > 0 )
        {
          extraCells[ i ] = -1;
          game.playSound( 13 );
          addScore( 100 );
          popupValue = 100;
          popupTicks = 20;
          popupX = ( player.x >> 8 ) - cameraX;
          popupY = ( player.y >> 8 ) - cameraY;
        }
        if( extraCells[ i ] != -1 )
          allCovered = false;
      }

      // Only the first slot matching the player's cell is checked, and only an uncollected letter
      // scores 50 and calls onLetterCollected with the popup position.
      for( int i = 0; i < pendingCells.length; i++ )
      {
        if( pendingCells[ i ] != player.cell )
          continue;
        int letter = cellOrder[ i ];
        if( !collected[ letter ] )
        {
          collected[ letter ] = true;
          pendingCells[ i ] = -1;
          game.playSound( 15 );
          addScore( 50 );
          popupValue = 50;
          popupTicks = 20;
          popupX = ( player.x >> 8 ) - cameraX;
          popupY = ( player.y >> 8 ) - cameraY;
          onLetterCollected( letter, popupX, popupY );
        }
        break;
      }
      // Once all six slots are placed and all six letters collected, a new shuffled round starts
      // with no slots placed.
      if( spawnedCount >= collected.length )
      {
        boolean allCollected = true;
        for( int i = 0; i < collected.length; i++ )
        {
          if( !collected[ i ] )
          {
            allCollected = false;
            break;
          }
        }
        if( allCollected )
          shuffleLetters();
      }
      // Bomb timing: after 15 ticks of the target marker the blast begins with a flash and runs 15
      // more ticks, then inTargeting ends and blinkTimer settles at -1.
      if( blinkTimer >= 0 )
      {
        blinkTimer--;
        if( blinkTimer <= 0 && showTarget )
        {
          showTarget = false;
          inTargeting = true;
          flashPending = true;
          flashTicks = 0;
          blinkTimer = 15;
        } else
        if( blinkTimer <= 0 && inTargeting )
          inTargeting = false;
      }
      if( popupValue != 0 && popupTicks > 0 )
      {
        popupTicks--;
        if( popupTicks <= 0 )
          popupValue = 0;
      }
      for( int i = 0; i < enemyCount; i++ )
      {
        if( sideArrowTimers[ i ] > 0 )
          sideArrowTimers[ i ]--;
        if( verticalArrowTimers[ i ] > 0 )
          verticalArrowTimers[ i ]--;
      }

      // The flash is shown on the next two paint calls.
      if( flashPending )
      {
        flashing = true;
        flashTicks = 0;
        flashPending = false;
      }
      if( effects != null )
      {
        for( int i = 0; i < 4; i++ )
        {
          // While rampaging, each effect moves and turns a blocked cell it is on into type 17, or
          // 19 to 22 for tile types 12 to 9; cell and type are recorded and the tile block redrawn
          // with values ty << 8 | tx so the change can be undone.
          if( player.rampage )
          {
            effects[ i ].update();
            int effectCell = effects[ i ].cell;
            if( isBlocked( effectCell, false ) )
            {
              int newType = 17;
              int tileType = level.getTileType( effectCell );
              if( tileType == 12 )
                newType = 19;
              else
              if( tileType == 11 )
                newType = 20;
              else
              if( tileType == 10 )
                newType = 21;
              else
              if( tileType == 9 )
                newType = 22;
              level.setCell( effectCell, newType );
              animCells[ animCount ][ 0 ] = effectCell;
              animCells[ animCount ][ 1 ] = newType;
              int tileX = effectCell % cols * tileSize;
              int tileY = effectCell / cols * tileSize;
              // Except in the last row, a cell's tile block starts two tile rows lower, matching
              // the +2 used for dot tiles.
              if( effectCell / cols < rows - 1 )
                tileY += 2;
              for( int ty = 0; ty < tileSize; ty++ )
              {
                for( int tx = 0; tx < tileSize; tx++ )
                  tileMap.setTile( tileX + tx, tileY + ty, ty << 8 | tx );
              }
              animCount++;
            }
          } else
          if( effects[ i ].active )
            effects[ i ].update();
        }

        // When rampage ends, all four effects are reactivated with timer 0 and each recorded cell
        // is reset in the level and redrawn from the saved tileData.
        if( !player.rampage && animCount > 0 )
        {
          for( int i = 0; i < 4; i++ )
            if( !effects[ i ].active )
            {
              effects[ i ].active = true;
              effects[ i ].timer = 0;
            }

          for( int i = 0; i < animCount; i++ )
          {
            int cell = animCells[ i ][ 0 ];
            if( cell != -1 )
            {
              level.resetCell( cell );
              int tileX = cell % cols * tileSize;
              int tileY = cell / cols * tileSize;
              if( cell / cols < rows - 1 )
                tileY += 2;
              for( int ty = 0; ty < tileSize; ty++ )
              {
                for( int tx = 0; tx < tileSize; tx++ )
                {
                  int x = tileX + tx;
                  int y = tileY + ty;
                  tileMap.setTile( x, y, getOriginalTile( x, y ) );
                }
              }
              animCells[ i ][ 0 ] = -1;
              animCells[ i ][ 1 ] = -1;
            }
          }

          animCount = 0;
        }
      }
      // A second end test: no dot cell and no pill left.
      boolean cleared = true;
      for( int i = 0; i < seenCells.length; i++ )
      {
        if( seenCells[ i ] != 1 )
        {
          cleared = false;
          break;
        }
      }

      if( cleared )
      {
        for( int i = 0; i < extraCells.length; i++ )
        {
          if( extraCells[ i ] != -1 )
          {
            cleared = false;
            break;
          }
        }
      }
      // Parsed as (allOpened && allCovered) || cleared.
      if( allOpened && allCovered || cleared )
        changeState( 10 );
      break;
    }

    // Stage intro, skipped entirely once game flag 25 is set. A pointer release acts as fire; fire
    // during neither fade starts the fade out, whose end sets flag 25, saves the flags and enters
    // play, so after one dismissal later stages skip the intro.
    case 2:
      if( game.flags[ 25 ] == 1 )
      {
        changeState( 0 );
        return;
      }
      if( !game.pointerDown && game.pointerReleased )
      {
        game.pointerReleased = false;
        game.pointerDown = false;
        game.firePressed = true;
        game.fireHeld = true;
      }
      if( fadingIn )
      {
        introTicks++;
        if( introTicks > 10 )
        {
          introTicks = 10;
          fadingIn = false;
        }
      }
      if( fadingOut )
      {
        introTicks--;
        if( introTicks < 0 )
        {
          fadingOut = false;
          game.flags[ 25 ] = 1;
          game.saveFlags();
          changeState( 0 );
        }
      }
      // introTicks, between 0 and 10, is passed to setFade on each intro tick.
      setFade( introTicks );
      if( !game.fireHeld && !game.firePressed )
        break;
      if( !fadingIn && !fadingOut )
        fadingOut = true;
      game.resetKeys();
      break;

    case 10:
      // (tick & 5) == 5 holds when tick mod 8 is 5 or 7, so the player turns twice per 8 ticks
      // through facings 0, 3, 1, 2; i + 1 & 3 parses as (i + 1) & 3 and wraps from the last entry
      // to the first.
      if( ( tick & 5 ) == 5 )
      {
        int[] order = {
          0, 3, 1, 2
        };
        for( int i = 0; i < order.length; i++ )
        {
          if( player.facing == order[ i ] )
          {
            player.facing = order[ i + 1 & 3 ];
            break;
          }
        }
      }
      // Each bounce after the first rises 1 pixel per tick to 10 and falls 2 per tick to 0, 15
      // ticks in all; the twelfth finished bounce moves to state 7.
      if( pulseRising )
      {
        pulseLift++;
        if( pulseLift >= 10 )
          pulseRising = false;
      } else
      {
        pulseLift -= 2;
        if( pulseLift <= 0 )
        {
          pulseRising = true;
          pulseCount++;
          if( pulseCount >= 12 )
            changeState( 7 );
        }
      }
      player.animate();
      for( int i = 0; i < enemyCount; i++ )
        enemies[ i ].animate();

      break;

    // Halfway slide: the camera moves over 10 ticks toward centre x and half the bottom scroll
    // limit, while updateEnemies neither moves nor animates enemies as long as slideActive holds.
    case 11:
      // Once the first leg is done, updates wait while a message is showing.
      if( slideDone && messageState != 0 )
        return;
      if( scrollTicks > 0 && slideActive )
      {
        scrollTicks--;
        int stepX = scrollTargetX / 10;
        if( scrollTicks <= 0 )
          stepX += scrollTargetX % 10;
        int stepY = scrollTargetY / 10;
        if( scrollTicks <= 0 )
          stepY += scrollTargetY % 10;
        if( stepX != 0 )
          tileMap.scrollByX( stepX );
        if( stepY != 0 )
          tileMap.scrollByY( stepY );
        cameraX = tileMap.scrollX;
        cameraY = tileMap.scrollY;
        player.setCamera( cameraX, cameraY );
        // When the slide ends with no enemy updates counted, hint 22 is shown and the return leg
        // to the start offsets is set up with slideActive cleared; otherwise the halfway event is
        // over and play resumes.
        if( scrollTicks <= 0 )
        {
          if( enemyMoves == 0 )
          {
            slideDone = true;
            showHint( 22 );
            fadingIn = true;
            scrollTargetX = -slideStartX;
            scrollTargetY = -slideStartY;
            scrollTicks = 10;
            slideActive = false;
          } else
          {
            endingShown = true;
            setState( 0 );
          }
        }
      }
      updateEnemies();
      break;

    default:
      break;
    }
    // A released pointer clears the four direction keys that the pointer code at the top may have
    // set.
    if( !game.pointerDown && game.pointerReleased )
    {
      game.upPressed = false;
      game.upHeld = false;
      game.downPressed = false;
      game.downHeld = false;
      game.rightPressed = false;
      game.rightHeld = false;
      game.leftPressed = false;
      game.leftHeld = false;
    }
  }

  /**
   * Releases waiting enemies one at a time, steers each enemy that sits on a cell, moves it, and
   * eats it if it ends on a blocked cell or an effect's cell. Called on play ticks past halfway
   * and on each tick of state 11.
   */
  private void updateEnemies()
  {
    if( !playerDead )
    {
      // With no release pending, each waiting enemy restarts the 34-tick countdown and raises the
      // alarm, so chaseEnemy ends as the last waiting index; after enough enemy updates the state
      // 11 slide is resumed.
      if( releaseTimer <= 0 )
      {
        for( int i = 0; i < enemyCount; i++ )
        {
          if( !enemies[ i ].active && !enemies[ i ].eaten && !enemies[ i ].returning )
          {
            releaseTimer = 34;
            chaseActive = true;
            chaseEnemy = i;
            if( enemyMoves > 1 )
              slideActive = true;
          }
        }

      }
      // When the countdown ends, the first inactive enemy with a valid nextCell is released, so
      // one enemy comes out per countdown.
      if( releaseTimer > 0 )
      {
        releaseTimer--;
        if( releaseTimer <= 0 )
        {
          for( int i = 0; i < enemyCount; i++ )
          {
            if( !enemies[ i ].active && enemies[ i ].nextCell >= 0 )
            {
              enemies[ i ].active = true;
              if( warned )
                game.playSound( 18 );
              if( i >= enemyCount - 1 )
                warned = false;
              break;
            }
          }

        }
      }
    }
    for( int i = 0; i < enemyCount; i++ )
    {
      if( !playerDead )
      {
        enemies[ i ].setCamera( cameraX, cameraY );
        if( slideActive && state == 11 )
          continue;
        // target only decides arrival: the scatter corner while scattering, the player's cell in
        // chase, and home when returning or eaten.
        int target = player.cell;
        if( !enemies[ i ].returning && !enemies[ i ].eaten )
        {
          if( !phaseActive && !enemies[ i ].scatterDone )
            target = scatterCorners[ i ];
        } else
        {
          target = homeCell;
        }
        // A fleeing enemy's target becomes the first cell whose player distance exceeds 15, or
        // else the farthest cell in the map.
        if( enemies[ i ].fleeing && powerActive && !enemies[ i ].returning && !enemies[ i ].eaten )
        {
          int best = 0;
          for( int c = 0; c < distances.length; c++ )
          {
            if( best < distances[ c ] )
            {
              best = distances[ c ];
              target = c;
              if( best > 15 )
                break;
            }
          }

        }
        // choose the next cell for this enemy
        Player enemy = enemies[ i ];
        int mode = i;
        steer:
        {
          // Steering happens only while the enemy sits exactly on a cell.
          if( enemy.atCell && enemy.active )
          {
            // speed becomes stepCount, and the per-tick step is cellSpan / stepCount, so a larger
            // value moves less per tick: 23 when boosted, 14 when heading home, otherwise
            // baseSpeed, which setState lowers by one per stage down to 13.
            if( !enemy.returning && !enemy.eaten )
            {
              if( enemy.boosted )
                enemy.speed = 23;
              else
                enemy.speed = enemy.baseSpeed;
            } else
            {
              enemy.speed = 14;
            }
            if( enemy.cell == target )
            {
              // At home a returning enemy waits 70 ticks, then deactivates with mode 3 if eaten, 2
              // if frozen and 10 otherwise, after which the release code can let it out again.
              if( enemy.returning )
              {
                if( enemy.eaten )
                {
                  if( enemy.waitTicks < 70 )
                    enemy.waitTicks++;
                  else
                  {
                    enemy.active = false;
                    enemy.setMode( 3 );
                  }
                } else
                if( enemy.frozen )
                {
                  if( enemy.waitTicks < 70 )
                    enemy.waitTicks++;
                  else
                  {
                    enemy.active = false;
                    enemy.setMode( 2 );
                  }
                } else
                if( enemy.waitTicks < 70 )
                {
                  enemy.waitTicks++;
                } else
                {
                  enemy.active = false;
                  enemy.setMode( 10 );
                }
              } else
              if( !enemy.eaten && enemy.scatterMode )
                enemy.scatterDone = true;
            } else
            if( !enemy.frozen )
            {
              // offset rotates the order in which the four directions are tried so ties break
              // differently; the reverse direction is skipped unless nothing else is legal.
              int offset = enemy.game.random( 4 );
              // Fleeing: the neighbour with the largest player distance wins, and an equal one
              // replaces it on a coin flip.
              if( !enemy.eaten && !enemy.returning && enemy.fleeing )
              {
                if( enemy.atCell )
                {
                  int best = 0;
                  int next = 0;
                  for( int d = 0; d < enemy.neighborOffsets.length; d++ )
                  {
                    int dir = ( d + offset ) % enemy.neighborOffsets.length;
                    if( enemy.reverseDirection != dir )
                    {
                      int coin = enemy.game.random( 2 );
                      int candidate = enemy.cell + enemy.neighborOffsets[ dir ];
                      int dist;
                      if( enemy.canMove( enemy.cell, candidate ) && ( ( dist = enemy.distanceMap[ candidate ] ) > best || dist == best && coin == 1 ) )
                      {
                        next = candidate;
                        best = dist;
                        enemy.direction = dir;
                      }
                    }
                  }
                  // A next of 0 means nothing was found, so cell 0 cannot be chosen as a move; the
                  // enemy then reverses if that step is legal.
                  if( next <= 0 )
                  {
                    int back = enemy.reverseDirection;
                    int candidate = enemy.cell + enemy.neighborOffsets[ back ];
                    if( enemy.canMove( enemy.cell, candidate ) )
                    {
                      enemy.direction = back;
                      next = candidate;
                    }
                  }
                  if( next > 0 )
                  {
                    enemy.atCell = false;
                    enemy.nextCell = next;
                    enemy.stepCount = enemy.speed;
                    enemy.moving = true;
                    // Movement is along one axis: index 1 of directionVectors drives stepX and
                    // index 0 drives stepY, and the other step is zeroed.
                    if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                    {
                      enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                      enemy.stepY = 0;
                    }
                    if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                    {
                      enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                      enemy.stepX = 0;
                    }
                  }
                }
              } else
              if( !enemy.eaten && !enemy.returning && ( !enemy.scatterMode || enemy.scatterDone || enemy.boosted ) )
              {
                // In chase, mode is the enemy index, except that after reaching its corner or
                // while boosted it becomes 1 or 2 by parity; mode 0 descends the player map, 1 and
                // 2 wander, 3 chases only when close.
                boolean alternate = false;
                if( enemy.scatterMode && enemy.scatterDone || enemy.boosted )
                  mode = i % 2 + 1;
                switch( mode )
                {
                // Mode 0: the neighbour with the smallest non-negative distance wins, with ties
                // broken by a coin flip.
                case 0:
                  if( enemy.atCell )
                  {
                    int best = 999;
                    int next = 0;
                    for( int d = 0; d < enemy.neighborOffsets.length; d++ )
                    {
                      int dir = ( d + offset ) % enemy.neighborOffsets.length;
                      if( enemy.reverseDirection != dir )
                      {
                        int coin = enemy.game.random( 2 );
                        int candidate = enemy.cell + enemy.neighborOffsets[ dir ];
                        int dist;
                        if( enemy.canMove( enemy.cell, candidate )
                            && ( ( dist = enemy.distanceMap[ candidate ] ) < best || dist == best && coin == 1 )
                            && dist >= 0 )
                        {
                          next = candidate;
                          best = dist;
                          enemy.direction = dir;
                        }
                      }
                    }
                    if( next <= 0 )
                    {
                      int back = enemy.reverseDirection;
                      int candidate = enemy.cell + enemy.neighborOffsets[ back ];
                      if( enemy.canMove( enemy.cell, candidate ) )
                      {
                        next = candidate;
                        enemy.direction = back;
                      }
                    }
                    if( next > 0 )
                    {
                      enemy.atCell = false;
                      enemy.nextCell = next;
                      enemy.stepCount = enemy.speed;
                      enemy.moving = true;
                      if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                      {
                        enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                        enemy.stepY = 0;
                      }
                      if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                      {
                        enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                        enemy.stepX = 0;
                      }
                    }
                  }
                  break steer;
                case 1:
                  break;
                case 2:
                  alternate = true;
                  break;
                case 3:
                  // Mode 3: a neighbour within distance 4 of the player is taken greedily unless
                  // the enemy is scared; until such a one is found, each other legal direction
                  // replaces the choice, so the last one tried is kept.
                  if( enemy.atCell )
                  {
                    int best = 999;
                    int next = 0;
                    boolean found = false;
                    for( int d = 0; d < enemy.neighborOffsets.length; d++ )
                    {
                      int dir = ( d + offset ) % enemy.neighborOffsets.length;
                      if( enemy.reverseDirection != dir )
                      {
                        int candidate = enemy.cell + enemy.neighborOffsets[ dir ];
                        if( enemy.canMove( enemy.cell, candidate ) )
                        {
                          int dist = enemy.distanceMap[ candidate ];
                          if( dist <= 4 && dist >= 0 && !enemy.scared )
                          {
                            int coin = enemy.game.random( 2 );
                            if( dist < best || dist == best && coin == 1 )
                            {
                              next = candidate;
                              best = dist;
                              enemy.direction = dir;
                              found = true;
                              enemy.atCell = false;
                            }
                          } else
                          if( !found )
                          {
                            enemy.atCell = false;
                            next = candidate;
                            enemy.direction = dir;
                          }
                        }
                      }
                    }
                    // If nothing was picked the enemy reverses when possible, and stuck records
                    // that it was still on a cell.
                    if( best >= 999 && enemy.atCell || next <= 0 )
                    {
                      enemy.stuck = enemy.atCell;
                      if( enemy.stuck )
                      {
                        int back = enemy.reverseDirection;
                        int candidate = enemy.cell + enemy.neighborOffsets[ back ];
                        if( enemy.canMove( enemy.cell, candidate ) )
                        {
                          enemy.nextCell = candidate;
                          enemy.direction = back;
                          enemy.atCell = false;
                          enemy.stepCount = enemy.speed;
                          enemy.moving = true;
                          if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                          {
                            enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                            enemy.stepY = 0;
                          }
                          if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                          {
                            enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                            enemy.stepX = 0;
                          }
                        }
                      }
                    } else
                    {
                      enemy.nextCell = next;
                      enemy.stepCount = enemy.speed;
                      enemy.moving = true;
                      if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                      {
                        enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                        enemy.stepY = 0;
                      }
                      if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                      {
                        enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                        enemy.stepX = 0;
                      }
                    }
                  }
                  break steer;
                default:
                  break steer;
                }
                // Wandering: a random pattern entry picks the first direction tried and the first
                // legal non-reverse direction is taken; the alternate pattern starts at 0 or 2
                // three eighths of the time each and at 1 or 3 one eighth, the other pattern
                // favours 1 and 3.
                int[] pattern = new int[ 8 ];
                if( alternate )
                {
                  int[] source = {
                    0, 1, 2, 3, 0, 2, 0, 2
                  };
                  for( int k = 0; k < source.length; k++ )
                    pattern[ k ] = source[ k ];

                } else
                {
                  int[] source = {
                    0, 1, 2, 3, 1, 3, 1, 3
                  };
                  for( int k = 0; k < source.length; k++ )
                    pattern[ k ] = source[ k ];

                }
                int pick = enemy.game.random( 8 );
                if( enemy.atCell )
                {
                  for( int d = 0; d < enemy.neighborOffsets.length; d++ )
                  {
                    int dir = ( d + pattern[ pick ] ) % enemy.neighborOffsets.length;
                    if( enemy.reverseDirection != dir )
                    {
                      int candidate = enemy.cell + enemy.neighborOffsets[ dir ];
                      if( enemy.canMove( enemy.cell, candidate ) )
                      {
                        enemy.nextCell = candidate;
                        enemy.direction = dir;
                        enemy.atCell = false;
                        enemy.stepCount = enemy.speed;
                        enemy.moving = true;
                        if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                        {
                          enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                          enemy.stepY = 0;
                        }
                        if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                        {
                          enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                          enemy.stepX = 0;
                        }
                        break steer;
                      }
                    }
                  }

                  enemy.stuck = enemy.atCell;
                  if( enemy.stuck )
                  {
                    int back = enemy.reverseDirection;
                    int candidate = enemy.cell + enemy.neighborOffsets[ back ];
                    if( enemy.canMove( enemy.cell, candidate ) )
                    {
                      enemy.nextCell = candidate;
                      enemy.direction = back;
                      enemy.atCell = false;
                      enemy.stepCount = enemy.speed;
                      enemy.moving = true;
                      if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                      {
                        enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                        enemy.stepY = 0;
                      }
                      if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                      {
                        enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                        enemy.stepX = 0;
                      }
                    }
                  }
                }
              } else
              {
                // Heading for a scatter corner or home: greedy descent of targetMap, the shared
                // scatter map, or of distanceMap, the home map, when eaten or returning.
                int[] map = enemy.targetMap;
                if( enemy.eaten || enemy.returning )
                  map = enemy.distanceMap;
                if( enemy.atCell )
                {
                  int best = 999;
                  int next = 0;
                  for( int d = 0; d < enemy.neighborOffsets.length; d++ )
                  {
                    int dir = ( d + offset ) % enemy.neighborOffsets.length;
                    if( enemy.reverseDirection != dir )
                    {
                      int coin = enemy.game.random( 2 );
                      int candidate = enemy.cell + enemy.neighborOffsets[ dir ];
                      int dist;
                      if( enemy.canMove( enemy.cell, candidate ) && ( ( dist = map[ candidate ] ) < best || dist == best && coin == 1 ) )
                      {
                        next = candidate;
                        best = dist;
                        enemy.direction = dir;
                      }
                    }
                  }
                  if( next <= 0 )
                  {
                    int back = enemy.reverseDirection;
                    int candidate = enemy.cell + enemy.neighborOffsets[ back ];
                    if( enemy.canMove( enemy.cell, candidate ) )
                    {
                      enemy.direction = back;
                      next = candidate;
                    }
                  }
                  if( next > 0 )
                  {
                    enemy.atCell = false;
                    enemy.nextCell = next;
                    enemy.stepCount = enemy.speed;
                    enemy.moving = true;
                    if( enemy.directionVectors[ enemy.direction ][ 1 ] != 0 )
                    {
                      enemy.stepX = enemy.directionVectors[ enemy.direction ][ 1 ] * ( enemy.cellSpan / enemy.stepCount );
                      enemy.stepY = 0;
                    }
                    if( enemy.directionVectors[ enemy.direction ][ 0 ] != 0 )
                    {
                      enemy.stepY = enemy.directionVectors[ enemy.direction ][ 0 ] * ( enemy.cellSpan / enemy.stepCount );
                      enemy.stepX = 0;
                    }
                  }
                }
              }
            }
          }
        }
        // After the move, an enemy on a blocked cell, or during rampage on any effect's cell, is
        // eaten unless already returning; scoring matches player contact and the return skips the
        // remaining enemies this tick.
        enemies[ i ].move();
        boolean hit = false;
        if( isBlocked( enemies[ i ].cell, false ) && !player.rampage )
          hit = true;
        if( effects != null && player.rampage )
        {
          for( int k = 0; k < 4; k++ )
          {
            if( effects[ k ].cell == enemies[ i ].cell )
            {
              hit = true;
              break;
            }
          }

        }
        if( hit && !enemies[ i ].returning )
        {
          restoreCell( enemies[ i ].cell );
          restoreCell( enemies[ i ].nextCell );
          game.playSound( 19 );
          enemies[ i ].applyEffect( 11 );
          int points = comboMultiplier * 200;
          addScore( points );
          onComboHit();
          popupValue = points;
          popupTicks = 20;
          popupX = ( player.x >> 8 ) - cameraX;
          popupY = ( player.y >> 8 ) - cameraY;
          comboMultiplier++;
          comboTimeout = 0;
          return;
        }
      }
      // Active enemies are animated and counted; while between cells they restore the cell they
      // are leaving and mark the cell they enter with type 18, except the home cell.
      if( enemies[ i ].active )
      {
        enemyMoves++;
        enemies[ i ].animate();
        if( !enemies[ i ].atCell && !enemies[ i ].returning )
        {
          restoreCell( enemies[ i ].cell );
          if( enemies[ i ].nextCell != homeCell )
            level.setCell( enemies[ i ].nextCell, 18 );
        }
        // The alarm ends as soon as the enemy it was raised for leaves home.
        if( chaseActive && enemies[ chaseEnemy ].cell != homeCell )
          chaseActive = false;
      }
    }

  }

  // breadth-first distances from start; blocked cells get -1
  private void computeDistances( int start, int[] map )
  {
    for( int i = 0; i < cellCount; i++ )
      if( !isBlocked( i, false ) && level.getCellType( i ) != 3 )
        map[ i ] = 0;
      else
        map[ i ] = -1;

    int[] queue = new int[ cellCount ];
    int head = 0;
    int tail = 0;
    map[ start ] = 1;
    tail++;
    queue[ 0 ] = start;
    while( head != tail )
    {
      int current = queue[ head++ ];
      int depth = map[ current ];
      for( int k = 0; k < neighborOffsets.length; k++ )
      {
        int next = current + neighborOffsets[ k ];
        if( canStep( current, next, map ) && map[ next ] == 0 )
        {
          queue[ tail++ ] = next;
          map[ next ] = depth + 1;
        }
      }

    }
  }

  /**
   * Accepts a step only inside the map, onto a cell not marked -1, and without wrapping across a
   * row end: from cell 29, column 14, adding 1 reaches column 0 and is refused.
   */
  private boolean canStep( int from, int to, int[] map )
  {
    if( to >= 0 && to < map.length )
    {
      if( map[ to ] < 0 )
        return false;
      if( GameCore.abs( from % cols - to % cols ) > 1 )
        return false;
      return true;
    }
    return false;
  }

  /**
   * Starts a new letter round: all slots empty and uncollected, a fresh spawn delay, and cellOrder
   * shuffled by swapping each position from the end down with a random position at or before it.
   */
  private void shuffleLetters()
  {
    spawnedCount = 0;
    spawnTimer = 150 + game.random( 150 );
    for( int i = 0; i < pendingCells.length; i++ )
    {
      pendingCells[ i ] = -1;
      cellOrder[ i ] = i;
      collected[ i ] = false;
    }

    int length = cellOrder.length;
    for( int i = 0; i < cellOrder.length; i++ )
    {
      int j = game.random( length - i );
      int swap = cellOrder[ cellOrder.length - 1 - i ];
      cellOrder[ cellOrder.length - 1 - i ] = cellOrder[ j ];
      cellOrder[ j ] = swap;
    }

  }

  /**
   * Draws the tile buffer, door, alarm, dots, pills, power cells, letters, bomb and blast,
   * effects, enemies and player in camera coordinates, ordering sprites by y so lower ones overlap
   * higher ones. Apart from the flash and alarm blink counters it changes no game state.
   */
  public final void paint( Graphics g )
  {
    g.setClip( viewX, viewY, viewWidth, viewHeight );
    // While flashing, the frame is only a full fill in palette colour 1; the second such frame
    // ends the flash.
    if( flashing )
    {
      g.setColor( game.palette[ 1 ] );
      g.fillRect( 0, 0, screenWidth, screenHeight );
      if( flashTicks == 1 )
      {
        flashing = false;
        flashTicks = 0;
      }
      flashTicks++;
      return;
    }

    // the tile buffer wraps around, so it is drawn in four clipped parts
    int top = viewY;
    // Offset within an 8-pixel tile: scrollX 133 gives fineX 5, so the buffer is drawn 5 pixels
    // further left.
    int fineX = tileMap.scrollX & 7;
    int fineY = tileMap.scrollY & 7;
    int clipW = tileMap.bufferWidth - fineX - tileMap.wrapX;
    if( clipW > tileMap.bufferWidth - 8 )
      clipW = tileMap.bufferWidth - 8;
    int clipH = tileMap.bufferHeight - fineY - tileMap.wrapY;
    if( clipH > tileMap.bufferHeight - 8 )
      clipH = tileMap.bufferHeight - 8;
    g.setClip( 0, top, clipW, clipH );
    g.drawImage( tileMap.buffer, 0 - fineX - tileMap.wrapX, top - fineY - tileMap.wrapY, tileMap.anchor );
    int splitY = tileMap.bufferHeight - 8 - fineY - tileMap.wrapY + top;
    g.setClip( 0, splitY, clipW, tileMap.wrapY + fineY );
    g.drawImage( tileMap.buffer, 0 - fineX - tileMap.wrapX, tileMap.bufferHeight - fineY - tileMap.wrapY + top, tileMap.anchor );
    int splitX = tileMap.bufferWidth - 8 - fineX - tileMap.wrapX;
    g.setClip( splitX, top, tileMap.wrapX + fineX, clipH );
    g.drawImage( tileMap.buffer, tileMap.bufferWidth - fineX - tileMap.wrapX, top - fineY - tileMap.wrapY, tileMap.anchor );
    g.setClip( splitX, splitY, tileMap.wrapX + fineX, tileMap.wrapY + fineY );
    g.drawImage( tileMap.buffer, tileMap.bufferWidth - fineX - tileMap.wrapX, tileMap.bufferHeight - fineY - tileMap.wrapY + top, tileMap.anchor );

    g.setClip( viewX, viewY, viewWidth, viewHeight + 6 );
    // Past halfway each door half is clipped to half the image: the right half drawn from
    // doorDrawX and the left half from doorDrawX2, leaving a gap between them.
    if( elapsedTicks > totalTicks >> 1 )
    {
      g.setClip( doorDrawX - cameraX + ( doorImage.getWidth() >> 1 ), doorDrawY - cameraY, doorImage.getWidth() >> 1, doorImage.getHeight() );
      g.drawImage( doorImage, doorDrawX - cameraX, doorDrawY - cameraY, 20 );
      g.setClip( doorDrawX2 - cameraX, doorDrawY - cameraY, doorImage.getWidth() >> 1, doorImage.getHeight() );
      g.drawImage( doorImage, doorDrawX2 - cameraX, doorDrawY - cameraY, 20 );
      g.setClip( viewX, viewY, viewWidth, viewHeight );
    } else
    {
      g.drawImage( doorImage, doorDrawX - cameraX, doorDrawY - cameraY, 20 );
      g.setClip( viewX, viewY, viewWidth, viewHeight );
    }
    // Alarm eyes above the door blink: when warnTicks reaches 0 a lid 0 to 3 pixels tall is drawn
    // over four paints, then the counter reloads with 50 plus game.random(30).
    if( elapsedTicks > totalTicks >> 1 && chaseActive )
    {
      warnTicks--;
      g.setColor( game.palette[ 8 ] );
      g.fillRect( alarmX - cameraX, alarmY - cameraY, 3, 3 );
      g.fillRect( alarmX + 5 - cameraX, alarmY - cameraY, 3, 3 );
      if( warnTicks <= 0 )
        if( -warnTicks <= 3 )
        {
          g.setColor( game.palette[ 2 ] );
          g.fillRect( alarmX - cameraX, alarmY - cameraY, 9, -warnTicks );
        } else
        {
          warnTicks = game.random( 30 ) + 50;
        }
    }
    // Dots on cells of tile type 14 or 4 are drawn as sprites because the visit and spawn code
    // leave those tiles untouched; other dots are part of the tile map.
    for( int cell = 0; cell < seenCells.length; cell++ )
    {
      int tileType = level.getTileType( cell );
      if( seenCells[ cell ] == 0 && ( tileType == 14 || tileType == 4 ) )
      {
        int xDot = cellX( cell ) + ( cellWidth - dotImage.getWidth() >> 1 );
        int yDot = cellY( cell ) + ( cellHeight - dotImage.getHeight() );
        g.drawImage( dotImage, xDot - cameraX, yDot - cameraY + viewY, 20 );
      }
    }

    for( int i = 0; i < extraCells.length; i++ )
      if( extraCells[ i ] != -1 )
      {
        int pillX = cellX( extraCells[ i ] ) + ( cellWidth - pillImage.getWidth() >> 1 );
        int pillY = cellY( extraCells[ i ] ) + ( cellHeight - pillImage.getHeight() );
        g.drawImage( pillImage, pillX - cameraX, pillY - cameraY + viewY, 20 );
      }

    // Power cells are a plus sign a quarter cell thick, outlined by one pixel in palette colour 2
    // and filled in colour 1.
    for( int i = 0; i < bonusCells.length; i++ )
      if( bonusCells[ i ] != -1 )
      {
        int bar = cellWidth >> 2;
        int crossX = cellX( bonusCells[ i ] ) - cameraX;
        int crossY = cellY( bonusCells[ i ] ) - cameraY + viewY + ( cellHeight >> 4 );
        g.setColor( game.palette[ 2 ] );
        g.fillRect( crossX + ( cellWidth - bar >> 1 ) - 1, crossY - 1, bar + 2, cellHeight + 2 );
        g.fillRect( crossX - 1, crossY + ( cellHeight >> 3 ) + ( cellHeight >> 4 ) - 1, cellWidth + 2, bar + 2 );
        g.setColor( game.palette[ 1 ] );
        g.fillRect( crossX + ( cellWidth - bar >> 1 ), crossY, bar, cellHeight );
        g.fillRect( crossX, crossY + ( cellHeight >> 3 ) + ( cellHeight >> 4 ), cellWidth, bar );
      }

    // Only placed slots are drawn, and collected letters are skipped.
    for( int i = 0; i < spawnedCount; i++ )
    {
      int letter = cellOrder[ i ];
      int cell = pendingCells[ i ];
      if( !collected[ letter ] && cell >= 0 )
      {
        int letterX = cellX( cell ) + ( cellWidth - letterImages[ letter ].getWidth() >> 1 );
        int letterY = cellY( cell ) + ( cellHeight - letterImages[ letter ].getHeight() >> 1 ) + ( cellHeight >> 3 );
        g.drawImage( letterImages[ letter ], letterX - cameraX, letterY - cameraY + viewY, 20 );
      }
    }

    if( showTarget )
    {
      int bx = cellX( targetCell ) + ( cellWidth - bbImage.getWidth() >> 1 );
      int by = cellY( targetCell ) + ( cellHeight - bbImage.getHeight() >> 1 ) + viewY;
      // Near the end of the target phase the marker switches to bb2Image when blinkTimer is 4, 5
      // or 6.
      if( blinkTimer < 7 && ( blinkTimer & 7 ) > 3 )
        g.drawImage( bb2Image, bx - cameraX, by - cameraY, 20 );
      else
        g.drawImage( bbImage, bx - cameraX, by - cameraY, 20 );
    }
    if( inTargeting )
    {
      // The blast uses the same reach as the collision test; each line stops at a blocked or type
      // 3 tile, and an end piece is drawn at the last step or just before a blocking cell.
      int reach = 5 - blinkTimer / 3;
      for( int dir = 0; dir < neighborOffsets.length; dir++ )
      {
        int cell;
        for( int step = 0; step < reach && ( cell = targetCell + step * neighborOffsets[ dir ] ) >= 0 && cell < cellCount; step++ )
        {
          boolean edge = false;
          int next = targetCell + ( step + 1 ) * neighborOffsets[ dir ];
          if( next >= 0 && next < cellCount && ( isBlocked( next, false ) || level.getTileType( next ) == 3 ) && next != targetCell )
            edge = true;
          if( isBlocked( cell, false ) || level.getTileType( cell ) == 3 )
            break;
          if( cell == targetCell )
          {
            int cx = cellX( targetCell ) + ( cellWidth - exCenterImage.getWidth() >> 1 );
            int cy = cellY( targetCell ) + ( cellHeight - exCenterImage.getHeight() >> 1 ) + viewY;
            g.drawImage( exCenterImage, cx - cameraX, cy - cameraY, 20 );
          } else
          {
            int cx = cellX( cell ) + ( cellWidth - exCenterImage.getWidth() >> 1 );
            int cy = cellY( cell ) + ( cellHeight - exCenterImage.getHeight() >> 1 ) + viewY;
            if( dir < 2 )
            {
              if( step != reach - 1 && !edge )
                g.drawImage( exHorizImage, cx - cameraX, cy - cameraY, 20 );
              else
              if( dir == 0 )
                g.drawImage( exLeftImage, cx - cameraX, cy - cameraY, 20 );
              else
                g.drawImage( exRightImage, cx - cameraX, cy - cameraY, 20 );
            } else
            if( dir >= 2 )
            {
              if( step != reach - 1 && !edge )
                g.drawImage( exVertImage, cx - cameraX, cy - cameraY, 20 );
              else
              if( dir == 2 )
                g.drawImage( exUpImage, cx - cameraX, cy - cameraY, 20 );
              else
                g.drawImage( exDownImage, cx - cameraX, cy - cameraY, 20 );
            }
          }
        }

      }

    }
    // sort enemies by y so nearer ones are drawn last
    int[] order = new int[ enemyCount ];
    int playerSlot = 0;
    for( int i = 0; i < enemyCount; i++ )
      order[ i ] = i;

    for( int i = 0; i < enemyCount - 1; i++ )
    {
      for( int k = 0; k < enemyCount - 1 - i; k++ )
      {
        if( enemies[ order[ k ] ].y >> 8 > enemies[ order[ k + 1 ] ].y >> 8 )
        {
          int swap = order[ k + 1 ];
          order[ k + 1 ] = order[ k ];
          order[ k ] = swap;
        }
      }

    }

    // The player is drawn after the last enemy in sorted order that is higher on screen; if none
    // is, the player is drawn first.
    boolean playerFirst = true;
    for( int i = 0; i < enemyCount; i++ )
      if( player.y >> 8 > enemies[ order[ i ] ].y >> 8 )
      {
        playerSlot = i;
        playerFirst = false;
      }

    // Effects whose base is above the player's feet line are drawn before the sprites, the rest
    // after them.
    if( effects != null )
    {
      for( int i = 0; i < 4; i++ )
      {
        if( ( player.rampage || effects[ i ].active ) && ( player.y >> 8 ) - ( player.height >> 8 >> 2 ) - ( player.height >> 8 >> 3 ) >= effects[ i ].getBaseY() - viewY )
          effects[ i ].paint( g, cameraX, cameraY );
      }

    }
    if( playerSlot == 0 && playerFirst )
    {
      player.paint( g, pulseLift );
      // The ring blinks, drawn only every 15th tick, once fewer than 50 power ticks remain; when
      // the player is drawn inside the enemy loop the threshold is 100.
      if( powerActive && !playerDead && ( powerTicks >= 50 || powerTicks % 15 == 0 ) )
        paintPowerRing( g, player.x >> 8, ( player.y >> 8 ) - pulseLift );
    }

    for( int i = 0; i < enemyCount; i++ )
    {
      Player enemy = enemies[ order[ i ] ];
      if( elapsedTicks > totalTicks >> 1 && ( level.getCellType( enemy.cell ) != 4 || !enemy.eaten && !enemy.returning ) )
      {
        enemy.paint( g, 0 );
        // Enemy arrows show during power, blinking once 50 or fewer ticks remain.
        if( powerActive && ( ( powerTicks & 7 ) > 3 || powerTicks > 50 ) )
        {
          boolean drawArrow = false;
          if( enemy.cell != enemy.startCell && enemy.nextCell != enemy.startCell
              && ( !enemy.returning && !enemy.frozen || enemy.effectTicks < 3 && ( enemy.animTicks & 7 ) > 4 ) )
            drawArrow = true;
          if( enemy.returning )
            drawArrow = false;
          if( drawArrow && !enemy.parked )
            g.drawImage( arrowImages[ enemy.facing ], ( enemy.x >> 8 ) - cameraX,
                ( enemy.y >> 8 ) - cameraY + enemy.drawOffsetY, 20 );
        }
      }
      if( playerSlot == i && !playerFirst )
      {
        player.paint( g, pulseLift );
        if( powerActive && !playerDead && ( powerTicks >= 100 || powerTicks % 15 == 0 ) )
          paintPowerRing( g, player.x >> 8, ( player.y >> 8 ) - pulseLift );
      }
    }

    if( effects != null )
    {
      for( int i = 0; i < 4; i++ )
        if( ( player.rampage || effects[ i ].active ) && ( player.y >> 8 ) - ( player.height >> 8 >> 2 ) - ( player.height >> 8 >> 3 ) < effects[ i ].getBaseY() - viewY )
          effects[ i ].paint( g, cameraX, cameraY );
    }
    // The popup rises half a pixel per tick as popupTicks counts down from 20.
    if( popupValue != 0 && popupTicks > 0 && state == 0 )
    {
      int textX = popupX + ( ( player.width >> 8 ) - game.textWidth( "" + popupValue, 0, 24 ) >> 1 );
      int textY = popupY - game.largeFontHeight + ( popupTicks >> 1 );
      game.drawText( g, "" + popupValue, textX, textY, 0, 24, 0, 0 );
      g.setClip( viewX, viewY, viewWidth, viewHeight );
    }
    // Only the intro state paints something more, the fade from paintFade.
    switch( state )
    {
        default:
        break;

        case 2:
        paintFade( g );
        break;

        case 0:
        return;

        case 8:
        return;

        case 7:
        return;

        case 10:
        return;

        case 11:
        return;

        case 3:
        return;
    }
  }

  /**
   * Warns of enemies the player cannot see: near a tunnel mouth, a blinking triangle at the screen
   * edge marks an enemy at the other mouth, and each active enemy beyond the screen edge by less
   * than arrowRange gets a triangle at the nearest edge, blinking when within half that range.
   */
  private void paintEnemyArrows( Graphics g )
  {
    if( player.cell >= player.leftTunnelCell && player.cell <= player.leftTunnelCell + 2 )
    {
      for( int i = 0; i < enemyCount; i++ )
      {
        if( enemies[ i ].cell <= player.rightTunnelCell && enemies[ i ].cell >= player.rightTunnelCell - 2 && ( tick & 7 ) > 3 )
        {
          int arrowY = ( player.y >> 8 ) - cameraY + ( player.height >> 8 >> 1 );
          fillTriangle( g, 0, arrowY + 4, 8, arrowY, 8, arrowY + 8, 16711680, -1 );
        }
      }

    } else
    if( player.cell < player.rightTunnelCell && player.cell >= player.rightTunnelCell - 2 )
    {
      for( int i = 0; i < enemyCount; i++ )
      {
        if( enemies[ i ].cell >= player.leftTunnelCell && enemies[ i ].cell <= player.leftTunnelCell + 2 )
        {
          if( ( tick & 7 ) > 3 )
          {
            int right = screenWidth;
            int arrowY = ( player.y >> 8 ) - cameraY + ( player.height >> 8 >> 1 );
            fillTriangle( g, right - 8, arrowY, right - 8, arrowY + 8, right + 8, arrowY + 4, 16711680, -1 );
          }
        }
      }

    }
    for( int i = 0; i < enemyCount; i++ )
    {
      int ex = ( enemies[ i ].x >> 8 ) - cameraX;
      int ey = ( enemies[ i ].y >> 8 ) - cameraY;
      int distance = 0;
      int side = 0;
      boolean near = false;
      if( !enemies[ i ].returning && enemies[ i ].active )
      {
        int w = enemies[ i ].width >> 8;
        int h = enemies[ i ].height >> 8;
        // With arrowRange 128 for a 32-pixel enemy, an enemy at x -100 is in range, 68 pixels past
        // the left edge, but beyond the blinking limit of -96, so its arrow is drawn steadily.
        if( ex < -w && ex > -arrowRange - w
            || ex > screenWidth && ex < screenWidth + arrowRange
            || ey < viewY - h && ey > viewY - arrowRange - h
            || ey > screenHeight - viewY && ey < screenHeight - viewY + arrowRange )
        {
          if( ex < 0 - w )
          {
            distance = 0 - w - ex;
            side = 2;
            if( ex > -( arrowRange >> 1 ) - w )
              near = true;
            ey += enemies[ i ].height >> 8 >> 1;
            ex = 0;
            if( sideArrowTimers[ i ] <= 0 && !enemyArrowShown[ i ] )
            {
              sideArrowTimers[ i ] = 5;
              enemyArrowShown[ i ] = true;
            }
          } else
          if( ex > screenWidth )
          {
            distance = ex - screenWidth;
            side = 3;
            if( ex < screenWidth + ( arrowRange >> 1 ) )
              near = true;
            ey += enemies[ i ].height >> 8 >> 1;
            ex = screenWidth - 10;
            if( sideArrowTimers[ i ] <= 0 && !enemyArrowShown[ i ] )
            {
              sideArrowTimers[ i ] = 5;
              enemyArrowShown[ i ] = true;
            }
          }
          // A vertical distance takes over the side when it is smaller than the horizontal one or
          // there is none, and the arrow moves to the enemy's centre x.
          if( ey + h < viewY )
          {
            if( viewY - h - ey < distance || distance == 0 )
            {
              side = 1;
              ex = ( enemies[ i ].x >> 8 ) - cameraX + ( enemies[ i ].width >> 8 >> 1 );
            }
            if( ey > viewY - ( arrowRange >> 1 ) - h )
              near = true;
            ey = viewY;
            if( verticalArrowTimers[ i ] <= 0 && !enemyArrowShown[ i ] )
            {
              verticalArrowTimers[ i ] = 5;
              enemyArrowShown[ i ] = true;
            }
          } else
          if( ey > screenHeight - viewY )
          {
            if( ey - screenHeight + viewY < distance || distance == 0 )
            {
              side = 0;
              ex = ( enemies[ i ].x >> 8 ) - cameraX + ( enemies[ i ].width >> 8 >> 1 );
            }
            if( ey < screenHeight - viewY + ( arrowRange >> 1 ) )
              near = true;
            ey = screenHeight;
            if( verticalArrowTimers[ i ] <= 0 && !enemyArrowShown[ i ] )
            {
              verticalArrowTimers[ i ] = 5;
              enemyArrowShown[ i ] = true;
            }
          }
          if( ( tick & 7 ) > 3 && near )
          {
            if( side == 2 )
              fillTriangle( g, ex, ey, ex + 10, ey - 5, ex + 10, ey + 5, 16711680, -1 );
            else
            if( side == 3 )
              fillTriangle( g, ex, ey - 5, ex, ey + 5, ex + 10, ey, 16711680, -1 );
            else
            if( side == 1 )
              fillTriangle( g, ex - 5, ey + 10, ex, ey, ex + 5, ey + 10, 16711680, -1 );
            else
            if( side == 0 )
              fillTriangle( g, ex - 5, ey - 10, ex, ey, ex + 5, ey - 10, 16711680, -1 );
          } else
          if( !near )
          {
            if( side == 2 )
              fillTriangle( g, ex, ey, ex + 10, ey - 5, ex + 10, ey + 5, 16711680, -1 );
            else
            if( side == 3 )
              fillTriangle( g, ex, ey - 5, ex, ey + 5, ex + 10, ey, 16711680, -1 );
            else
            if( side == 1 )
              fillTriangle( g, ex - 5, ey + 10, ex, ey, ex + 5, ey + 10, 16711680, -1 );
            else
            if( side == 0 )
              fillTriangle( g, ex - 5, ey - 10, ex, ey, ex + 5, ey - 10, 16711680, -1 );
          }
        } else
        {
          // Enemies out of range, inactive or returning reset their shown flag and vertical timer.
          enemyArrowShown[ i ] = false;
          verticalArrowTimers[ i ] = 0;
        }
      } else
      {
        enemyArrowShown[ i ] = false;
        verticalArrowTimers[ i ] = 0;
      }
    }

  }

  /**
   * Four 2-pixel bars forming a small ring at the given world point, turned into screen space by
   * subtracting the camera.
   */
  private void paintPowerRing( Graphics g, int x, int y )
  {
    int ringX = x + ( player.width >> 8 >> 2 ) - cameraX;
    int ringY = y - cameraY;
    g.setColor( game.palette[ 17 ] );
    g.fillRect( ringX + ( cellWidth >> 3 ), ringY, cellWidth >> 1, 2 );
    g.fillRect( ringX + ( cellWidth >> 3 ), ringY + ( cellHeight >> 3 ), cellWidth >> 1, 2 );
    g.fillRect( ringX, ringY + ( cellHeight >> 4 ), cellWidth >> 3, 2 );
    g.fillRect( ringX + ( cellWidth >> 1 ) + ( cellWidth >> 3 ), ringY + ( cellHeight >> 4 ), cellWidth >> 3, 2 );
  }

  /**
   * Forwards to the level, passing false whatever flag is given.
   */
  private boolean isBlocked( int cell, boolean flag )
  {
    return level.isBlocked( cell, false );
  }

  /**
   * Switches mode after preparing what the new state needs, resetting tick. Case 2 builds a whole
   * stage and must run before the first update or paint; the other cases adjust an existing stage.
   */
  public final void setState( int newState )
  {
    tick = 0;
    switch( newState )
    {
    case 0:
      idleTicks = 0;
      frameTicks = 0L;
      break;

    case 2:
    {
      chaseEnemy = 0;
      chaseActive = false;
      elapsedTicks = 0;
      totalTicks = cols;
      stage++;
      // Stages past 10 wrap: stage 11 uses layout 1, and stage 20 gives 0, which the default also
      // maps to layout 1.
      int levelNo = stage;
      if( levelNo > 10 )
        levelNo %= 10;
      if( game.demoMode && levelNo >= 2 )
      {
        game.showScreen( 42 );
      } else
      {
        if( tileMap != null )
          tileMap = null;
        switch( levelNo )
        {
        case 1:
          tileMap = new TileMap( game, "LFP1", viewWidth, viewHeight, tileSheetImage );
          break;
        case 2:
          tileMap = new TileMap( game, "LFP2", viewWidth, viewHeight, tileSheetImage );
          break;
        case 3:
          tileMap = new TileMap( game, "LFP3", viewWidth, viewHeight, tileSheetImage );
          break;
        case 4:
          tileMap = new TileMap( game, "LFP4", viewWidth, viewHeight, tileSheetImage );
          break;
        case 5:
          tileMap = new TileMap( game, "LFP5", viewWidth, viewHeight, tileSheetImage );
          break;
        case 6:
          tileMap = new TileMap( game, "LFP6", viewWidth, viewHeight, tileSheetImage );
          break;
        case 7:
          tileMap = new TileMap( game, "LFP7", viewWidth, viewHeight, tileSheetImage );
          break;
        case 8:
          tileMap = new TileMap( game, "LFP8", viewWidth, viewHeight, tileSheetImage );
          break;
        case 9:
          tileMap = new TileMap( game, "LFP9", viewWidth, viewHeight, tileSheetImage );
          break;
        case 10:
          tileMap = new TileMap( game, "LFP10", viewWidth, viewHeight, tileSheetImage );
          break;
        default:
          tileMap = new TileMap( game, "LFP1", viewWidth, viewHeight, tileSheetImage );
          break;
        }

        // tileData keeps the untouched tiles so blasted cells can be restored later.
        tileMapWidth = tileMap.widthInTiles;
        tileData = new short[ tileMapWidth * tileMap.heightInTiles ];
        short[] tiles = tileMap.tiles;
        for( int i = 0; i < tiles.length; i++ )
          tileData[ i ] = tiles[ i ];

        // Spawn period falls by 20 per stage, from 140 at stage 1 to 0 at stage 8; the floor below
        // raises anything under 20 to 20.
        switch( stage )
        {
        case 1:
          spawnInterval = 140;
          break;

        case 2:
          spawnInterval = 120;
          break;

        case 3:
          spawnInterval = 100;
          break;

        case 4:
          spawnInterval = 80;
          break;

        case 5:
          spawnInterval = 60;
          break;

        case 6:
          spawnInterval = 40;
          break;

        case 7:
          spawnInterval = 20;
          break;

        case 8:
          spawnInterval = 0;
          break;

        default:
          spawnInterval = 20;
          break;
        }

        if( bonusCells == null )
          bonusCells = new int[ 4 ];
        // These cells are marked as type 16 in the level once it is built.
        bonusCells[ 0 ] =  46;
        bonusCells[ 1 ] =  58;
        bonusCells[ 2 ] = 226;
        bonusCells[ 3 ] = 238;
        if( spawnInterval <= 20 )
          spawnInterval = 20;
        spawnCountdown = spawnInterval;
      }

      allCovered = false;
      allOpened = false;
      // The camera starts at centre x and the bottom of the world plus viewY, the end where
      // startOnTop places the player.
      tileMap.scrollX = 0;
      tileMap.scrollY = 0;
      slideTarget = slideBaseY;
      tileMap.scrollByX( slideBaseX );
      tileMap.scrollByY( slideTarget + viewY );
      cameraX = tileMap.scrollX;
      cameraY = tileMap.scrollY;
      phaseActive = false;

      // Level cell types come from the tile map through buildCellTypes.
      level = new Level( buildCellTypes() );
      level.cols = cols;
      level.rows = rows;
      cellCount = level.cellCount;

      for( int i = 0; i < bonusCells.length; i++ )
        level.setCell( bonusCells[ i ], 16 );

      for( int cell = 0; cell < cellCount; cell++ )
        if( level.getCellType( cell ) == 4 )
          exitCell = cell;

      if( distances == null )
        distances = new int[ cellCount ];
      if( player == null )
        player = new Player( game, viewY );
      player.startOnTop = true;
      player.setLevel( level );
      player.reset( false );
      player.setCamera( cameraX, cameraY );
      lastPlayerX = player.x >> 8;
      lastPlayerY = player.y >> 8;
      if( neighborOffsets == null )
      {
        neighborOffsets = player.neighborOffsets;
      }
      if( enemies == null )
        enemies = new Player[ enemyCount ];
      // Enemies carry over between stages; their baseSpeed drops by one per stage but not below
      // 13, which makes the per-tick step larger.
      if( enemies != null && enemies[ 0 ] != null )
      {
        for( int i = 0; i < enemyCount; i++ )
        {
          Player enemy = enemies[ i ];
          enemy.baseSpeed--;
          if( enemy.baseSpeed <= 13 )
            enemy.baseSpeed = 13;
        }

      } else
      {
        for( int i = 0; i < enemyCount; i++ )
          enemies[ i ] = new Player( game, viewY );

      }
      for( int i = 0; i < enemyCount; i++ )
      {
        enemies[ i ].setLevel( level );
        enemies[ i ].reset( true );
        enemies[ i ].setCamera( cameraX, cameraY );
        enemies[ i ].nextCell = exitCell;
        enemies[ i ].scatterMode = true;
        enemies[ i ].setTargetMap( level.cells );
        arrowRange = enemies[ i ].width >> 8 << 2;
      }

      homeCell = enemies[ 0 ].startCell;
      if( scatterCorners == null )
        scatterCorners = new int[ enemyCount ];
      if( scatterMap == null )
        scatterMap = new int[ cellCount ];
      // Scatter corners come from cell types 5 to 8; a type missing from the layout leaves that
      // corner at its earlier value, 0 on the first stage.
      for( int cell = 0; cell < cellCount; cell++ )
        if( level.getCellType( cell ) == 5 )
        {
          scatterCorners[ 0 ] = cell;
          enemies[ 0 ].kind = 5;
          enemies[ 0 ].scatterDone = false;
        } else
        if( level.getCellType( cell ) == 6 && enemyCount > 1 )
        {
          scatterCorners[ 1 ] = cell;
          enemies[ 1 ].kind = 6;
          enemies[ 1 ].scatterDone = false;
        } else
        if( level.getCellType( cell ) == 7 && enemyCount > 2 )
        {
          scatterCorners[ 2 ] = cell;
          enemies[ 2 ].kind = 7;
          enemies[ 2 ].scatterDone = false;
        } else
        if( level.getCellType( cell ) == 8 && enemyCount > 3 )
        {
          scatterCorners[ 3 ] = cell;
          enemies[ 3 ].kind = 8;
          enemies[ 3 ].scatterDone = false;
        }

      if( seenCells == null )
        seenCells = new int[ cellCount ];
      // seenCells starts at 0 only for cells that hold a dot.
      for( int cell = 0; cell < cellCount; cell++ )
      {
        int type = level.getCellType( cell );
        if( !isBlocked( cell, false ) && type != 3 && type != 16 && cell != player.cell )
          seenCells[ cell ] = 0;
        else
          seenCells[ cell ] = 1;
      }

      // move letters that ended up on walls to free cells
      for( int i = 0; i < pendingCells.length; i++ )
      {
        if( pendingCells[ i ] >= 0 )
        {
          int cell = pendingCells[ i ];
          int type = level.getCellType( cell );
          if( isBlocked( cell, false ) || type == 3 || type == 4 || type == 16 )
          {
            boolean placed = false;
            while( !placed )
            {
              int candidate = game.random( cols * rows );
              int candidateType = level.getCellType( candidate );
              // A replacement must be open, not type 3, 4 or 16, away from home and spaced 4 rows
              // or columns from the other letters, as for fresh spawns.
              if( !isBlocked( candidate, false ) && candidateType != 3 && candidateType != 4 && candidateType != 16 )
              {
                if( enemies == null || candidate != homeCell )
                {
                  placed = true;
                  for( int k = 0; k < pendingCells.length; k++ )
                    if( pendingCells[ i ] == candidate )
                      placed = false;

                  for( int k = 0; k < pendingCells.length; k++ )
                  {
                    if( pendingCells[ k ] != -1 )
                    {
                      int otherCol = pendingCells[ k ] % cols;
                      int otherRow = pendingCells[ k ] / cols;
                      int col = candidate % cols;
                      int row = candidate / cols;
                      if( GameCore.abs( otherCol - col ) < 4 && GameCore.abs( otherRow - row ) < 4 )
                      {
                        placed = false;
                        break;
                      }
                    }
                  }
                }
                if( placed )
                  pendingCells[ i ] = candidate;
              }
            }
          }
        }
      }

      // Placed letters do not count as dots.
      for( int i = 0; i < spawnedCount; i++ )
      {
        int letter = cellOrder[ i ];
        int cell = pendingCells[ i ];
        if( !collected[ letter ] && cell >= 0 )
          seenCells[ cell ] = 1;
      }

      if( extraCells == null )
        extraCells = new int[ 10 ];
      int pillCount = extraCells.length;
      // Ten pills go on random open cells other than the player's start and placed letters; they
      // are spaced like letters until tries reaches cols * rows + cols, 315, after which spacing
      // is no longer enforced.
      for( int pill = 0; pill < pillCount; pill++ )
      {
        int tries = 0;
        boolean placed = false;
        while( !placed )
        {
          tries++;
          int cell = game.random( cols * rows );
          int type = level.getCellType( cell );
          if( !isBlocked( cell, false ) && type != 3 && type != 4 && type != 16 && cell != player.cell )
          {
            placed = true;
            for( int k = 0; k < pill; k++ )
            {
              int otherCol = extraCells[ k ] % cols;
              int otherRow = extraCells[ k ] / cols;
              int col = cell % cols;
              int row = cell / cols;
              boolean close = GameCore.abs( otherCol - col ) < 4 && GameCore.abs( otherRow - row ) < 4;
              if( close && tries < cols * rows + cols )
              {
                placed = false;
                break;
              }
            }

            for( int k = 0; k < spawnedCount; k++ )
            {
              if( cell == pendingCells[ k ] )
              {
                placed = false;
                break;
              }
            }

            if( placed )
            {
              extraCells[ pill ] = cell;
              seenCells[ cell ] = 1;
            }
          }
        }
      }

      // All enemies start inactive; the release code lets them out one at a time once past
      // halfway.
      releaseTimer = 0;
      for( int i = 0; i < enemyCount; i++ )
      {
        enemies[ i ].active = false;
      }

      refreshDistances = true;
      alarmCount = 0;
      warnTicks = game.random( 10 ) + 8;
      comboMultiplier = 1;
      resetCombo();
      // Starting comboTimeout at 180 keeps the timeout from firing on the first tick.
      comboTimeout = 180;
      warned = true;
      endingShown = false;
      gameOver = false;
      powerTicks = 0;
      powerActive = false;
      for( int i = 0; i < enemyCount; i++ )
      {
        sideArrowTimers[ i ] = 0;
        verticalArrowTimers[ i ] = 0;
        enemyArrowShown[ i ] = false;
      }

      // Each cell still holding a dot, other than types 14 and 4, gets its dot tiles in the six
      // tile rows below the top two, as three bands of two rows; the value parses as ((strip + 48)
      // << 8) | (tileSize * band + tx).
      for( int cell = 0; cell < seenCells.length; cell++ )
      {
        int type = level.getCellType( cell );
        if( seenCells[ cell ] == 0 && type != 14 && type != 4 )
        {
          int tileX = cell % cols * tileSize;
          int tileY = cell / cols * tileSize + 2;
          for( int band = 0; band < 3; band++ )
          {
            for( int strip = 0; strip < 2; strip++ )
            {
              for( int tx = 0; tx < tileSize; tx++ )
                tileMap.setTile( tileX + tx, tileY + ( ( band << 1 ) + strip ), strip + 48 << 8 | tileSize * band + tx );

            }

          }

        }
      }

      // The door halves start side by side, centred under the home cell, and the alarm eyes sit at
      // the bottom edge of that cell.
      doorDrawX = cellX( homeCell ) + ( cellWidth - doorImage.getWidth() >> 1 );
      doorDrawY = ( homeCell / cols + 1 ) * cellHeight - ( cellHeight - doorImage.getHeight() >> 1 ) + viewY;
      doorDrawX2 = cellX( homeCell ) + ( cellWidth - doorImage.getWidth() >> 1 ) + doorImage.getWidth();
      alarmX = cellX( homeCell ) + ( cellWidth - 8 >> 1 );
      alarmY = ( homeCell / cols + 1 ) * cellHeight + viewY;

      fadingIn = true;
      introTicks = 0;
      playerDead = false;
      cycleDone = false;
      animCount = 0;
      pulseLift = 0;
      pulseRising = false;
      pulseCount = 0;
      showHint( 21 );
      break;
    }

    // Restart at the other end at once: startOnTop flips, the camera jumps without a slide, and
    // player and enemies are reset.
    case 9:
      if( player.startOnTop )
      {
        player.startOnTop = false;
        slideTarget = 0;
      } else
      {
        player.startOnTop = true;
        slideTarget = slideBaseY + viewY;
      }
      tileMap.scrollByX( slideBaseX - cameraX );
      tileMap.scrollByY( slideTarget - cameraY );
      cameraX = tileMap.scrollX;
      cameraY = tileMap.scrollY;
      resetPlayer();
      gameOver = false;
      fadingIn = false;
      fadingOut = false;
      break;

    // Stage clear: die() is called on each enemy that is active, outside home, not parked and not
    // dying, and the bounce counters restart.
    case 10:
      for( int i = 0; i < enemyCount; i++ )
      {
        if( !enemies[ i ].isDying() && !enemies[ i ].parked && enemies[ i ].active && enemies[ i ].cell != homeCell )
          enemies[ i ].die();
      }

      pulseLift = 0;
      pulseRising = false;
      pulseCount = 0;
      break;

    // Starts the halfway slide from the current camera to centre x and half the bottom limit,
    // keeping the offsets for the return leg.
    case 11:
      slideDone = false;
      slideStartX = ( scrollTargetX = slideBaseX - cameraX );
      slideStartY = ( scrollTargetY = ( slideBaseY >> 1 ) - cameraY );
      scrollTicks = 10;
      enemyMoves = 0;
      slideActive = true;
      break;

    default:
      break;
    }
    // state is assigned only after the preparation above.
    this.state = newState;
  }

  public final int getType()
  {
    return 2;
  }

  public final Image getHeadImage()
  {
    return headImage;
  }

  public final int getSlotCount()
  {
    return 6;
  }

  public final int getStartY()
  {
    return 51;
  }

  public final int getStartX()
  {
    return 57;
  }

  public final int[] getSlotFlags()
  {
    return SLOT_FLAGS;
  }

  public final Image[] getItemImages()
  {
    return itemImages;
  }

  public final Image[] getItemBonusImages()
  {
    return itemBonusImages;
  }

  /**
   * Applies items 0 to 5: 0 arms a bomb at the player's cell, 1 and 4 are effects on the player, 2
   * goes to every enemy, 3 to each enemy not yet frozen, and 5 starts a rampage with four Effect
   * objects leaving the player's cell, one per direction. Items 2 and 3 also trigger the flash.
   */
  public final void onAction( int item )
  {
    switch( item )
    {
        case 0:
        showTarget = true;
        targetCell = player.cell;
        blinkTimer = 15;
        break;

        case 1:
        player.applyEffect( 1 );
        return;

        case 2:
        for( int i = 0; i < enemyCount; i++ )
            enemies[ i ].applyEffect( 2 );

        flashPending = true;
        return;

        case 3:
        for( int j = 0; j < enemyCount; j++ )
            if( !enemies[ j ].frozen )
            {
                enemies[ j ].applyEffect( 3 );
                flashPending = true;
            }

        break;

        case 4:
        player.applyEffect( 4 );
        return;

        case 5:
        player.applyEffect( 5 );
        effects = new Effect[ 4 ];
        for( int k = 0; k < 4; k++ )
        {
            effects[ k ] = new Effect( game, cellWidth, k, level );
            int cellLeft = player.cell % cols * cellWidth;
            int cellTop = player.cell / cols * cellHeight + viewY;
            // Effect positions are shifted left 8 bits like sprite positions and centred in the
            // player's cell.
            effects[ k ].x = cellLeft + ( cellWidth - effects[ k ].image.getWidth() >> 1 ) << 8;
            effects[ k ].y = cellTop + ( cellHeight - effects[ k ].image.getWidth() >> 1 ) << 8;
            effects[ k ].cell = player.cell;
            effects[ k ].setDirection( k );
        }

        break;

        default:
        break;
    }
  }

  /**
   * Refuses any item while the player or an enemy has an effect running or a bomb is pending;
   * items 2 and 3 also wait for halfway, when enemies are out, and item 5 waits for the current
   * rampage to end.
   */
  public final boolean canSwitch( int item )
  {
    if( player.effectTicks > 0 || showTarget || inTargeting )
        return false;
    for( int i = 0; i < enemyCount; i++ )
        if( enemies[ i ].effectTicks > 0 )
            return false;

    switch( item )
    {
        default:
        break;

        case 0:
        if( showTarget || inTargeting )
            return false;
        break;

        case 2:
        if( elapsedTicks <= ( totalTicks >> 1 ) )
            return false;
        break;

        case 3:
        if( elapsedTicks <= ( totalTicks >> 1 ) )
            return false;
        break;

        case 5:
        if( player.rampage )
            return false;
        break;
    }
    return true;
  }

  public final boolean getReady( int item )
  {
    // True only for items 0 and 2.
    return item == 0 || item == 2;
  }

  public final int getState()
  {
    return state;
  }

  private void addScore( int points )
  {
    score += points;
  }

  public final int getScore()
  {
    return score;
  }

  public final void setScore( int value )
  {
    score = value;
  }

  public final int getLives()
  {
    return lives;
  }

  /**
   * Counts into livesLost, inherited from Screen.
   */
  private void countLostLife()
  {
    livesLost++;
  }

  public final void setLives( int value )
  {
    lives = value;
  }

  /**
   * During rampage a cell recorded in animCells gets its blast type back, so an enemy passing
   * through does not undo it; otherwise the level resets the cell.
   */
  private void restoreCell( int cell )
  {
    boolean found = false;
    if( player.rampage )
    {
      for( int i = 0; i < animCount; i++ )
      {
        if( cell != animCells[ i ][ 0 ] )
          continue;
        level.setCell( cell, animCells[ i ][ 1 ] );
        found = true;
      }

    }
    if( !found )
      level.resetCell( cell );
  }

  /**
   * Reads one type per cell from the low byte of the tile type of the top-left tile of its 8 by 8
   * block: cell 16, column 1 row 1, reads tile (8, 8). Blocks outside the tile map give -1.
   */
  private int[] buildCellTypes()
  {
    int[] cellTypes = new int[ cols * rows ];
    for( int cell = 0; cell < cols * rows; cell++ )
    {
      int col = cell % cols * tileSize;
      int row = cell / cols * tileSize;
      cellTypes[ cell ] = col >= 0 && row >= 0 && col < tileMap.widthInTiles && row < tileMap.heightInTiles
          ? tileMap.tileTypes[ col + row * tileMap.widthInTiles ] & 0xff : -1;
    }
    return cellTypes;
  }

  /**
   * Draws the halfway countdown box until endingShown, then the off-screen enemy arrows unless a
   * menu or an end state is showing.
   */
  public final void paintHud( Graphics g )
  {
    if( !endingShown )
    {
      g.setClip( viewX, viewY, screenWidth, screenHeight );
      int i = screenWidth - ( screenWidth >> 2 ) >> 1;
      int j = screenHeight - barHeight;
      g.setColor( game.palette[ 9 ] );
      g.fillRect( i, j, screenWidth >> 2, barHeight << 1 );
      // Seconds count down from 8 at elapsedTicks 0 to 0 at halfway; single digits get a leading
      // zero, so 8 shows as 00:08.
      int seconds = ( totalTicks >> 1 ) - elapsedTicks + 1;
      String s = "00:" + seconds;
      if( seconds < 10 )
        s = "00:0" + seconds;
      game.drawText( g, s, screenWidth - game.textWidth( s, 1, 6 ) >> 1, j + ( barHeight - game.smallFontHeight >> 1 ), 1, 6, 0, 0 );
    }
    if( game.menuState != 13 && state != 8 && state != 10 && state != 7 )
      paintEnemyArrows( g );
  }

  /**
   * Draws a help icon at height y: 3 a pill with a dot, 4 the enemy house with door halves and
   * blinking eyes, 6 the first enemy's sprite, and 18 an image with the power ring.
   */
  public final void paintIcon( Graphics g, int y, int icon )
  {
    g.setClip( viewX, viewY, viewWidth, viewHeight );
    switch( icon )
    {
    case 3:
    {
      int pillWidth = pillImage.getWidth();
      int pillHeight = pillImage.getHeight();
      int pillX = screenWidth - pillWidth + ( dotImage.getWidth() >> 1 ) >> 1;
      g.drawImage( pillImage, pillX, y, 20 );
      int dotX = pillX - ( dotImage.getWidth() >> 1 );
      g.drawImage( dotImage, dotX, y + ( pillHeight - dotImage.getHeight() ), 20 );
      return;
    }

    case 4:
    {
      int iconX = screenWidth - ( cellWidth >> 1 ) >> 1;
      int doorHeight = doorImage.getHeight();
      g.setColor( game.palette[ 2 ] );
      fillTriangle( g, iconX, y + ( doorHeight >> 2 ), iconX + ( cellWidth >> 2 ), y, iconX + ( cellWidth >> 1 ), y + ( doorHeight >> 2 ), 0, -1 );
      g.fillRect( iconX, y + ( doorHeight >> 2 ), cellWidth >> 1, doorHeight - ( doorHeight >> 2 ) );
      warnTicks--;
      g.setColor( game.palette[ 8 ] );
      int eyeX = screenWidth - 6 >> 1;
      int eyeY = y + ( doorHeight >> 2 ) + 1;
      g.fillRect( eyeX, eyeY, 3, 3 );
      g.fillRect( eyeX + 5, eyeY, 3, 3 );
      if( warnTicks <= 0 )
        if( -warnTicks <= 3 )
        {
          g.setColor( game.palette[ 2 ] );
          g.fillRect( eyeX, eyeY, 9, -warnTicks );
        } else
        {
          warnTicks = game.random( 30 ) + 50;
        }
      int leftDoor = iconX - doorImage.getWidth();
      g.setClip( leftDoor + ( doorImage.getWidth() >> 1 ), y, doorImage.getWidth() >> 1, doorHeight );
      g.drawImage( doorImage, leftDoor, y, 20 );
      int rightDoor = iconX + ( cellWidth >> 1 );
      g.setClip( rightDoor, y, doorImage.getWidth() >> 1, doorImage.getHeight() );
      g.drawImage( doorImage, rightDoor, y, 20 );
      g.setClip( viewX, viewY, viewWidth, viewHeight );
      return;
    }

    case 6:
    {
      int enemyX = screenWidth - enemies[ 0 ].bodyImage.getWidth() >> 1;
      g.setClip( viewX, y, viewWidth, ( enemies[ 0 ].topImage.getHeight() >> 1 ) + enemies[ 0 ].bodyImage.getHeight() );
      g.drawImage( enemies[ 0 ].bodyImage, enemyX, y + ( enemies[ 0 ].topImage.getHeight() >> 1 ) - ( enemies[ 0 ].topImage.getHeight() >> 3 ), 20 );
      g.drawImage( enemies[ 0 ].topImage, enemyX, y, 20 );
      return;
    }

    case 18:
    {
      Image img = game.loadImage( "HHF" );
      int imageX = screenWidth - img.getWidth() >> 1;
      g.setClip( viewX, viewY, viewWidth, viewHeight );
      g.drawImage( img, imageX, y - ( img.getHeight() >> 3 ), 20 );
      // paintPowerRing subtracts the camera, so the camera is added back here to draw at a screen
      // position.
      paintPowerRing( g, imageX + ( img.getWidth() >> 4 ) + cameraX, y - ( img.getHeight() >> 2 ) + cameraY );
      break;
    }

    default:
      break;
    }
  }

  public final boolean isReady()
  {
    return true;
  }

  /**
   * Restores the board for a respawn: blasted cells and their tiles, effects stopped, player and
   * enemies reset after their marked cells are cleared, and bomb, combo, power and playerDead
   * cleared.
   */
  private void resetPlayer()
  {
    if( effects != null )
    {
      if( animCount > 0 )
      {
        for( int i = 0; i < animCount; i++ )
        {
          int cell = animCells[ i ][ 0 ];
          animCells[ i ][ 0 ] = -1;
          animCells[ i ][ 1 ] = -1;
          level.resetCell( cell );

          int tileX = cell % cols * tileSize;
          int tileY = cell / cols * tileSize;
          if( cell / cols < rows - 1 )
            tileY += 2;
          for( int ty = 0; ty < tileSize; ty++ )
          {
            for( int tx = 0; tx < tileSize; tx++ )
            {
              int x = tileX + tx;
              int y = tileY + ty;
              tileMap.setTile( x, y, getOriginalTile( x, y ) );
            }

          }

        }

        animCount = 0;
      }
      for( int l = 0; l < 4; l++ )
      {
        effects[ l ].active = false;
        effects[ l ].timer = 0;
      }

    }
    player.reset( false );
    player.setCamera( cameraX, cameraY );
    lastPlayerX = player.x >> 8;
    lastPlayerY = player.y >> 8;

    for( int i = 0; i < enemyCount; i++ )
    {
      level.resetCell( enemies[ i ].cell );
      level.resetCell( enemies[ i ].nextCell );
      enemies[ i ].reset( true );
      enemies[ i ].setCamera( cameraX, cameraY );
    }

    showTarget = false;
    inTargeting = false;
    blinkTimer = 0;
    comboMultiplier = 1;
    resetCombo();
    comboTimeout = 0;
    cycleDone = false;
    powerActive = false;
    powerTicks = 0;
    playerDead = false;
    pulseLift = 0;
    pulseRising = false;
    pulseCount = 0;
  }

  public final int getBombState()
  {
    // Gives -1 with no bomb, and 1 while the target marker or blast is live.
    if( !showTarget && !inTargeting )
      return -1;
    return 1;
  }

  /**
   * col and row are tile coordinates in the saved copy.
   */
  private int getOriginalTile( int col, int row )
  {
    return tileData[ col + row * tileMapWidth ];
  }

  /**
   * The player's remaining effect time if positive, otherwise the largest enemy value above it, so
   * 0 when no effect is running.
   */
  public final int getEffectTicks()
  {
    int ticks = player.effectTicks;
    if( ticks <= 0 )
    {
      for( int i = 0; i < enemyCount; i++ )
        if( enemies[ i ].effectTicks > ticks )
          ticks = enemies[ i ].effectTicks;

    }
    return ticks;
  }

  /**
   * Pixel left of a cell: cell 47 is column 2, giving 128 with 64-pixel cells; cellY gives 192 for
   * its row 3 and leaves out viewY, which callers add.
   */
  private int cellX( int cell )
  {
    return cell % cols * cellWidth;
  }

  private int cellY( int cell )
  {
    return cell / cols * cellHeight;
  }
}
