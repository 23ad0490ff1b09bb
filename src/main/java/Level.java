/*
 * Holds one playfield as a grid of 16-pixel tile codes and draws the part of it that is on screen.
 * loadLevel picks the map source for the level number, copies that map into tiles through
 * loadTiles, and sets the try count and five lines of intro text; it then resets the scroll state
 * and leaves drawing off until setActive(true) is called. The scroll methods move a pixel offset
 * and derive the first visible row or column from it. paint combines those with the viewport size
 * from setViewport so that only cells on screen are drawn. clear drops the map, the text and the
 * map holders.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Map size in tiles, not pixels; tiles is indexed with the row (y) first.
     */
    int height = 0;
    int width = 0;
    private boolean active = false;
    
    int pixelWidth;
    int pixelHeight;
    /**
     * -1 for levels 0 to 8 and for level 23, otherwise the number of tries that loadLevel gives
     * the level.
     */
    int tries = 0;
    /**
     * Scratch value for paint, holding the code of the cell being drawn.
     */
    int tile;
    
    /**
     * Set only by setViewport; while both are 0, the loops in paint run zero times and nothing is
     * drawn.
     */
    int viewportColumns;
    int viewportRows;
    /**
     * Copies of scrollX and scrollY, subtracted from each cell's position in paint.
     */
    int paintOffsetX;
    int paintOffsetY;

    /**
     * Counted by loadTiles and zeroed by loadLevel before each load; nothing in this class lowers
     * it.
     */
    int pickupCount = 0;
    /**
     * Null before the first loadLevel and after clear.
     */
    private short[][] tiles = null;
    
    /**
     * loadLevel keeps at most one of these three holders, the one for the level's range. The map
     * arrays themselves are read through static fields.
     */
    private TutorialMaps tutorialMaps = null;
    private ParseTables jouninMaps = null;
    private HardLevelMaps kageMaps = null;
    private int scrollY;
    private int firstRow;
    /**
     * scrollX and firstColumn act as the horizontal scroll position in pixels and in whole tiles;
     * scrollY and firstRow do the same vertically.
     */
    private int scrollX;
    private int firstColumn;
    
    /**
     * The five lines of intro text for the loaded level, all set together by loadLevel.
     */
    private String line1 = null;
    private String line2 = null;
    private String line3 = null;
    private String line4 = null;
    private String line5 = null;
    
    private Image tileImage = null;
    
    /**
     * The tile strip image is loaded once per Level. A load failure is caught, which leaves
     * tileImage null.
     */
    public Level() throws Exception {
    	try {
    		if(tileImage == null)tileImage = Image.createImage("/g.png");
    	} catch (Exception e) {
    		
    	}
    	
    }
    
    public final void setActive(boolean isOn) {
        active = isOn;
    }
    
    /**
     * Resets text, pickups and drawing before choosing the map, so any level number without a case
     * below keeps tiles null and the text lines null.
     */
    public final void loadLevel(int level) throws Exception {
    	setActive(false);
    	tiles = null;
    	pickupCount = 0;
    	
    	line1 = null;
    	line2 = null;
    	line3 = null;
    	line4 = null;
    	line5 = null;
    	
    	// Levels 0 to 8 use TutorialMaps, 9 to 15 use ParseTables and 16 to 23 use HardLevelMaps;
    	// the other two holders are dropped.
    	if(level < 9) {
    		if(jouninMaps != null) jouninMaps = null;
    		if(kageMaps != null) kageMaps = null;
    		tutorialMaps = null;
    		tutorialMaps = new TutorialMaps();
    	} else if(level < 16) {
    		if(tutorialMaps != null) tutorialMaps = null;
    		if(kageMaps != null) kageMaps = null;
    		jouninMaps = null;
    		jouninMaps = new ParseTables();
    	} else if(level < 24) {
    		if(tutorialMaps != null) tutorialMaps = null;
    		if(jouninMaps != null) jouninMaps = null;
    		kageMaps = null;
    		kageMaps = new HardLevelMaps();
    	}
    	
    	// In each case, height and width must match the size of the map array passed, because
    	// loadTiles reads every index below them.
    	switch(level) {
    		case 0:
    		{
    			height = 15;
        		width = 15;
        		tries = -1;
        		loadTiles(height, width, TutorialMaps.mapA);
                line1 = "Welcome, young one! I'm";
                line2 = "Sensei Jin. Tiny will first";
                line3 = "learn how to move like a";
                line4 = "ninja. Hitting walls will";
                line5 = "change his direction.";
    			break;
    		}
    		case 1:
    		{
    			height = 20;
	    		width = 20;
	    		tries = -1;
	    		loadTiles(height, width, TutorialMaps.mapB);
	            line1 = "Agility and speed are a";
	            line2 = "ninja's greatest weapons.";
	            line3 = "Press FIRE when Tiny is";
	            line4 = "over the blue JUMP icons";
	            line5 = "to make him jump.";
	            break;
    		}
    		case 2:
    		{
    			height = 20;
    			width = 20;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapC);
	            line1 = "Look before you leap. A";
	            line2 = "ninja must be aware of";
	            line3 = "his surroundings at all";
	            line4 = "times. If Tiny lands on";
	            line5 = "a spike, he will die...";
    			break;
    		}
    		case 3:
    		{
    			height = 20;
    			width = 20;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapD);
	            line1 = "A ninja must have quick";
	            line2 = "reflexes. Ask yourself:";
	            line3 = "'What would a ninja do";
	            line4 = "to scale this wall?'";
	            line5 = "Tiny can do it...";
    			break;
    		}
    		case 4:
    		{
    			height = 25;
    			width = 25;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapE);
                line1 = "Tiny uses 100 STARS";
                line2 = "to regenerate when he";
                line3 = "dies. Only press FIRE";
                line4 = "if Tiny is over an icon";
                line5 = "or he will lose 10 stars.";
    			break;
    		}
    		case 5:
    		{
    			height = 20;
    			width = 20;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapF);
                line1 = "Perfect timing is part";
                line2 = "of a ninja's arsenal.";
                line3 = "Tiny will not react in";
                line4 = "the same way every";
                line5 = "time FIRE is pressed.";
    			break;
    		}
    		case 6:
    		{
    			height = 20;
    			width = 20;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapG);
                line1 = "Sometimes there may be";
                line2 = "more than one way to";
                line3 = "reach the goal. The";
                line4 = "more difficult path is";
                line5 = "usually more rewarding.";
    			break;
    		}
    		case 7:
    		{
    			height = 25;
    			width = 25;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapH);
                line1 = "Tiny has completed his";
                line2 = "Chuunin training! Sensei";
                line3 = "Shu will take over, but";
                line4 = "first Tiny must survive";
                line5 = "the next 2 levels...";
    			break;
    		}
    		case 8:
    		{
    			height = 25;
    			width = 25;
    			tries = -1;
    			loadTiles(height, width, TutorialMaps.mapI);
                line1 = "Very nicely done! Tiny";
                line2 = "is beginning to move";
                line3 = "like a true ninja. This";
                line4 = "will be his last test";
                line5 = "at Chuunin level...";
    			break;
    		}
    		case 9:
    		{
    			height = 20;
    			width = 20;
    			tries = 6;
    			loadTiles(height, width, ParseTables.stateTableA);
                line1 = "Tiny has proven himself";
                line2 = "worthy and has been";
                line3 = "promoted to Jounin Rank.";
                line4 = "Now he must finish this";
                line5 = "level within 6 tries...";
    			break;
    		}
    		case 10:
    		{
    			height = 25;
    			width = 25;
    			tries = 10;
    			loadTiles(height, width, ParseTables.stateTableB);
                line1 = "I am sensei Shu. Tiny";
                line2 = "has surprised me. Didn't";
                line3 = "think he'd make it this";
                line4 = "far... Use the new icon";
                line5 = "to change his direction.";
    			break;
    		}
    		case 11:
    		{
    			height = 20;
    			width = 20;
    			tries = 2;
    			loadTiles(height, width, ParseTables.stateTableC);
                line1 = "Spike Barriers will";
                line2 = "block Tiny's path. Find";
                line3 = "the ORB which matches";
                line4 = "the colour of the Spike";
                line5 = "Barrier to destroy it.";
    			break;
    		}
    		case 12:
    		{
    			height = 25;
    			width = 25;
    			tries = 25;
    			loadTiles(height, width, ParseTables.stateTableD);
                line1 = "An Elite Ninja uses";
                line2 = "both his mind and body";
                line3 = "as weapons. That is";
                line4 = "the power of a";
                line5 = "true Jounin.";
    			break;
    		}
    		case 13:
    		{
    			height = 25;
    			width = 25;
    			tries = 20;
    			loadTiles(height, width, ParseTables.stateTableE);
                line1 = "Perseverance is needed";
                line2 = "in these levels. Once";
                line3 = "a Spike Barrier is";
                line4 = "destroyed, multiple";
                line5 = "routes will be opened.";
    			break;
    		}
    		case 14:
    		{
    			height = 20;
    			width = 20;
    			tries = 12;
    			loadTiles(height, width, ParseTables.stateTableF);
	            line1 = "Tiny has done much";
	            line2 = "better than I expected.";
	            line3 = "There is little more";
	            line4 = "I can teach him at";
	            line5 = "this Jounin level...";
    			break;
    		}
    		case 15:
    		{
    			height = 25;
    			width = 25;
    			tries = 25;
    			loadTiles(height, width, ParseTables.stateTableG);
                line1 = "I was doubtful at first";
                line2 = "but now I know that";
                line3 = "Tiny can become a";
                line4 = "Master... He MUST";
                line5 = "become a Master....";
    			break;
    		}
    		case 16:
    		{
    			height = 24;
    			width = 24;
    			tries = 6;
    			loadTiles(height, width, HardLevelMaps.mapA);
                line1 = "Tiny's most powerful";
                line2 = "attack is his Roll";
                line3 = "attack. The new";
                line4 = "icon triggers his";
                line5 = "Roll attack.";
    			break;
    		}
    		case 17:
    		{
    			height = 24;
    			width = 24;
    			tries = 9;
    			loadTiles(height, width, HardLevelMaps.mapB);
                line1 = "Tiny will";
                line2 = "automatically";
                line3 = "stop his Roll";
                line4 = "attack if he";
                line5 = "touches the X icon.";
    			break;
    		}
    		case 18:
    		{
    			height = 24;
    			width = 24;
    			tries = 25;
    			loadTiles(height, width, HardLevelMaps.mapC);
                line1 = "The creatures in";
                line2 = "the forest have";
                line3 = "only recently";
                line4 = "appeared...";
                line5 = "..It has begun..";
    			break;
    		}
    		case 19:
    		{
    			height = 24;
    			width = 24;
    			tries = 15;
    			loadTiles(height, width, HardLevelMaps.mapD);
                line1 = "Tiny can use";
                line2 = "the Slam move";
                line3 = "to destroy soft";
                line4 = "sand using the";
                line5 = "new icon.";
    			break;
    		}
    		case 20:
    		{
    			height = 24;
    			width = 24;
    			tries = 10;
    			loadTiles(height, width, HardLevelMaps.mapE);
                line1 = "Tiny must use";
                line2 = "the Slam ability";
                line3 = "wisely. falling";
                line4 = "into a sand-trap";
                line5 = "means death.";
    			break;
    		}
    		case 21:
    		{
    			height = 24;
    			width = 24;
    			tries = 4;
    			loadTiles(height, width, HardLevelMaps.mapF);
                line1 = "These last 2";
                line2 = "tests are known";
                line3 = "as the Deadly";
                line4 = "Duo. You'll";
                line5 = "see why...";
    			break;
    		}
    		case 22:
    		{
    			height = 24;
    			width = 24;
    			tries = 3;
    			loadTiles(height, width, HardLevelMaps.mapG);
                line1 = "All of Tiny's";
                line2 = "training has";
                line3 = "led up to this";
                line4 = "point. Give it";
                line5 = "all you've got.";
    			break;
    		}
    		case 23:
    		{
    			height = 24;
    			width = 24;
    			tries = -1;
    			loadTiles(height, width, HardLevelMaps.mapH);
                line1 = "Tanx 4 Playing!";
                line2 = "Look out for";
                line3 = "more of Tiny";
                line4 = "as he learns of";
                line5 = "his destiny!";
    			break;
    		}
    	}
    	// A new map always starts scrolled to its top-left corner.
    	resetCounters();
    	// 16 pixels per tile, so a 25-tile map is 400 pixels across; scrollRight and scrollDown
    	// stop stepping once the scroll reaches these values.
    	pixelWidth  = 16 * width;
    	pixelHeight = 16 * height;
    }
    
    /**
     * Copies the map value by value into a new array, so setTile edits only this copy and never
     * the map array.
     */
    private void loadTiles(int height, int width, short[][] map) {
    	 tiles = new short[height][width];
    	 for(int x = width; --x >= 0;) {
    		 for(int y = height; --y >= 0;) {
    			 // Codes 70 and 84 to 86 are counted as pickups. pickupCount is not cleared here,
    			 // which is why loadLevel zeroes it first.
    			 if(map[y][x] == 70 || (map[y][x] >= 84 && map[y][x] <= 86)) pickupCount++;
    			 tiles[y][x] = map[y][x];
    		 }
    	 }
    }

    public final void resetCounters() {
    	scrollY = 0;
    	scrollX = 0;
    	paintOffsetX = 0;
    	paintOffsetY = 0;
    	firstColumn = 0;
    	firstRow = 0;
    }
    
    /**
     * Returns -1 for any cell off the map; paint skips it because only codes above 0 are drawn.
     */
    public final int getTile(int x, int y) {
        if (x < width && y < height && x >= 0 && y >= 0) {
            return tiles[y][x];
        } else {
            return -1;
        }
    }

    public final void setTile(int x, int y, int type) {
        if (x < width && y < height) {
            // The code is narrowed to short to fit the tile array.
            tiles[y][x] = (short)type;
        }
    }
    
    /**
     * Shift binds looser than plus, so w = 176 gives (192 >> 4) + 1 = 13 columns. The extra tiles
     * cover a cell that is only partly on screen at each edge.
     */
    public final void setViewport(int w, int h) {
        viewportColumns = (w + 16 >> 4) + 1;
        viewportRows = (h + 16 >> 4) + 1;
    }

    /**
     * The bound is checked before the step. The first row comes from the pixel offset, so scrollY
     * = 37 gives firstRow 2 with 5 pixels of that row above the screen.
     */
    public final void scrollUp(int d) {
    	if(scrollY > 0) {
    		scrollY -= d;
    		paintOffsetY = scrollY;
    		firstRow = scrollY >> 4;
    		// Keeps the first row at 0 if a step takes scrollY below zero.
    		if(firstRow < 0) firstRow = 0;
    	}
    }
    
    public final void scrollDown(int h) {
    	if(scrollY < pixelHeight) {
    		scrollY += h;
    		paintOffsetY = scrollY;
    		firstRow = scrollY >> 4;
    		if(firstRow < 0) firstRow = 0;
    	}
    }
    
    /**
     * Horizontal version of scrollUp.
     */
    public final void scrollLeft(int d) {
    	if(scrollX > 0) {
    		scrollX -= d;
    		paintOffsetX = scrollX;
    		firstColumn = scrollX >> 4;
    		if(firstColumn < 0) firstColumn = 0;
    	}
    }
    
    /**
     * Capped by the map's pixel width, the same way scrollDown is capped by its height.
     */
    public final void scrollRight(int s) {
    	if(scrollX < pixelWidth) {
    		scrollX += s;
    		paintOffsetX = scrollX;
    		firstColumn = scrollX >> 4;
    		if(firstColumn < 0) firstColumn = 0;
    	}
    }
    
    public final int getPixelWidth() {
        return pixelWidth;
    }
    
    public final int getPixelHeight() {
        return pixelHeight;
    }
    
    public final int getScrollX() {
    	return scrollX;
    }
    
    public final int getScrollY() {
    	return scrollY;
    }

    public final String getLine1() {
    	return line1;
    }

    public final String getLine2() {
    	return line2;
    }

    public final String getLine3() {
    	return line3;
    }

    public final String getLine4() {
    	return line4;
    }

    public final String getLine5() {
    	return line5;
    }

    public final int getTries() {
    	return tries;
    }
    
    /**
     * After this, paint draws nothing until loadLevel and setActive(true) are called again.
     */
    public final void clear() {
        active = false;
        tiles = null;
        line5 = null;
        line4 = null;
        line3 = null;
        line2 = null;
        line1 = null;
        resetCounters();
        jouninMaps = null;
        tutorialMaps = null;
        kageMaps = null;
    }
    
    /**
     * Draws only while active, one 16×16 cell at a time, from the last visible row and column back
     * to firstRow and firstColumn. The cells do not overlap, so the order does not change the
     * picture.
     */
    public final void paint(Graphics g) {
    	if(active) {
	        for (int y = viewportRows + firstRow; --y >= firstRow;) {
		        for (int x = viewportColumns + firstColumn; --x >= firstColumn;) {
		        	tile = getTile(x, y);
		            // Code 0 is left undrawn, and -1 means the cell is off the map.
		            if (tile > 0) {
		                // The clip limits drawing to this cell, because the whole strip image is
		                // drawn for each tile.
		                g.setClip(-paintOffsetX + (x << 4), -paintOffsetY + (y << 4), 16, 16);
		            	// The image is a horizontal strip in which tile code n starts at pixel (n
		            	// - 1) * 16. For tile 3 in column 5 with paintOffsetX 20, the cell starts
		            	// at 80 - 20 = 60 and the strip is drawn at -32 - 20 + 80 = 28, so strip
		            	// pixels 32 to 47 land in the clipped 60 to 75.
		            	g.drawImage(tileImage, -(tile - 1 << 4) - paintOffsetX + (x << 4), -paintOffsetY + (y << 4), Graphics.LEFT | Graphics.TOP);
		            }
		        }
	        }
        }
    }
}
