/*
 * Loads a level grid from a resource, lets a cursor select, drag or rotate pieces, traces colored
 * beams from wall sources across the grid to light candles, and draws the board. buildLevel runs
 * loadLevel, derives the border and floor overlay, bakes a shading image with drawLighting and
 * then traces beams with propagate. move and updateMode change the tile under the cursor and call
 * propagate again when a beam touched the changed cells. propagate fills per-cell beam nibbles in
 * wallBits and wallLife, which render reads through drawTile and drawWallSide on every frame. tick
 * advances the timers that render and drawCursor use for blinking and bobbing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level grid: loads levels, spreads the light beams between tiles and draws the board.
 */
 
public final class TileMap
	{
	/**
	 * Grid size in cells; every cell is drawn 15 pixels square.
	 */
	public int width, height;
	/**
	 * viewX/viewY/viewWidth/viewHeight are the screen rectangle in pixels, and cameraX/cameraY are
	 * the pixel offset of the board inside it, negative when the board is centered.
	 */
	public int viewX, viewY;
	public int cameraX, cameraY;
	public int viewWidth, viewHeight;
	/**
	 * Low byte is a floor or wall piece row in the tile images; a nonzero high byte makes render
	 * take the piece from image 18 at column highByte-1.
	 */
	public short[] overlayTiles;
	/**
	 * Low byte is the tile id (1 unlit candle, 2 lit candle, 40 and up beam sources) and the high
	 * byte is its rotation or variant.
	 */
	public short[] tiles;
	public short[] effects;
	public short effectCount;
	public short[] flags;
	
	/**
	 * Eight 4-bit nibbles per cell, one per direction (nibble d at bits 4d..4d+3), each holding
	 * the RGB color bits of a beam crossing that side of the cell.
	 */
	public int[] wallBits;
	/**
	 * Same nibble layout as wallBits, holding the pulse counter (0..13) that drawWallSide adds to
	 * phase for the moving glow.
	 */
	public int[] wallLife;
	
	/**
	 * elapsedMs wraps every second for cursor blinking, frameTimer/frame drive the 10-step bob in
	 * render, and phase steps by 2 through 0..12 for the beam pulse.
	 */
	public long elapsedMs, frameTimer, frame, phase;
	private int animFrame;
	
	/**
	 * Indexed by tile id; column 0 is the kind that updateMode and move check (1 or 2 can be
	 * dragged, 1 or 3 can be rotated), column 1 the rotation count, and columns 2..6 the sprite
	 * height, vertical offset, source position and shadow row used by drawTile.
	 */
	private static final short tileInfo[][] = {
		//type, variants, height, offsetY, srcX, srcY, shadow
		{0, 0, 0, 0, 0, 0, 0}, //0 pusty
		{0, 8, 17, 24, 0, 0, 8}, //1 swieca
		{0, 8, 17, 24, 0, 17, 8}, //2 swieca zapalona
		{1, 8, 16, 20, 0, 34, 2},
		{1, 4, 17, 22, 0, 50, 3},
		{1, 8, 17, 20, 0, 67, 4},
		{1, 8, 14, 19, 0, 83, 5},
		{1, 8, 14, 20, 0, 97, 6},
		{1, 8, 13, 18, 0, 111, 7},
		{1, 6, 7, 16, 0, 124, 1},
		{1, 4, 14, 21, 60, 50, 9},
		{1, 8, 15, 20, 0, 143, 10},
		{0, 8, 12, 16, 0, 131, 11},
		{0, 0, 28, 18, 140, 156, 1},
		{ 2, 0, 14, 18, 120, 0, 9},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		{0, 0, 20, 0, 120, 0, 0},
		
		{0, 0, 18, 18, 105, 0, 0}, //25 taran
		{0, 0, 13, 13, 90, 15, 0}, //26 kotwica
		{0, 0, 30, 30, 45, 158, 0},
		{0, 0, 21, 21, 15, 163, 0},
		{0, 0, 25, 25, 0, 163, 0},
		{0, 0, 26, 26, 30, 163, 0},
		{0, 0, 22, 22, 75, 166, 0},
		{0, 0, 18, 18, 90, 174, 0},
		{0, 0, 30, 30, 60, 158, 0},
		{0, 0, 26, 26, 105, 162, 0},
		{0, 0, 20, 0, 120, 0, 0}
		};

	/**
	 * 0 moves the cursor freely, 1 drags the selected piece, 2 rotates it.
	 */
	public int mode;
	private int playerX, playerY, playerTile;
	public int levelNumber, moveCount, moveLimit;
	/**
	 * solved is set by propagate when no unlit candle remains; locked is set when a beam reaches
	 * tile 26 and keeps solved false.
	 */
	public boolean solved, locked;
	
	/**
	 * RGB bit masks (bit 0 red, bit 1 green, bit 2 blue) indexed by source number or candle
	 * rotation; 3, 6 and 5 are two-color mixes and 7 is all three.
	 */
	public static final int colorBits[] = { 0x01, 0x02, 0x04, 0x03, 0x06, 0x05, 0x07 };
	
	/**
	 * Beam queue for propagate; each row holds dead flag, color, direction, x, y, start x and
	 * pulse counter, and the 80 rows are allocated once in initialize.
	 */
	public int[][] pending;
	public int pendingCount;
	/**
	 * Candles lit during the last propagate, compared with the previous value to decide whether to
	 * play the lighting sound.
	 */
	public int changeCount = 0;
	
	/**
	 * Drops the level arrays so their memory can be collected before the next level is allocated.
	 */
	public void reset()
		{
		height = width = 0;
		tiles=overlayTiles=null;
		wallBits=wallLife=null;
		System.gc();
		}
		
	/**
	 * Must run before buildLevel, because propagate writes into pending and drawLighting draws
	 * into the image in slot 23.
	 */
	public void initialize(int x, int y, int w, int h)
		{
		cameraY=cameraX=0;
		viewWidth=w; viewHeight=h;
		viewX=x; viewY=y;
		levelNumber=0;
		
		pending = new int[80][];
		pendingCount=0;
		for(int f=0; f<80; f++) pending[f] = new int[10];
		// Ten effect slots of four shorts each, matching the ten slots drawEffects scans.
		effects = new short[40];
		effectCount=0;
		
		GameEngine.loadImage("/tiles3.png", 18);
		GameEngine.loadImage("/shw.png", 19);
		GameEngine.loadImage("/spark.png", 20);
		GameEngine.loadImage("/shading.png", 21);
		// Off-screen 180x180 target that drawLighting paints the shading into and render copies as
		// the board background.
		GameEngine.setImage(23, Image.createImage(180, 180));
		}
		
	/**
	 * Loads the sprite sheets render and drawTile read from slots 14, 15, 16, 24 and 25;
	 * releaseTileImages frees the same slots.
	 */
	public void loadTileImages()
		{
		GameEngine.loadImage("/tiles.png", 14);
		GameEngine.loadImage("/spr1.png", 15);
		GameEngine.loadImage("/pat.png", 16);
		GameEngine.loadImage("/spr2.png", 24);
		GameEngine.loadImage("/spr3.png", 25);		
		}
		
	public void releaseTileImages()
		{
		GameEngine.releaseImage(14);
		GameEngine.releaseImage(15);
		GameEngine.releaseImage(16);
		
		GameEngine.releaseImage(24);
		GameEngine.releaseImage(25);
		}
	
	/**
	 * The resource starts with a 5-byte header, followed by level records, each a 2-byte
	 * little-endian length and a body, so reaching level index means skipping index bodies; on a
	 * missing resource or a read error it returns with whatever was filled so far.
	 */
	public void loadLevel(String path, int index)
		{
		reset();
		
		// The leading slash in the path makes the lookup absolute from the resource root.
		InputStream stream=path.getClass().getResourceAsStream(path);
		if(stream==null) return;
		try	{
			DataInputStream data = new DataInputStream( stream );
			
			data.readUnsignedByte();
			data.readUnsignedShort();
			data.readUnsignedByte();
			data.readUnsignedByte();
			
			for(int f=0; f<index+1; f++)
				{
				//read length
				int len = data.readUnsignedByte() | data.readUnsignedByte()<<8;

				// The length is low byte first, so bytes 0x10 0x01 give 272 bytes to skip.
				if(f<index)data.skipBytes(len);
				else 
					{
					width = data.readUnsignedByte();
					height = data.readUnsignedByte();
					moveLimit = data.readUnsignedByte();
					// A stored move limit of zero stands for 65.
					if(moveLimit==0) moveLimit=65;
									
					data.readUnsignedByte();
					
					int size=width*height;
					overlayTiles=new short[size];
					tiles = new short[width*height];
					wallBits=new int[size];
					wallLife=new int[size];
					flags=new short[size];
						
					// Each row is a list of (column, code, rotation) triples ended by the value
					// 127; cells not listed stay 0.
					for(int y=0; y<height; y++)
						{
						int pos;
						//127 ends the row
						while((pos = data.readUnsignedByte()) != 127)
							{
							int var = data.readUnsignedByte();
							int dir = data.readUnsignedByte();
							
							// File codes map to tile ids: above 8 subtract 6 (9 becomes 3), 1..7
							// become sources 40..46, and 8 becomes an unlit candle (1).
							if(var>0)
								if(var>8) var-=6;
								else if(var<8) var=40+var-1;
								else var=1;
								
							// The rotation is packed into the high byte, for example code 9 with
							// rotation 2 stores 3 | 2<<8 = 515.
							tiles[pos + y*width] = (short) ( var | dir<<8);
							}
						}
					}
				}
			data.close();
			data = null;
			} catch(Exception e) { try { stream.close(); } catch(Exception x) {} return; }
		}
	
	/**
	 * Loads the current level, places the cursor and camera, derives overlay pieces and then bakes
	 * lighting before tracing beams, since drawLighting reads the overlay pieces this loop writes.
	 */
	public void buildLevel()
		{		
		loadLevel("/levels.lvs", levelNumber);

        	mode=0;
		// Column 1, row 2 is the first playable cell; move keeps the cursor in columns 1..width-2
		// and rows 2..height-1, so rows 0 and 1 and both side columns form the wall.
		playerX=1;
		playerY=2;
		playerTile=tiles[playerX + playerY*width];
		cameraY = cameraX=0;
		moveCount=0;
		solved=false;
		locked=false;
		
		centerCamera();
		
		for(int y=0, pos=0; y<height; y++)
			{
			for(int x=0; x<width; x++, pos++)
				{
				// Empty overlay cells on the two top rows and the side columns get wall pieces,
				// with separate pieces for the left and right corners.
				if(overlayTiles[pos]==0)
					if(y==0)
						overlayTiles[pos] = (short)(x==0 ? 7 : x==width-1 ? 10 : 13);
					else if(y==1)
						overlayTiles[pos] = (short)(x==0 ? 8 : x==width-1 ? 11 : 14);
					else if(x==0)
						overlayTiles[pos] = 9;
					else if(x==width-1)
						overlayTiles[pos] = 12;
				
				int tileId=tiles[pos]&0xFF;
									
				// Sources, candles and tile 36 all get overlay pieces around them; for a source
				// the high byte is its index plus one, with source 46 mapped to 0.
				if(tileId >= 40 || tileId == 36 || tileId == 1)
					{
					int tileVar = tileId>=40 ? tileId-40+1 : 0;
					
					if(tileVar==7) tileVar=0;
													
					// A source in row 1 writes a vertical stack of pieces 1, 2, 0 into rows 0..2,
					// joins the top border with pieces 15 and 16, while one in a side column
					// writes pieces 3/4 or 5/6 above it and a piece into the neighbor toward the
					// board.
					if(y == 1)
						{
						overlayTiles[pos-width] = (short)(1 | tileVar<<8);
						overlayTiles[pos] = (short)(2 | tileVar<<8);
						overlayTiles[pos+width] = (short)(0 | tileVar<<8);
						
						if(x<width-2) overlayTiles[pos+1-width] = 15;
						if(x-1>0)
							if(overlayTiles[pos-1-width] == 13)
								overlayTiles[pos-1-width] = 16;
						}
					else
						if(x==0)
							{
							overlayTiles[pos-width] = (short)(3 | tileVar<<8);
							overlayTiles[pos  ] = (short)(4 | tileVar<<8);
							overlayTiles[pos  +1] = (short)(0  | tileVar<<8);
							}
						else if(x==width-1)
							{
							overlayTiles[pos-width] = (short)(5 | tileVar<<8);
							overlayTiles[pos] = (short)(6 | tileVar<<8);
							overlayTiles[pos  -1] = (short)(0 | tileVar<<8);
							}
						
					// A candle's floor takes column rotation of image 18 (high byte rotation+1),
					// and tile 36 is cleared after its overlay is written.
					if(tileId == 1)
						overlayTiles[pos] = (short) (0 | ((((tiles[pos]>>8)+1)&0xFF)<<8));
					else if(tileId == 36)
							tiles[pos] = 0;
					}
				}
			}
		
		drawLighting();
		propagate();
		
		System.gc();
		}
	

	/**
	 * Scrolls in 45-pixel jumps (three cells) once the cursor comes within one cell of a view
	 * edge, and clamps to the board; a board narrower than the view plus one cell is centered
	 * instead, for example width 10 (150 px) in a 176-px view gives cameraX = -13.
	 */
	public void centerCamera()
		{
		//moduluje kamere
		int pixWidth = width*15, pixHeight = height*15;
		int objX = playerX*15, objY = playerY*15;
		int moveRate=45;
		
		if(pixWidth < viewWidth+15)cameraX = -(viewWidth-pixWidth)/2;
		else
			{
			if(objX < 15+cameraX) cameraX-=moveRate;
			else if(objX > cameraX+viewWidth-15)cameraX+=moveRate;
			if(cameraX<0)cameraX=0;
			else if(cameraX>=pixWidth-viewWidth)cameraX=pixWidth-viewWidth-1;
			}
		
		if(pixHeight < viewHeight+15)cameraY = -(viewHeight-pixHeight)/2;
		else
			{
			if(objY < 15 + cameraY) cameraY-=moveRate;
			else if(objY > cameraY+viewHeight-15)cameraY+=moveRate;
			if(cameraY<0)cameraY=0;
			else if(cameraY>=pixHeight-viewHeight)cameraY=pixHeight-viewHeight-1;
			}
		}
	
	/**
	 * phase keeps pulsing even after the level is solved or locked, while the blink, bob and flag
	 * timers stop.
	 */
	public void tick(long millis)
		{
		phase+=2;
		if(phase>13) phase=0;
		
		if(solved || locked) return;
		
		elapsedMs+=millis;
		if(elapsedMs >= 1000) elapsedMs=0;
		
		frameTimer+=millis;
			
		// Cycles 0..3 to choose the frame of the flag sprite drawTile draws over flagged cells.
		animFrame++;
		if(animFrame>3) animFrame=0;
		}
	
	/**
	 * In modes 0 and 1 the deltas move the cursor, and mode 1 also carries the piece into the
	 * destination only when it is empty; in mode 2 only xDelta counts and it steps the rotation of
	 * the piece under the cursor.
	 */
	public void move(int xDelta, int yDelta)
		{
		int current=playerTile&0xFF;
		int pos = playerX+playerY*width;
		boolean propagate=false;
		
		if(mode==0 || mode==1)
			{
			if(mode==1)
				{
				if(	tileInfo[current][0]!=1 && 
					tileInfo[current][0]!=2)
					return;
				}
				
			// Clamping keeps the cursor off the wall rows and columns, so a move at the edge
			// leaves it in place.
			int destX = playerX + xDelta;
			if(destX < 1) destX = 1;
			else if(destX > width-2) destX = width-2;
			
			int destY = playerY + yDelta;
			if(destY < 2) destY = 2;
			else if(destY > height-1) destY = height-1;
			
			int pos2 = destX + destY*width;
			
			if(
				(mode==0) ||
				(mode==1) && tiles[pos2]==0
			)
				{
				if(mode==1)
					{
					tiles[pos]=0;
					tiles[pos2]=(short) playerTile;
					if(pos != pos2)
						{
						moveCount++;
						GameEngine.playSound(4);
						}
					
					// Beams are traced again only when the old or new cell carries a beam nibble,
					// because a beam that crosses neither cell cannot meet the moved piece.
					propagate=wallBits[pos]!=0 || wallBits[pos2]!=0;
					}
					
				playerX=destX;
				playerY=destY;
				playerTile = tiles[pos2];
				
				centerCamera();
				}
			}
		else if(mode==2 && 
			(tileInfo[current][0]==1 || 
			tileInfo[current][0]==3)
			)
			{
			// The rotation is the high byte; it wraps over the piece's rotation count, so with 8
			// rotations stepping right from 7 gives 0 and stepping left from 0 gives 7.
			int type = playerTile >> 8 &0xFF, original=type;
			
			if(xDelta > 0) type++;
			else if(xDelta < 0) type--;
			
			if(type >= tileInfo[current][1])
				type=0;
			else if(type < 0) type=tileInfo[current][1]-1;
			
			playerTile = tiles[pos] = (short) (
				current+(type<<8)
				);

			if(original!=type) 
				{
				moveCount++;
				GameEngine.playSound(5);
				}
		
			// Rotation rewrites only the cell under the cursor, so only that cell's beams can
			// change.
			propagate=wallBits[pos]!=0;
			}
			
		if(propagate)
			{
			propagate();
			}
		}
	
	/**
	 * Cycles the mode on the action key: kind 1 pieces go 0, 1, 2, 0; kind 2 go 0, 1, 0; kind 3 go
	 * 0, 2, 0; other tiles stay in mode 0.
	 */
	public void updateMode()
		{
		int current=playerTile&0xFF, last=mode;
		if(current>=0 && current<40)
			{
			switch(mode)
				{
				case 0:
					if(	tileInfo[current][0]==1 ||
						tileInfo[current][0]==2
					) mode=1;
					else if(
						tileInfo[current][0]==3
						) mode=2;
					break;
					
				case 1:
					if(tileInfo[current][0]==1)
						mode=2;
					else mode=0;
					break;
					
				case 2:
					mode=0;
					break;
				}
			}
			
		if(last!=mode)
			{
			GameEngine.playSound(0);
			GameEngine.playSound(6);
			}
		}
		
	/**
	 * Draws the baked shading, then per cell row first every floor piece and then every tile, so
	 * sprites raised above their cell cover the row behind, and finally effects and the cursor.
	 */
	public void render()
		{
		// Advances the bob frame every 100 ms and wraps it at 10; drawTile gets frame>5 ? 10-frame
		// : frame, a triangle 0..5..1.
		if(frameTimer > 2000/20)
			{
			frameTimer=0;
			frame++;
			if(frame==10) frame=0;
			}
			
		int cellX=cameraX/(15), cellY=cameraY/(15);
		int _cellX=cellX;
		
		int x,y,pos, cellOffsetX=cameraX-(cellX*15), cellOffsetY=cameraY-(cellY*15);
		
		// The shading image covers only the interior, (width-2) by (height-2) cells, and is placed
		// one cell right and two cells down to skip the wall.
		GameEngine.drawImage(viewX-cameraX+15, viewY-cameraY+30, 0, 0, (width-2)*15, (height-2)*15, 0, 23);

		for(y=viewY-cellOffsetY; y<viewHeight+viewY; y+=15, cellY++)
			{
			for(x=viewX-cellOffsetX, cellX=_cellX, pos=cellX+cellY*width; x<viewWidth+viewX; x+=15, pos++, cellX++)
				{
				if(cellX>=0 && cellY>=0 && cellX<width && cellY<height)
					{
					int cell = tiles[pos]&0xFF, rot=tiles[pos]>>8&0xFF, ty = y-5;

					int back=overlayTiles[pos]&0xFF, backRot = overlayTiles[pos]>>8&0xFF;
					
					// Ids above 34, including every source, draw no tile sprite; sources show only
					// as overlay pieces.
					if(cell > 34) cell=0;
					
					// When the baked shading exists, plain floor (overlay 0 with no column) is
					// left out so the shading shows through.
					if(backRot>0 && GameEngine.getImage(18) != null)
						GameEngine.drawImage(x, y, 
							(backRot-1)*15, back*15,
							15,15,
							0,18);
					else if(GameEngine.getImage(23)==null || back!=0)
						GameEngine.drawImage(x, y, 
							0, back*15,
							15,15,
							0,14);
					}
				}
				
			
			for(x=viewX-cellOffsetX, cellX=_cellX, pos=cellX+cellY*width; x<viewWidth+viewX; x+=15, pos++, cellX++)
					{
					if(cellX>=0 && cellY>=0 && cellX<width && cellY<height)
						{
						int cell = tiles[pos]&0xFF, rot=tiles[pos]>>8&0xFF, ty = y-5;

						if(cell > 34) cell=0;
						// Tiles are drawn 5 pixels higher than their floor.
						drawTile(x, ty, pos, cell, rot, (int) (frame>5 ? 10-frame : frame));
						}
					}
			}
			
		drawEffects(viewX-cellOffsetX, viewY-cellOffsetY);
		
		drawCursor(playerX*15 - cameraX + viewX, playerY*15 - cameraY + viewY, playerX + playerY*width);
		}
	
	/**
	 * Draws four corner marks from image 11 around the cursor cell, with a different frame per
	 * mode and a half-second toggle on elapsedMs; in mode 0 over tiles 3..24 the marks spread
	 * wider.
	 */
	private void drawCursor(int x, int y, int pos)
		{
		int cell = tiles[pos]&0xFF;
		
		switch(mode)
			{
			case 0:
				if(cell < 25 && cell > 2)
					{
					y-=7;
					if(elapsedMs < 500)
						{
						GameEngine.drawImage(x -12, y -13, 44, 0, 10 , 10, 0, 11);
						GameEngine.drawImage(x +15+12, y -13, 54, 0, 10 , 10, 8, 11);
						GameEngine.drawImage(x -12, y +15+13, 44, 0+11, 10 , 10, 32, 11);
						GameEngine.drawImage(x +15+12, y +15+13, 54, 0+11, 10 , 10, 40, 11);
						}
					else
						{
						GameEngine.drawImage(x -9, y -10, 44, 0, 10 , 10, 0, 11);
						GameEngine.drawImage(x +15+9, y -10, 54, 0, 10 , 10, 8, 11);
						GameEngine.drawImage(x -9, y +15+10, 44, 0+11, 10 , 10, 32, 11);
						GameEngine.drawImage(x +15+9, y +15+10, 54, 0+11, 10 , 10, 40, 11);
						}
					}
				else
					{
					GameEngine.drawImage(x, y, 44, 0, 10 , 10, 0, 11);
					GameEngine.drawImage(x+15, y, 54, 0, 10 , 10, 8, 11);
					GameEngine.drawImage(x, y+15, 44, 0+11, 10 , 10, 32, 11);
					GameEngine.drawImage(x+15, y+15, 54, 0+11, 10 , 10, 40, 11);
					}
				break;
				
			case 2: //ramka i zanikajace
					x-=3; y-=3;
					if(elapsedMs < 500)
						{
						y-=7;
						GameEngine.drawImage(x-9,y-3-7, 64, 12, 11, 11, 0, 11);
						GameEngine.drawImage(x+21, y-3-7, 75, 12, 10, 11, 0, 11);
						GameEngine.drawImage(x-9,y+18, 96, 12, 10, 11, 0, 11);
						GameEngine.drawImage(x+20, y+19, 85, 13, 11, 10, 0, 11);
						}
					else
						{
						y-=7;
						GameEngine.drawImage(x+3, y-5-11, 63, 22, 14, 9, 0, 11);
						GameEngine.drawImage(x+26,y+6-3, 108, 0, 8, 14, 0, 11);
						GameEngine.drawImage(x+2,y+22+3, 77, 23, 14, 9, 0, 11);
						GameEngine.drawImage(x-16, y+5-3, 106, 14, 9, 14, 0, 11);
						}
				break;
			
			case 1: 
					x-=3; y-=3;
					if(elapsedMs < 500)
						{
						y-=7;
						GameEngine.drawImage(x+5,y-8-8, 74, 0, 12, 10, 0, 11);
						GameEngine.drawImage(x+24+3,y+6-2, 98, 0, 10, 12, 0, 11);
						GameEngine.drawImage(x+5,y+24+2, 86, 0, 12, 10, 0, 11);
						GameEngine.drawImage(x-19+3, y+6-2, 64, 0, 10, 12, 0, 11);
						}
					else
						{
						y-=7;
						GameEngine.drawImage(x+5,y-7-5, 74, 0, 12, 10, 0, 11);
						GameEngine.drawImage(x+23,y+6-2, 98, 0, 10, 12, 0, 11);
						GameEngine.drawImage(x+5,y+22, 86, 0, 12, 10, 0, 11);
						GameEngine.drawImage(x-12, y+6-2, 64, 0, 10, 12, 0, 11);
						}
				break;
			}
		}

	/**
	 * Turns a direction half way round, 2 becomes 6 and 7 becomes 3.
	 */
	public static int oppositeDir(int dir)
		{
		return dir < 4 ? dir + 4 : dir - 4;
		}

	/**
	 * Brings a direction into 0..7 by one wrap only, so -1 becomes 7 and 9 becomes 1; inputs here
	 * stay within -2..9.
	 */
	public static int wrapDir(int dir)
		{
		return dir > 7 ? dir - 8 : (dir < 0 ? dir + 8 : dir);
		}
		
	/**
	 * Color bits of the beam crossing side dir of cell pos, 0 when none.
	 */
	public int wallNibble(int pos, int dir)
		{
		return wallBits[pos] >> (dir << 2) & 0xF;
		}
		
	public void propagate()
		{
		// Every call rebuilds all beams from scratch. Nibbles are cleared, lit candles (2) go back
		// to 1, and each source (id 40 and up) seeds one beam with color colorBits[id-40].
		pendingCount=0;
		
		int x,y,pos;
		for(y=0, pos=0; y<height; y++)
			for(x=0; x<width; x++, pos++)
				{
				wallBits[pos]=wallLife[pos]=0;
				flags[pos]=0;
				int cell = tiles[pos], cellType=cell & 0xFF;
				
				if((cell & 0xFF) == 2)
					tiles[pos] = (short) ((cell & 0xff00) | 1);
					
				if(cellType >= 40)
					addPending(x, y, cell>>8&255, colorBits[cellType-40], 13);
				}
		
		// Passes repeat until one pass in which every beam reports true (dead or stopped); beams
		// queued by addPending during a pass are stepped in the same pass because the loop bound
		// is read again.
		int count = 0, lastCount=changeCount;
		changeCount=0;
		while(count < pendingCount)
			{
			count=0;
			for(int f=0; f < pendingCount; f++)
				if(stepPending(f)) count++;
			}
		// Clears the dead mark of every queued beam once tracing ends.
		for(int f=0; f < pendingCount; f++) pending[f][0]=0;
		
		// Solved means no unlit candle (id 1) is left, and a locked board is never solved.
		solved=true;
		
		if(!locked)
			{
			for(int f=0, size=width*height; f<size; f++)
				{
				if((tiles[f]&255)==1)
					{
					solved=false;
					break;
					}
				}
			}
		else solved=false;
		
		// Plays the sound only when more candles are lit than after the previous call, for example
		// 3 now against 2 before.
		if(changeCount>lastCount)
			GameEngine.playSound(1);
		}
		
	/**
	 * Queues a beam starting in cell x,y; in row 1 it also writes the outgoing nibble of the
	 * source cell so the first half-segment is drawn, which beams starting in other rows skip.
	 */
	private void addPending(int x, int y, int dir, int val, int life)
		{
		if(y==1) wallBits[x + y*width] |= (val & 0xF) << (dir << 2);
			
		pending[pendingCount][0] = 0; //alive=true
		pending[pendingCount][1] = val;
		pending[pendingCount][2] = dir;
		pending[pendingCount][3] = x;
		pending[pendingCount][4] = y;
		
		pending[pendingCount][5] = x;
		pending[pendingCount][6] = life;
		
		pendingCount++;
		}
		
	/**
	 * Moves beam idx one cell and applies the tile it enters; returns true when the beam is dead
	 * or stopped and false while it still travels, which is what ends the loop in propagate.
	 */
	private boolean stepPending(int idx)
		{
		if(pending[idx][0]==1) return true;	//jesli dead
		
		int dir = pending[idx][2];
		
		// Direction 0 decreases y, 2 increases x, 4 increases y and 6 decreases x, with odd
		// numbers as the diagonals between them.
		int nextX = pending[idx][3] + (dir>0 && dir<4 ? 1 : (dir>4 && dir<8 ? -1 : 0));
		int nextY = pending[idx][4] + (dir>2 && dir<6 ? 1 : (dir>=2 && dir<=6 ? 0 : -1));
		
		// Leaving the playable area (column 0 or width-1, rows 0..1 or below the board) ends the
		// beam.
		if(nextX<=0 || nextX>=width-1 || nextY<2 || nextY>=height)
			{
			pending[idx][0]=1;
			return true;
			}
		
		boolean blocked=false;
		int val = pending[idx][1];
		int life = pending[idx][6];

		int pos = nextX + nextY*width;
		int opp=oppositeDir(dir);
		int newDir = dir;
		int newVal = val;
		int value=tiles[pos]&0xFF;
		int roto=tiles[pos]>>8&0xFF;

		int opShift = (oppositeDir(dir) << 2);
		// A beam entering through a side already used ends here, which stops loops and duplicate
		// traces through the same side.
		if((wallBits[pos] >> opShift & 0xF) != 0)
			{
			pending[idx][0]=1;
			return true;
			}
		
		wallBits[pos] |= (val & 0xF) << opShift;
		wallLife[pos] |= (life & 0xF) << opShift;
		// The pulse counter counts down and wraps from 0 to 13; the local life is not reassigned,
		// so a passing beam writes the same value on its entry and exit sides.
		pending[idx][6] = (life - 1 < 0 ? 13 : life-1);
	
		if(value > 0)
			{
			switch(value)
				{
				case 1: //swieca
				case 2:
					// A candle lights only when the beam color equals colorBits of its rotation. A
					// matching beam passes on; any other color stops.
					if(val==colorBits[roto])
						{
						tiles[pos] = (short) (2 | (roto<<8));
						changeCount++;
						}
					else blocked=true;
					break;	

				//L
				case 4: //kamien zar
				case 3:
					// Tile 3 turns a beam by one step when its rotation is one step either side of
					// the entry side, and tile 4 also accepts the rotation turned half way; for
					// example a beam heading 2 (entry 6) into rotation 7 leaves heading 0.
					if(roto==wrapDir(opp+1)) 
						newDir = wrapDir(roto+1);
					else if(roto==wrapDir(opp-1))
						newDir = wrapDir(roto-1);
					else if(value==4 && oppositeDir(roto)==wrapDir(opp+1))
						newDir = wrapDir(oppositeDir(roto)+1);
					else if(value==4 && oppositeDir(roto)==wrapDir(opp-1)) 
						newDir = wrapDir(oppositeDir(roto)-1);
					else 
						blocked=true;
													
					if(!blocked)
						{	
						// These rotation and heading combinations set the flag that makes drawTile
						// animate a sprite over the cell.
						if(
							(value == 3 && (roto==3 || roto==4 || roto==5) && (dir != 3 && dir != 4 && dir != 5)) ||
							(value == 4 && (roto==0 || roto==1 || roto==3) && (dir != 3 && dir != 4 && dir != 5))
							)
							flags[pos] = 1;
						}
					break;
					
				case 6: //kamien granit
				case 5:
					// Splits only a beam heading along the rotation: tile 5 sends two beams at
					// plus and minus two steps, tile 6 at plus and minus one step, and the
					// entering beam stops.
					if(dir==roto)
						{
						addPending(nextX, nextY, wrapDir(dir + (value == 5 ? 2 : 1)), val, life);
						addPending(nextX, nextY, wrapDir(dir + (value == 5 ? -2 : -1)), val, life);
						}
					
					blocked=true;
					break;
				
				case 7: //kolec
					{
					// Reads the colors that reached the sides opposite the rotation and its two
					// neighbors; once two or more are lit it emits their combined bits along the
					// rotation, so a first beam stops alone and a second one, red 1 with blue 4,
					// sends out 5.
					int n1 = wallNibble(pos, wrapDir(oppositeDir(roto)-1));
					int n2 = wallNibble(pos, wrapDir(oppositeDir(roto)+1));
					int n3 = wallNibble(pos, oppositeDir(roto));
					int litCount = 0;
					if(n1!=0) litCount++;
					if(n2!=0) litCount++;
					if(n3!=0) litCount++;
					if(litCount>1)
						addPending(nextX, nextY, roto, n1 | n2 | n3, life);
					
					blocked=true;
					break;
					}
					
				case 8:
					// Only a beam heading opposite the rotation is split, into red one step left
					// of that heading, green straight on and blue one step right; white 7 gives
					// all three.
					if(roto==oppositeDir(dir))
						{
						if((val&1)!=0) addPending(nextX, nextY, wrapDir(oppositeDir(roto) - 1), 1, life);
						if((val&2)!=0) addPending(nextX, nextY, oppositeDir(roto), 2, life);
						if((val&4)!=0) addPending(nextX, nextY, wrapDir(oppositeDir(roto) + 1), 4, life);
						}
					
					blocked=true;
					break;
				
				case 9:
					// Passes only the colors in colorBits of the rotation. For example, white (7) at
					// rotation 3 (mask 3) leaves as 3.
					int bits = val&colorBits[roto];
					if(bits!=0) addPending(nextX, nextY, dir, bits, life);
					
					blocked=true;
					break;
					
				case 10:
					{
					//cross
					int 
						r1=roto,
						r2=oppositeDir(roto),
						r3=wrapDir(roto+1),
						r4=oppositeDir(wrapDir(roto+1)),
						w;
					
					// Reads what reached each pair of opposite sides and sends it out on the
					// perpendicular axis, at most one beam per pair, with r1 going to r4 and r2 to
					// r3 and so on.
					if(((w=wallNibble(pos, r1))!=0))
						addPending(nextX, nextY, r4, w, life);
					else if(((w=wallNibble(pos, r2))!=0))
						addPending(nextX, nextY, r3, w, life);
					
					if(((w=wallNibble(pos, r3))!=0))
						addPending(nextX, nextY, r2, w, life);
					else if(((w=wallNibble(pos, r4))!=0))
						addPending(nextX, nextY, r1, w, life);
						
					blocked=true;
					break;
					}
					
				case 11:
					{
					//metal
					int w = 0, back=0;
					// Takes the color entering from the side opposite the rotation (back) or else
					// from the rotation side, and sends a recolored beam straight on; red from the
					// back leaves as green toward the rotation, and white stays white.
					if(((w=wallNibble(pos, oppositeDir(roto)))!=0)) back=1;
					else if(((w=wallNibble(pos, (roto)))!=0)) back=0;
					
					int newBits=0;
					switch(w)
						{
						case 1: newBits = back!=0 ? 2 : 4; break;
						case 2: newBits = back!=0 ? 1 : 4; break;
						case 4: newBits = back!=0 ? 1 : 2; break;
						case 3: newBits = back!=0 ? 5 : 6; break;
						case 5: newBits = back!=0 ? 3 : 6; break;
						case 6: newBits = back!=0 ? 3 : 5; break;
						case 7: newBits = 7; break;
						}
					
					if(newBits != 0) addPending(nextX, nextY, back!=0 ? roto : oppositeDir(roto), newBits, life);
					
					blocked=true;
					break;
					}
					
				// Lets through only a beam heading along the rotation; any other heading stops.
				case 12: 
					if(roto==dir)
						{
						addPending(nextX, nextY, dir, val, life);
						break;
						}
					
					blocked=true;
					break;
					
				case 14: //Y
					{
					// Sends beams straight on and at plus and minus two steps, then stops the
					// entering beam.
					addPending(nextX, nextY, wrapDir(dir + 2), val, life);
					addPending(nextX, nextY, wrapDir(dir - 2), val, life);
					addPending(nextX, nextY, dir, val, life);
					blocked=true;
					break;
					}
					
				// The beam removes the piece, starts a rising spark and lowers the move count by
				// 10 without going below 0, and carries on.
				case 25: //taran
					tiles[pos]=0;
					
					addEffect(nextX*15, nextY*15-5);
					if((moveCount-=10)<0) moveCount=0;
					
					break;
					
				// Reaching this tile locks the board, which stops tick's timers and keeps solved
				// false.
				case 26: //kotwica
					locked=true;
					blocked=true;
					break;
				
				default:
					blocked=true;
				}
			}
			
		// Position and heading are stored even for stopped beams; only the dead flag set below
		// matters then.
		pending[idx][2]=newDir;
		pending[idx][3]=nextX;
		pending[idx][4]=nextY;
			
		if(!blocked)
			{
			// Unblocked beams also mark the exit side; if it is taken the beam ends there, for
			// example when a turned beam meets one already leaving that side.
			int newShift = ((newDir != dir ? newDir : dir) << 2);

			if((wallBits[pos] >> newShift & 0xF) != 0)
				{
				pending[idx][0]=1;
				return true;
				}
		
			wallBits[pos] |= (val & 0xF) << newShift;
			wallLife[pos] |= (life & 0xF) << newShift;
			
			pending[idx][6] = (life - 1 < 0 ? 13 : life-1);
			}
		else pending[idx][0]=1;
		
		return blocked;
		}
		
	
	/**
	 * Stores x, start y and current y for the next slot; effectCount is the next slot, set back by
	 * drawEffects when an effect ends.
	 */
	private void addEffect(int x, int y)
		{
		effects[effectCount<<2] = (short) x;
		effects[(effectCount<<2) + 1] = (short) y;
		effects[(effectCount<<2) + 2] = (short) y;
		effectCount++;
		}
	
	/**
	 * Each frame raises every active spark one pixel and ends it after more than 20 pixels; x > 0
	 * marks a slot active, which holds because playable columns start at 15 pixels.
	 */
	private void drawEffects(int offsetX, int offsetY)
		{
		for(int f=0; f < 10; f++)
			{
			if(effects[f<<2] > 0)
				{
				effects[(f<<2)+2]--;
				GameEngine.drawSpriteAt(effects[f<<2] + offsetX, effects[(f<<2)+2] + offsetY, 48);
				if(effects[(f<<2)+1]-effects[(f<<2)+2] > 20)
					{
					effects[f<<2]=0;
					effectCount = (short) f;
					}
				}
			}
		}
	
	private void drawTile(int x, int y, int pos, int cell, int rot, int animState)
		{
		// Beam half-segments go under the tile sprite.
		if(wallBits[pos]!=0)
			for(int side=0; side<8; side++)
				drawWallSide(x, y, pos, side);

		if(cell > 0)
			{
			// Only the ram (25) and the anchor (26) bob, by up to 5 pixels from the render frame.
			int tileY=y+15-(
				cell == 26 || cell == 25 ?
					animState : 0
			);
			
			// The shadow sits in image 25 at row shadow-1, 14 pixels apart, and is skipped when
			// the shadow column is 0.
			if(tileInfo[cell][6]>0) GameEngine.drawImage(x, tileY-8-5, 0, (tileInfo[cell][6]-1)*14, 15, 13, 0, 25);
			
			// Each rotation is a 15-pixel column to the right of the source x; source rows of 124
			// and above come from image 24 moved up by 124, others from image 15, so tile 9 at row
			// 124 reads image 24 row 0.
			short yy=tileInfo[cell][5];

			GameEngine.drawImage(x, tileY-tileInfo[cell][3], tileInfo[cell][4]+(rot*15), 
				yy >= 124 ? yy-124 : yy, 15, tileInfo[cell][2], 0, yy >= 124 ? 24 : 15);
			
			if(flags[pos]!=0)
				GameEngine.drawImage(x, y-3, animFrame*20, 0, 20, 19, 0, 20);

			
			// For tiles 3 and 4 some beam sides are drawn again over the sprite, depending on
			// rotation, so the beam appears in front of the piece.
			if(cell==3) 
				{
				drawWallSide(x, y, pos, 4);
				
				if(rot==3) 
					drawWallSide(x, y, pos, 2);
				if(rot==5)
					drawWallSide(x, y, pos, 6);
				if(rot==4)
					{
					drawWallSide(x, y, pos, 5);
					drawWallSide(x, y, pos, 3);
					}
				}
			else if(cell==4)
				{
				drawWallSide(x, y, pos, 4);
				
				if(rot==3)
					drawWallSide(x, y, pos, 2);
				if(rot==1)
					drawWallSide(x, y, pos, 6);
				if(rot==0)
					{
					drawWallSide(x, y, pos, 5);
					drawWallSide(x, y, pos, 3);
					}
				}
			}
		}
		
	
	/**
	 * Draws one half-segment of a beam from the side or corner of the cell for direction wallDir
	 * to the cell center at (x+8, y+1).
	 */
	private void drawWallSide(int x, int y, int pos, int wallDir)
		{
		int shift = (wallDir << 2);
		
		int value = wallBits[pos] >> shift & 0xF;
		
		if(value == 0) return;

		int x1 = x, y1=y-6, x2=x+8, y2=y+7-6;
		
		// Directions 1..3 start on the right edge, 5..7 on the left, 0 and 4 at mid width; 3..5 at
		// the bottom, 2 and 6 at mid height, the rest at the top.
		x1 += wallDir > 0 && wallDir < 4 ? 15 : (wallDir > 4 && wallDir < 8 ? 0 : 8);
		y1 += wallDir > 2 && wallDir < 6 ? 15 : (wallDir>=2 && wallDir<=6 ? 7 : 0);
		
		// The stored counter plus phase wraps once past 13 and is inverted, so the glow moves
		// along the beam as phase advances.
		int life = (int) ((wallLife[pos] >> shift & 0xF) + phase);
		if(life>13) life-=13;
		
		life=13-life;
		
		int change = 8*life;
		
		// A channel whose color bit is set starts at 255 plus the glow; for red with glow 5
		// (change 40) this gives r1 = 295 and g1 = b1 = 39, clamped to 255, 39, 39 below.
		int r1 = change + ((value & 1) << 8) -1;
		int g1 = change + ((value >> 1 & 1) << 8) -1;
		int b1 =  change + ((value >> 2 & 1) << 8) -1;
		
		// Mixes that include green are darkened in green (and yellow in red too).
		if(value == 3) { r1-=80; g1-=80; }
		else if(value == 2) g1-=80;
		else if(value == 6) g1-=60;
		
		// The center line is 140 brighter than the two edge lines drawn around it.
		int r2 = r1+140,
			g2 = g1+140,
			b2 = b1+140;
			
		if(r1<0) r1=0;
		else if(r1>255) r1=255;
		if(g1<0) g1=0;
		else if(g1>255) g1=255;
		if(b1<0) b1=0;
		else if(b1>255) b1=255;
		
		if(r2<0) r2=0;
		else if(r2>255) r2=255;
		if(g2<0) g2=0;
		else if(g2>255) g2=255;
		if(b2<0) b2=0;
		else if(b2>255) b2=255;
			
		// Clipping to the view keeps segments of border cells off the rest of the screen.
		GameEngine.setClip(viewX, viewY, viewWidth, viewHeight);
			
		// Directions 2 and 6 give horizontal lines, 0 and 4 vertical ones, drawn three pixels
		// thick; diagonals are drawn as four lines offset in y.
		if(y1==y2) 
			{
			GameEngine.drawShade(x1, y1+1, x2, y2+1, r1, g1, b1);
			GameEngine.drawShade(x1, y1-1, x2, y2-1, r1, g1, b1);
			GameEngine.drawShade(x1, y1, x2, y2, r2, g2, b2);
			 }
		else if(x1==x2) 
			{
			GameEngine.drawShade(x1+1, y1, x2+1, y2, r1, g1, b1);
			GameEngine.drawShade(x1-1, y1, x2-1, y2, r1, g1, b1);
			GameEngine.drawShade(x1, y1, x2, y2, r2, g2, b2);
			} 
		else
			{
			int _x1=x1+(x1<x2 ? -1 : 1), _y1=y1+(y1<y2 ? -1 : 1);
			GameEngine.drawShade(_x1, _y1-1, x2, y2-1, r1, g1, b1);
			GameEngine.drawShade(_x1, _y1+2, x2, y2+2, r1, g1, b1);
			GameEngine.drawShade(_x1, _y1, x2, y2, r2, g2, b2);
			GameEngine.drawShade(_x1, _y1+1, x2, y2+1, r2, g2, b2);
			}
		}
		
	//integer approximation of the distance sqrt(x*x + y*y)
	private int approxDistance(int x, int y)
		{
		if(x<0)x=-x;
		if(y<0)y=-y;
		int mi=0, ma=0;
		if(x < y) { mi=x; ma=y; } else { mi=y; ma=x; }
		
		// Computes (246*max + 102*min) / 256, about 0.96*max + 0.4*min; for (3, 4) this gives 1290
		// >> 8 = 5.
		return ((ma<<8) + (ma << 3) - (ma << 4)- (ma << 1) + (mi << 7) - (mi << 5) + (mi << 3) - (mi << 1)) >> 8;
		}
	
	/**
	 * Bakes the static shading into image 23 in half-cell steps from light points placed at
	 * candles and at source overlay pieces.
	 */
	private void drawLighting()
		{
		// Three ints per light: half-cell x, half-cell y and the kind that decides which axis gets
		// extra distance.
		int[] lights = new int[80];
		
		int num=0;
		
		for(int y=0, pos=0, p=0; y<height; y++)
			for(int x=0; x<width; x++, pos++)
				{
				int tile = tiles[pos]&0xFF;
				int back = overlayTiles[pos]&0xFF;
				
				// Overlay pieces 1, 3 and 5 are the wall pieces buildLevel writes above or beside
				// sources; the point is moved one cell toward the board (down, right, left), and a
				// candle's point one cell up.
				if(tile==1 || (back==1 || back==3 || back==5))
					{
					int vx = x<<1, vy=y<<1;
					
					if(back==1)
						{
						vy+=2;
						lights[p+2]=0;
						} 
					else if(back==3)
						{
						vx+=2;
						lights[p+2]=1;
						}
					else if(back==5)
						{
						vx-=2;
						lights[p+2]=1;
						}
					else { vy-=2; lights[p+2]=2; }
					
					lights[p] = vx;
					lights[p+1] = vy;
					num++;
					p+=3;
					}
				}
		
		
		Graphics graphics = GameEngine.getImage(23).getGraphics();

		int ay=0;
		for(int y=1+1, y2=0, maxy=height<<1; y < maxy; y+=1,y2+=7, ay = ay==0 ? 7 : 0)
			{
			for(int x=1+1, x2=0, step=0, maxx=width-1<<1; x <maxx; x+=1,x2+=8, step = step==0 ? 8 : 0)
				{
				int highest=0;
				for(int n=0,p=0; n <num; n++,p+=3)
					{
					int distx=x-lights[p];
					int disty=y-lights[p+1];
					if(distx<0)distx=-distx;
					if(disty<0)disty=-disty;
					
					// Kind 0 adds 2 to the x distance, kind 1 adds 2 to y, kind 2 adds 1 to both,
					// so a kind 2 light at the same point gives approxDistance(1, 1) = 1 and adds
					// 4.
					if(lights[p+2]==0)distx+=2;
					else if(lights[p+2]==1)disty+=2;
					else {distx+=1;disty+=1;}
					
					int dist=5-approxDistance(distx, disty);
					if(dist<0)dist=0;
					
					highest+=dist;
					}
				
				// The sum of falloffs from all lights is capped at 5, the last column of the
				// shading strip in image 21.
				if(highest>5) highest=5;
					
				// Each half-cell copies an 8x7 piece, and step and ay alternate so neighbors take
				// the left or right and top or bottom part of the shading cell.
				GameEngine.drawImage(x2,y2, highest*15+step, ay, 
					8, 7,
					0, 21, graphics);
				}
			}
		
		System.gc();
		}
	}
