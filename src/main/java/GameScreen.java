import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCn implements Runnable, CommandListener {
	private static final int FRAME_MS = 100;
	static final byte VIEW_HEIGHT = 106;

	/**
	 * Load modes and game states share one value space: STATE_SCENE and MODE_RESTORE are both 2,
	 * and MODE_RESUME and STATE_GAME_OVER are both 4. A value passed to setState or loadLevel is
	 * read under either meaning, so renumbering one constant changes the other's behaviour.
	 */
	public static final byte MODE_NEW = 0;
	public static final byte STATE_SCENE = 2;
	public static final byte MODE_RESUME = 4;
	public static final byte STATE_ERROR = 5;
	public static final byte STATE_LIFE_LOST = 6;
	public static final byte MODE_RESTORE = 2;
	public static final byte MODE_FRESH = 0;
	public static final byte MODE_REPLAY = 3;
	public static final byte STATE_PAUSED_NOTICE = 3;
	public static final byte STATE_GAME_OVER = 4;
	public static final byte STATE_PLAYING = 1;

	public byte level;
	public byte savedLevel;
	public byte lives;

	private volatile Thread gameThread;
	private byte state;
	long frameTime;

	Actor[] sprites;
	Actor player;
	StoryScene hud;
	byte[][] effects;
	private Image backTiles;
	private Image frontTiles;
	byte[][] frontMap;
	byte[][] backMap;
	Image buffer;
	Graphics bufferGraphics;
	int cameraX;
	int cameraY;
	int viewWidth;
	int viewHeight;
	boolean scrollLocked;
	boolean anyKeyHeld;
	boolean left;
	boolean up;
	boolean right;
	boolean down;
	boolean fire;
	boolean num0Held;
	boolean num7Held;
	boolean num9Held;
	boolean starHeld;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int[][] trail;
	private byte saveTimer;
	Command saveCommand;
	Command menuCommand;
	Command menuCommandAlt;

	byte[] savedData;
	public static final byte STATE_NEXT_LEVEL = 7;

	GameScreen() {
		this.level=1;
		this.savedLevel=0;
		this.lives=5; // number of player's lives
		this.sprites=new Actor[20]; // actor pool; the player is the last free slot taken at level load
		this.mapWidth=1408;
		this.mapHeight=224;
		this.tileWidth=16;
		this.tileHeight=16;
		this.cameraX=0; // camera left edge on level map
		this.cameraY=0; // camera top edge on level map
		this.viewWidth=0; // 128-pixel screen viewport horizontal dimension
		this.viewHeight=0; // 106-pixel screen viewport vertical dimension
		this.effects=new byte[10][4]; // array of cell effects data [x on tilemap][y on tilemap][countdown][animation in progress]
		this.trail=new int[4][2]; // path of player movement for tail-following algorithm
		this.scrollLocked=false; // true = camera movement locked
		this.saveTimer=0; // save message counter
		this.anyKeyHeld=false; // true = some key has been pressed
		this.left=false; // true = "Move Left" button pressed
		this.up=false; // true = "Move Up" button pressed
		this.right=false; // true = "Move Right" button pressed
		this.down=false; // true = "Move Down" button pressed
		this.fire=false; // true = "Fire" button pressed
		this.num0Held=false; // true = key "0" being held
		this.num7Held=false; // true = key "7" being held
		this.num9Held=false; // true = key "9" being held
		this.starHeld=false; // true = key "*" being held

		this.state=MODE_NEW; // current state of the game

		this.saveCommand=new Command("save",Command.OK,1);
		this.menuCommand=new Command("menu",Command.BACK,2);
		this.menuCommandAlt=new Command("menu",Command.BACK,2);
		// Each frame is composed in this 128x128 buffer, with a 106-pixel view above a 22-pixel
		// status board, and copied to the screen in one draw.
		this.buffer=Image.createImage(128,128);
		this.bufferGraphics=this.buffer.getGraphics();
		if(backTiles==null) backTiles=MainMidlet.loadImage("mapb.png");
		if(frontTiles==null) frontTiles=MainMidlet.loadImage("mapf.png");
		this.addCommand(saveCommand);
		this.addCommand(menuCommand);
		this.addCommand(menuCommandAlt);
		this.setCommandListener(this);
	}

	public final void addEffect(int x,int y) {
	//creates effect instance
		boolean canAdd=true;

		for(int a=0;a<effects.length;a++) {
			// Only one active effect is allowed per cell. A repeat call for the same cell is
			// ignored, and when all ten slots are busy the effect is dropped.
			if(effects[a][3]==1 && effects[a][0]==x && effects[a][1]==y) canAdd=false;
		}

		if(canAdd==true) {
		for(int a=0;a<effects.length;a++) {
		if(effects[a][3]==0) {
			effects[a][0]=(byte)x; // tile X position
			effects[a][1]=(byte)y; // tile Y position
			effects[a][2]=7; // countdown of frames left
			effects[a][3]=1; // declares effect as currently in action
			break;
		}
		}
		}
	}

	public final void followTarget(int x,int y,boolean blind) {
		//smooth camera following of the target
		int l=trail.length-1;

		// With the 128-pixel view, the target sits 32 pixels left of centre (x-32), or 96 pixels
		// left of it when blind. This shifts the view ahead of or behind the target.
		x=x-(viewWidth/2)+(blind?(-viewWidth/4):(viewWidth/4)); //adds "look ahead" offset
		if(x<0) x=0;
		// The upper clamp is 1408-128-1 = 1279. On the same rule, y is clamped at 224-106-1 = 117.
		if((x+viewWidth)>mapWidth) x=(mapWidth-viewWidth)-1;
		y=(y-(viewHeight/2))-tileHeight; //adds "elevate" offset
		if(y<0) y=0;
		if((y+viewHeight)>mapHeight) y=(mapHeight-viewHeight)-1;

		// The four-slot trail drops its oldest sample and appends the newest, so the camera target
		// is a running average of the last four frames.
		for(int a=0;a<l;a++) { //updates tail-following trail
			trail[a][0]=trail[a+1][0];
			trail[a][1]=trail[a+1][1];
		}
		trail[l][0]=x;
		trail[l][1]=y;

		int averageX=0;
		int averageY=0;
		for(int a=0;a<=l;a++) {
			averageX=averageX+trail [a][0];
			averageY=averageY+trail [a][1];
		}
		averageX=averageX/(l+1);
		averageY=averageY/(l+1);

		// The camera moves halfway toward that average each frame. For example, cameraX 100 and
		// average 200 give 150.
		cameraX=(averageX +cameraX)/2;
		cameraY=(averageY +cameraY)/2;
	}

	synchronized void startThread() {
		if (backTiles == null) backTiles = MainMidlet.loadImage("mapb.png");
		if (frontTiles == null) frontTiles = MainMidlet.loadImage("mapf.png");
		gameThread=new Thread(this);
		gameThread.start();
	}
	public void commandAction(Command c,Displayable s) {
		if(c ==saveCommand) {
			// Saving is allowed only in STATE_PLAYING, the state loadLevel leaves play in.
			if(state==STATE_PLAYING) {
				// The record is 8 header bytes plus 1232 map bytes. 1232 is 88 columns (1408/16)
				// times 14 rows (224/16), so changing the map size breaks saved records.
				byte[] data=new byte[1240]; //save record: header plus foreground map
				data[0]=level;
				data[1]=lives;
				data[2]=(byte)player.tileX;
				data[3]=(byte)player.tileY;
				data[4]=(byte)Actor.WEAPONS[1][1];
				data[5]=(byte)Actor.WEAPONS[2][1];
				data[6]=(byte)Actor.WEAPONS[3][1];
				data[7]=player.life;

				int w=mapWidth/tileWidth;
				for(int a=0;a<1232;a++) {
					// The map is stored row by row: index a maps to column a%88 and row a/88. For
					// example, byte 100 is column 12, row 1.
					data[a+8]=frontMap[a%w][a/w];
				}
				MenuScreen.accessRecordStore(false,data,"DOCSet");
				saveTimer=1;
			}
		}
		if(c == menuCommand ||c == menuCommandAlt) {
			switch(state) {
				case STATE_PLAYING:
					stopThread();
					MainMidlet.instance.menuScreen.state=MenuScreen.STATE_MENU;
					MainMidlet.instance.menuScreen.menuIndex=1;
					MainMidlet.instance.showMenu();
					break;
			}
		}
	}

	public final Actor acquireInactive() {
	//returns the last inactive actor of the sprites array, or null
		for(int a=sprites.length-1;a>=0;a--) {
			if(sprites[a]!=null && sprites[a].active==false) { return sprites[a]; }
		}
		return null;
	}

	public final byte getFrontTile(int x,int y) {
		// Cells outside the map return -1, the same value as an empty tile.
		if(x<0 || x>=(mapWidth/tileWidth) || y<0 || y>=(mapHeight/tileHeight)) return -1;
		return frontMap[x][y];
	}

	public final byte getState() { return state; }

	protected void hideNotify() {
		if(state==STATE_PLAYING) state=STATE_PAUSED_NOTICE;
	}

	public void loadLevel(byte mode) {
		this.starHeld=false;
		this.num9Held=false;
		this.num7Held=false;
		this.num0Held=false;
		this.fire=false;
		this.down=false;
		this.right=false;
		this.up=false;
		this.left=false;
		anyKeyHeld=false;

	// viewport above the status board
		viewWidth=128;
		viewHeight=VIEW_HEIGHT;

		if(mode==MODE_RESUME || mode==MODE_RESTORE)
			savedData=MenuScreen.accessRecordStore(true,null,"DOCSet");

		for(int a=0;a<sprites.length;a++) {
			if(sprites[a]==null) sprites[a]=new Actor(this);
			sprites[a].active=false;
		}

		// Every slot is created and deactivated above, so a null result here can only come from an
		// empty pool.
		player=acquireInactive(); //adds player actor instance to level
		if(player!=null) {
			player.setType((byte)0); //sets player type
			player.facingLeft=false;
			player.setTile(StoryScene.levelStarts[level -1][0],StoryScene.levelStarts[level -1][1]); //places player at level start
			if(hud==null) hud=new StoryScene(this); //creates HUD once
			hud.setState(mode); //passes load mode to HUD

			// MODE_FRESH has no break: it resets lives and then falls into the MODE_REPLAY map
			// reload.
			switch(mode) {
				case MODE_FRESH:
					this.lives=5;
				case MODE_REPLAY:
					backMap=null;
					frontMap=null;
					// The old maps are dropped and collected before the new arrays are allocated,
					// so both sets are never held at once.
					System.gc();
					backMap=loadMap("map"+ level +"b.dat"); //sets background tilemap
					frontMap=loadMap("map"+ level +"f.dat"); //sets foreground tilemap
					break;
				case MODE_RESTORE: {
					byte[] data=MenuScreen.accessRecordStore(true,null,"DOCSet");
					backMap=loadMap("map"+ level +"b.dat"); //sets background tilemap
					if(data!=null) {
						lives=data[1];
						player.tileX=data[2];
						player.tileY=data[3];
						Actor.WEAPONS[1][1]=data[4];
						Actor.WEAPONS[2][1]=data[5];
						Actor.WEAPONS[3][1]=data[6];
						player.life=data[7];

				// foreground map
						frontMap = null;
						System.gc();
						// The foreground map is rebuilt from the record using the same 88-column
						// row order used when saving.
						frontMap=new byte[mapWidth/tileWidth][mapHeight/tileHeight];
						int w=mapWidth/tileWidth;
						for(int a=0;a<1232;a++) {
							frontMap[a%w][a/w]=data[a+8];
						}
					}
					else {
						frontMap=loadMap("map"+ level +"f.dat");
					}
					break;
				}
				// If there is no save for this level, nothing here runs and the maps already in
				// memory are kept.
				case MODE_RESUME:
					if(savedData!=null && savedData[0]== level){
						player.tileX=savedData[2];
						player.tileY=savedData[3];
						break;
					}
			}
			player.setAnimState(2); //sets player animation state

		// clears effects
			for(int a=0,b=effects.length;a<b;a++) effects[a][3]=effects[a][2]=effects[a][1]=effects[a][0]=0;

			saveTimer=0;
			savedData=null;
			state=STATE_PLAYING;
		}
		else setState(STATE_ERROR); //invokes error screen
	}

	public void keyPressed(int key) {
		// Every flag is cleared first, so only the most recent key counts. Arrow game actions and
		// the 2/4/6/8/5 keys both set the same flags.
		left=false;
		up=false;
		right=false;
		down=false;
		fire=false;
		num0Held=false;
		num7Held=false;
		num9Held=false;
		starHeld=false;
		anyKeyHeld=true;

		switch(key) {
			case KEY_STAR:
				starHeld=true;
				break;
			case KEY_NUM0:
				num0Held=true;
				break;
			case KEY_NUM7:
				num7Held=true;
				break;
			case KEY_NUM9:
				num9Held=true;
				break;
		}
		switch(getGameAction(key)) {
			case FIRE:
				fire=true;
				break;
			case LEFT:
				fire=right=left=down=up=false;
				left=true;
				break;
			case UP:
				fire=right=left=down=up=false;
				up=true;
				break;
			case RIGHT:
				fire=right=left=down=up=false;
				right=true;
				break;
			case DOWN:
				fire=right=left=down=up=false;
				down=true;
				break;
		}
		switch(key) {
			case KEY_NUM2:
				fire=right=left=down=up=false;
				up=true;
				break;
			case KEY_NUM8:
				fire=right=left=down=up=false;
				down=true;
				break;
			case KEY_NUM4:
				fire=right=left=down=up=false;
				left=true;
				break;
			case KEY_NUM6:
				fire=right=left=down=up=false;
				right=true;
				break;
			case KEY_NUM5:
				fire=true;
				break;
		}

		switch(state) {
			case STATE_PLAYING:
				player.update();
				break;
			// Any key leaves the pause notice that hideNotify set.
			case STATE_PAUSED_NOTICE:
				state=STATE_PLAYING;
				break;
			case STATE_NEXT_LEVEL:
				loadLevel(MODE_REPLAY);
				break;
			case STATE_LIFE_LOST:
				// This call rereads the save record, so the player returns to the saved cell only
				// if the record belongs to the current level.
				loadLevel(MODE_RESUME);
				break;
			case STATE_GAME_OVER:
			case STATE_ERROR:
				stopThread();
				MainMidlet.instance.showMenu();
				break;
			default: break;
		}
	}

	public void keyReleased(int key) {
		switch(key) {
			case KEY_STAR:
				starHeld=false;
				break;
			case KEY_NUM0:
				num0Held=false;
				break;
			case KEY_NUM7:
				num7Held=false;
				break;
			case KEY_NUM9:
				num9Held=false;
				break;
		}
		switch(getGameAction(key)) {
			case FIRE:
				fire=false;
				break;
			case LEFT:
				left=false;
				break;
			case UP:
				up=false;
				break;
			case RIGHT:
				right=false;
				break;
			case DOWN:
				down=false;
				break;
		}
		switch(key) {
			case KEY_NUM2:
				up=false;
				break;
			case KEY_NUM8:
				down=false;
				break;
			case KEY_NUM4:
				left=false;
				break;
			case KEY_NUM6:
				right=false;
				break;
			case KEY_NUM5:
				fire=false;
				break;
		}
	}

	public void paint(Graphics g) {
		bufferGraphics.setColor(StoryScene.levelColors[level - 1]); //draws background
		bufferGraphics.fillRect(0,0,128,VIEW_HEIGHT);

		// The +1 covers a partly visible tile at the right or bottom edge. For example, cameraX 8
		// draws columns 0 to 8, shifted left by 8 pixels.
		int cellX=(cameraX +viewWidth)/tileWidth +1; //(cameraX/tileWidth)+cellsAcross+1
		if(cellX>mapWidth/tileWidth) cellX=mapWidth/tileWidth;
		int cellY=(cameraY +viewHeight)/tileHeight +1;
		if(cellY>mapHeight/tileHeight) cellY=mapHeight/tileHeight;

			for(int a=cameraX /tileWidth;a<cellX;a++) {
				for(int b=cameraY /tileHeight;b<cellY;b++) {
				byte c=backMap[a][b];
				byte d=frontMap[a][b];
				if(c>=0) MenuScreen.drawSprite(backTiles,bufferGraphics,((a-(cameraX /tileWidth))*tileWidth)-cameraX %tileWidth,((b-(cameraY /tileHeight))*tileHeight)-cameraY %tileHeight,tileWidth,tileHeight,c);
				if(d>=0) MenuScreen.drawSprite(frontTiles,bufferGraphics,((a-(cameraX /tileWidth))*tileWidth)-cameraX %tileWidth,((b-(cameraY /tileHeight))*tileHeight)-cameraY %tileHeight,tileWidth,tileHeight,d);
				}
			}

		for(int a=0,b=sprites.length;a<b;a++) {
			Actor c=sprites[a];
			if(c!=null && c.active==true) c.draw(bufferGraphics);
		}

		bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		bufferGraphics.setColor(3757442); //draws status board
		bufferGraphics.fillRect(0,VIEW_HEIGHT,128,22);
		bufferGraphics.setColor(11649240);
		bufferGraphics.drawLine(0,VIEW_HEIGHT,128,VIEW_HEIGHT);
		bufferGraphics.drawLine(127,VIEW_HEIGHT,127,128);
		bufferGraphics.drawLine(86,VIEW_HEIGHT,86,128);
		bufferGraphics.setColor(723776);
		bufferGraphics.fillRect(2,VIEW_HEIGHT+4,10,16);
		bufferGraphics.fillRect(2+12,VIEW_HEIGHT+4,28,16);
		bufferGraphics.fillRect(2+12+30,VIEW_HEIGHT+4,40,16);
		bufferGraphics.setColor(16777215);
		bufferGraphics.drawString(""+ level,7,110,Graphics.TOP |Graphics.HCENTER);
		bufferGraphics.drawImage(Actor.spriteImages[18],10,VIEW_HEIGHT+4,Graphics.TOP |Graphics.LEFT);
		bufferGraphics.drawString(""+ lives,10+24,110,Graphics.TOP |Graphics.HCENTER);
		bufferGraphics.drawImage(Actor.spriteImages[Actor.WEAPONS[Actor.weaponIndex][0]],2+12+33,VIEW_HEIGHT+4,Graphics.TOP |Graphics.LEFT);
		bufferGraphics.drawString(""+Actor.WEAPONS[Actor.weaponIndex][1],72,110,Graphics.TOP |Graphics.HCENTER);
		byte e=0;
		// e is the first trail slot whose x+y sum equals the newest slot's. The last comparison is
		// always true, so e is always 0 to 3 and the bar is 6 to 36 pixels wide.
		if(trail[3][0]+trail[3][1]==trail[0][0]+trail[0][1]) e=0;
		else if(trail[3][0]+trail[3][1]==trail[1][0]+trail[1][1]) e=1;
		else if(trail[3][0]+trail[3][1]==trail[2][0]+trail[2][1]) e=2;
		else if(trail[3][0]+trail[3][1]==trail[3][0]+trail[3][1]) e=3;
		bufferGraphics.setColor(15539236); //draws status bar
		bufferGraphics.fillRect(89,124,6+(e*10),2);

		hud.paint(bufferGraphics);

		if(state==STATE_PAUSED_NOTICE) {
			bufferGraphics.setColor(16776960); //draws "press any key" message
			bufferGraphics.drawString("Press any key!", 64,64,Graphics.TOP |Graphics.HCENTER);
		}
		else if(state==STATE_ERROR) {
			bufferGraphics.setColor(16711680);
			bufferGraphics.drawString("Game error!", 64,64,Graphics.TOP |Graphics.HCENTER);
		}
		else if(state==STATE_LIFE_LOST) {
			bufferGraphics.setColor(16711680);
			bufferGraphics.fillRect(0,0,128,128);
			bufferGraphics.setColor(16776960); //draws "press any key" message
			bufferGraphics.drawString("Press any key!", 64,64,Graphics.TOP |Graphics.HCENTER);
		}
		else if(state==STATE_GAME_OVER) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0,0,128,128);
			bufferGraphics.setColor(16776960); //draws "game over" message
			bufferGraphics.drawString("Game Over", 64,56,Graphics.TOP |Graphics.HCENTER);
		}
		else if(state==STATE_NEXT_LEVEL) {
			bufferGraphics.setColor(622595);
			bufferGraphics.fillRect(0,0,128,128);
			bufferGraphics.setColor(16777215); //draws level entry message
			bufferGraphics.drawString("Enter Into Level "+level, 64,64,Graphics.TOP |Graphics.HCENTER);
			bufferGraphics.drawString("Continue...", 64,48,Graphics.TOP |Graphics.HCENTER);
		}

		if(saveTimer>0) {
			bufferGraphics.setColor(16777215); //draws save notice
			if(saveTimer%3==0) bufferGraphics.drawString("Saving...",128,2,Graphics.TOP |Graphics.RIGHT);
			// The counter runs from 1 to 16, one step per paint. "Saving..." shows only on
			// multiples of 3, so it blinks before the counter resets to 0.
			if(saveTimer++>15) saveTimer=0;
		}

		g.drawImage(buffer,0,0,Graphics.LEFT | Graphics.TOP); //draws everything on screen
	}

	private final void updateEffects() {
	//counts down cell effects; spawns an actor when one finishes
		for(int a=0;a<effects.length;a++) {
			if(effects[a][3]==1) {
				effects[a][2]--;
				if(effects[a][2]==0) {
					effects[a][3]=0;
					Actor newSprite=acquireInactive();
					if(newSprite!=null) {
						newSprite.setType(Actor.SHOT_TYPE); //sets sprite type
						newSprite.setTile(effects[a][0],effects[a][1]); //locates new actor at the effect's cell
						newSprite.setAnimState(5);
						newSprite.ownerType=Actor.TYPE_ENEMY;
						newSprite.script=Actor.FRAMES_DEATH;
						newSprite.scriptStep=1; //count starts at defined script frame position
					}
					setFrontTile(effects[a][0],effects[a][1],-1);
				}
				else setFrontTile(effects[a][0],effects[a][1],effects[a][2]%2==1?-1:22);
			}
		}
	}

	private final byte[][] loadMap(String name) {
		byte[][] m=null;

		try {
			m=new byte[mapWidth/tileWidth][mapHeight/tileHeight];

			byte[] data=MenuScreen.readArchiveEntry("res",name);
			int w=mapWidth/tileWidth;
			for(int a=0;a<data.length;a++) {
				// Stored bytes are offset by one, so a stored 0 becomes -1, the empty tile that
				// paint skips and getFrontTile also reports off-map.
				m[a%w][a/w]=(byte)(data[a]-1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		savedLevel=level;

		return m;
	}

	private final void releaseImages() {
		backTiles=null;
		frontTiles=null;
	}

	public void run() {
		Thread me=Thread.currentThread();
		try {
			// The loop exits once stopThread clears gameThread or startThread replaces it. A
			// replaced thread ends after its current frame.
			while(me==gameThread) {
				long time=System.currentTimeMillis();

				if (isShown()) {
					update();
					repaint();
					serviceRepaints();
				}

				frameTime=System.currentTimeMillis()-time;
				// It waits out the rest of the 100 ms frame, giving about ten updates a second,
				// and only yields when a frame ran over budget. Nothing is updated or drawn while
				// the screen is hidden.
				if(frameTime < FRAME_MS) {
					synchronized (this) {
						wait(FRAME_MS - frameTime);
					}
				} else
					Thread.yield();
			}
		}
		catch(InterruptedException ie) {

		}
	}


	/**
	 * Writes outside the map are ignored.
	 */
	public final void setFrontTile(int x,int y,int t) {
		if(x>=0 && x<(mapWidth/tileWidth) && y>=0 && y<(mapHeight/tileHeight)) frontMap[x][y]=(byte)t;
	}

	public final synchronized void setState(byte state) {
		this.state=state;

		for(int a=0,b=sprites.length;a<b;a++) {
			if(sprites[a]!=null) {
				// Only STATE_SCENE freezes the actors; every other state unfreezes them.
				if(state==STATE_SCENE) sprites[a].frozen=true; //freezes actors
				else sprites[a].frozen=false; //unfreezes actors
			}
		}
	}

	synchronized void stopThread() {
		// The tile images are released here. startThread reloads them before the next thread
		// begins, so the order in startThread must stay.
		releaseImages();
		gameThread=null;
	}

	public void update() {
		// The camera, effects, HUD and actors advance only in states outside this list.
		if(state==STATE_ERROR || state==STATE_LIFE_LOST || state==STATE_GAME_OVER || state==STATE_PAUSED_NOTICE || state==STATE_NEXT_LEVEL) return;

		if(scrollLocked==false) followTarget(player.x,player.y,player.facingLeft); //centers map onscreen

		updateEffects();
		hud.update();

		for(int a=sprites.length-1;a>=0;a--) {
			Actor b=sprites[a];
			if(b!=null && b.active==true) b.update();
		}

	}
}
