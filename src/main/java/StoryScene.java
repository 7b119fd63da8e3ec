/*
 * Runs the story layer of a level from a per-level marker table and a fixed table of trigger
 * entries. In exploring mode (mode 1), each update spawns actors for armed markers near the player
 * and checks whether the player stands on an unused trigger tile of the current level; a match
 * saves the canvas state and switches to scene mode. In scene mode a dialogue entry shows one
 * script line per subStep and runs that entry's frame-timed choreography, a pan entry moves the
 * camera and rewrites tiles for about 30 frames, and an exit entry advances the level or ends the
 * game. setState must run with a non-exit phase before update or paint, because that call loads
 * the static markers table. paint draws a minimap in mode 1 and the dialogue box or black bars in
 * mode 2.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StoryScene {

	/**
	 * Eight byte pairs, one per level, in the same coordinate ranges as the tileX and tileY
	 * columns of the entry table.
	 */
	public static final byte[][] levelStarts = {{2, 12}, {4, 12}, {86, 12},
			{3, 12}, {2, 12}, {3, 4}, {3, 12}, {4, 12}};

	/**
	 * Set to MODE_FLAG when an entry triggers, and set back to 1 when a dialogue runs out of
	 * lines, a pan passes frame 30 or an exit entry fires.
	 */
	byte mode = 1;//1: exploring the level, 2: playing a scene
	/**
	 * Passed to canvas.setState whenever the actor pool has no free actor for a scene step.
	 */
	private static final int STATE_ABORT = 5;
	/**
	 * setState compares only against PHASE_EXIT among these.
	 */
	private static final byte PHASE_ZERO = 0, PHASE_ONE = 1, PHASE_TWO = 2,
			PHASE_THREE = 3, PHASE_EXIT = 4;
	/**
	 * Values of the done flag in column 4 of an entry; TRIGGER_ON is also the armed state of a
	 * marker.
	 */
	static final byte TRIGGER_ON = 1, TRIGGER_OFF = 0;
	static final byte MODE_FLAG = 2;
	private static final byte PHASE_ZERO_ALT = 0, PHASE_ONE_ALT = 1,
			PHASE_TWO_ALT = 2, PHASE_FOUR = 3;
	/**
	 * Byte counts read by readResource, indexed by assetId - 1, so valid ids run from 1 to 8.
	 */
	static int[] resourceSizes = {92, 80, 88, 88, 64, 124, 120, 124};
	/**
	 * Eight colours, one per level; each pair of consecutive levels shares a colour.
	 */
	final static int[] levelColors = {0xBBBBAA, 0xBBBBAA, 0xA0A0A0, 0xA0A0A0,
			0x33AAEE, 0x33AAEE, 0xAA9988, 0xAA9988};
	/**
	 * Speaker whose portrait is in portraitImage; -1 means none, so the next speaker line always
	 * loads an image.
	 */
	private byte portraitId;

	/**
	 * Text of the current line with its "speaker:" prefix removed; null once the script has no
	 * line at subStep.
	 */
	private String dialogText;

	private GameScreen canvas;
	/**
	 * Canvas state saved when an entry triggers and restored when a dialogue or pan ends.
	 */
	byte savedState;
	private Image portraitImage;
	/**
	 * Actor of TYPE_GIRL from spawnActor; it persists across lines of one scene, so later subSteps
	 * depend on the subStep 0 spawn having succeeded.
	 */
	private Actor actorA;
	/**
	 * Frames since the scene started or since the last line change; every choreography step is
	 * keyed to its value, starting at 1.
	 */
	private int frameCounter;
	/**
	 * TYPE_GUN actor created during a scene; the reference is dropped once it is given
	 * FRAMES_DEAD, while the actor itself stays active.
	 */
	private Actor actorB;
	/**
	 * Short-lived TYPE_COIN or TYPE_BULLET actor that moves for a few frames and is then
	 * deactivated.
	 */
	private Actor actorC;

	/**
	 * True once the current line's choreography has nothing left to do; a fire press only advances
	 * the line while this is true.
	 */
	private boolean finished;
	/**
	 * Frame count reset by isCounterReached; paint also uses it to blink the player dot.
	 */
	private int timer;

	/**
	 * Static rows of {tileX, tileY, actor type, state}, where state 1 means armed, 0 spawned and
	 * -1 cleared through setMarkerState.
	 */
	private static byte[][] markers;

	/**
	 * Indexed by entry row, so each dialogue entry reads the script at its own index and every
	 * other row has an empty string. Each line is "speaker:text\n", where speaker 99 is a narrator
	 * line shown without a portrait; a script of "" yields no line and ends its scene on the first
	 * update.
	 */
	private static final String[] scripts = {
			new StringBuffer().append("1:Excuse me, are you Hell's Killer!\n")
					.append("0:Sorry,I am not the one you are looking for.\n")
					.append("1:You are not.\n")
					.append("0:I have said I was not the one you are looking for.\n")
					.append("1:I am MaLier and I...\n")
					.append("99:Peng~~the killer behind Malier is shot by Dat.\n")
					.append("1:Thanks!\n")
					.append("1:Here are many bad guys and you must be careful.\n")
					.append("0:Why did you save her?\n")
					.append("0: Hell's Killer will not do this. \n")
					.append("0:However, considering the present situation,\n")
					.append("0: we would better take her away from here. \n")
					.toString(),
			"",
			new StringBuffer().append("0:Damned killer! \n")
					.append("0:You will have no good days any more!\n")
					.toString(),
			"",
			new StringBuffer().append("0:Where are you from?\n")
					.append("0: Why do you have so many enemies?\n")
					.append("1:You never ask the reason,\n")
					.append("1: right? Look around!\n")
					.append("0:Damn!\n")
					.append("0:We would better leave here as soon as possible.\n")
					.append("1:OK.\n").toString(),
			"",
			new StringBuffer().append("3:Hunter! Nothing to do with you here.\n")
					.append("3: You would better leave the girl soon!\n")
					.append("0:Well,she is my boss.\n")
					.append("0:You do not need bother. Go away.\n")
					.toString(),
			"",
			new StringBuffer()
					.append("0:After going through this bystreet,\n")
					.append("0:we can reach the land of hope ,\n")
					.append("0:and we will be safe there.\n")
					.append("0:Now I want to know the reason why they chase you.\n")
					.append("1:Because...,I saw...\n")
					.append("0:What?\n")
					.append("1:I am afraid...\n")
					.append("0:Ok. We talk about it later.\n")
					.append("1:I will go first.\n")
					.append("0:!?......\n")
					.toString(),
			"",
			"",
			"",
			new StringBuffer()
					.append("0:You are here! You have not answered my question. Right?\n")
					.append("1:...one week ago, when I was on the way home,\n")
					.append("1:I heard someone crying for help.\n")
					.append("1:I was frightened then.\n")
					.append("1:But I boosted my courage and went there.\n")
					.append("1:I saw a man in black pointing his gun at the head of another guy.\n")
					.append("1:And then...\n")
					.append("0:...did you see his face?\n")
					.append("1:I will never forget his ferocious face!\n")
					.append("0:So is it. You want to get shelter from me?\n")
					.append("1:Yean. Will you?\n")
					.append("0:I think I have no leeway.\n")
					.append("0:I protect not only out of sympathy.\n")
					.append("0:You are very pretty.\n")
					.append("0:It is very dangerous here. You go first!\n")
					.toString(),
			"",
			new StringBuffer()
					.append("1:Beautiful field.\n")
					.append("0:For you are in it.\n")
					.append("1:I trouble you a lot...\n").append("0:No. It is a pleasure.\n")
					.append("1:I feel very happy and safe because you are beside me.\n")
					.append("0:I have never been more happy!\n")
					.append("0:All because of you.\n").append("0: Malier, I love you!\n")
					.append("1:Me, too......but not out of appreciation. \n")
					.append("1:You are my hero!\n")
					.append("99:Malier went away with a red face.\n").toString(),
			"",
			"",
			new StringBuffer(
					"1:Sky and cloud. What a wonderful nature!\n")
					.append("1: I hope I could live here forever.\n")
					.append("0:After get rid of their hunt,\n")
					.append("0: we go to a remote place together.\n")
					.append("0:There also have wide field,\n")
					.append("0: blue sky and snowy cloud.\n")
					.append("99:Malier turns her head,\n")
					.append("99:with light in her eyes, \n")
					.append("99:longing the nice future.\n")
					.append("99:...\n")
					.append("0:Bastard! Oh!\n")
					.append("0:Malier! I will avenge for you!\n")
					.append("99:Dat wipes his tears.\n").toString(),
			"",
			new StringBuffer()
					.append("0:......\n")
					.append("0:Shit! Who can obtain such a high score?!\n")
					.append("99:Right. Only ghost can get it. Wow~~Yean!\n")
					.toString(),
			"",
			"4:You come here finally.\n0:Damned! A trap!\n4:Anyone confronting me will die.\n4: So Hell's Killer, go aside!\n4: Or else you will get the same end! Ha! Ha! Ha...\n",
			"",
			"",
			"0:Poisonous liquid, we will meet again!\n0:Malier...Hell's Killer will defeat these guys completely.\n3:Close the brake! Do not let him in!\n0:Do not you think it is too late? \n",
			"4:Oppose me! You want to die?\n0:Is it? \n0:You will pay a price for what you have done.\n0: the price of your life.\n4:Do you wake? Take a look around.\n4:All my people!\n",
			"4:Do not kill me, please! \n4:I will give you money, a lot!\n0:Confess! The door of hell has opened for you...\n4:Oh!\n0:I sit at the table where I met her the first time.\n0: A thread of the setting sun shines down on me.\n0: She appears in front of me in trance,\n0:and she smile so sweetly and serenely...\n",
			"",
	};

	/**
	 * Script of the running entry, read line by line through extractLine.
	 */
	private String currentScript;
	/**
	 * Index of the line being shown; it also selects the case in the stepScene methods, and a jump
	 * past the last line ends the scene.
	 */
	private int subStep;
	/**
	 * Row of entries being played; -1 until the first trigger.
	 */
	private int entryIndex;

	/**
	 * Writes frameVal as the front tile at each {x, y} pair; pan scenes use -1 and 6 as values.
	 */
	private final void placeMarkers(int[][] obstacles, int frameVal) {
		if (obstacles == null)
			return;
		for (int idx = 0; idx < obstacles.length; idx++)
			canvas.setFrontTile(obstacles[idx][0], obstacles[idx][1], frameVal);
	}

	/**
	 * Reads "<index>_b.arr" from the "res" archive and splits it into rows of four bytes; for
	 * example 12 bytes give 3 rows, with byte 5 landing in row 1, column 1.
	 */
	private final byte[][] loadTable(int index) {
		byte[] source = MenuScreen.readArchiveEntry("res", index + "_b.arr");
		byte[][] result = new byte[source.length / 4][4];
		for (int b = 0; b < source.length; b++)
			result[b / 4][b % 4] = source[b];
		return result;
	}

	/**
	 * Each instance starts with every done flag cleared and no running entry.
	 */
	public StoryScene(GameScreen screen) {
		savedState = -1;

		entryIndex = -1;
		currentScript = null;
		subStep = 0;
		dialogText = null;

		timer = 0;
		frameCounter = 0;

		finished = false;

		// The row order matters: row indexes match the scripts array and the case numbers in
		// dispatchScene and in the pan switch in update.
		entries = new byte[][]{  
				//tileX, tileY, kind (9 dialogue, 8 camera pan, 7 level exit), level, done flag
				{2, 12, 9, 1, 0},
				{27, 12, 8, 1, 0},
				{82, 12, 9, 1, 0},
				{86, 12, 7, 1, 0},
				{4, 12, 9, 2, 0},
				{86, 4, 8, 2, 0},
				{79, 11, 9, 2, 0},
				{86, 12, 7, 2, 0},
				{86, 12, 9, 3, 0},
				{3, 7, 8, 3, 0},
				{1, 12, 7, 3, 0},
				{50, 4, 8, 4, 0},
				{59, 2, 9, 4, 0},
				{84, 3, 7, 4, 0},
				{2, 12, 9, 5, 0},
				{0, 2, 8, 5, 0},
				{85, 12, 7, 5, 0},
				{3, 4, 9, 6, 0},
				{70, 8, 8, 6, 0}, 
				{21, 5, 9, 6, 0},
				{85, 12, 7, 6, 0},
				{3, 12, 9, 7, 0},
				{67, 3, 8, 7, 0},
				{85, 12, 7, 7, 0},				
				{82, 12, 9, 7, 0},
				{4, 12, 9, 8, 0},
				{-80, 12, 9, 8, 0},
				{-85, 12, 7, 8, 0},
				};
		canvas = screen;
	}

	/**
	 * The exit phase only re-arms markers that have already spawned (state 0 back to 1), keeping
	 * cleared ones at -1; every other phase reloads the level's markers and clears the done flags
	 * of that level's entries.
	 */
	public void setState(byte state) {
		portraitId = -1;

		if (state == PHASE_EXIT) {
			// Reads the markers loaded by an earlier non-exit call.
			for (int i = 0; i < markers.length; i++)
				if (markers[i][3] == 0)
					markers[i][3] = 1;
			return;
		}

		markers = loadTable(canvas.level);
		for (int idx = 0; idx < entries.length; idx++)
			if (entries[idx][3] == canvas.level)
				entries[idx][4] = TRIGGER_OFF;
		// Hides the last two level-8 entries by forcing tileX negative; Math.abs makes repeated
		// calls stable, so 80 and -80 both become -80. update reveals them later.
		entries[entries.length - 2][0] = (byte)-Math.abs(entries[entries.length - 2][0]);
		entries[entries.length - 1][0] = (byte)-Math.abs(entries[entries.length - 1][0]);
	}

	/**
	 * Takes a free actor from the canvas pool and makes it a left-facing TYPE_GIRL at the given
	 * tile. It returns false when the pool is empty, and every caller then sets STATE_ABORT.
	 */
	private final boolean spawnActor(int tX, int tY) {
		actorA = canvas.acquireInactive();
		if (actorA != null) {
			actorA.setType(Actor.TYPE_GIRL);
			actorA.setTile(tX, tY);
			actorA.facingLeft = true;
			return true;
		}
		return false;
	}

	/**
	 * Returns true at most once per period frames by resetting timer on success; with period 5, a
	 * true result at timer 7 sets it back to 0.
	 */
	private final boolean isCounterReached(int period) {
		if (timer >= period) {
			timer = 0;
			return true;
		}
		return false;
	}

	public void paint(Graphics g) {
		if (mode == 1) {
			// The minimap spans 34 by 12 pixels for a map of 88 by 14 tiles, with a one-pixel
			// border around it.
			int ox = 89, oy = 109;
			int w = 34, h = 12;

			g.setColor(0x0A9703);
			g.fillRect(ox, oy, w + 2, h + 2);
			g.setColor(0xFFFFFF);

			// The player dot is drawn only when timer is divisible by 3, so it blinks.
			if (timer % 3 == 0) {
				// Scales the tile position into the box; for tileX 44 and tileY 7, mx = 90 + 34 *
				// 44 / 88 = 107 and my = 110 + 12 * 7 / 14 = 116.
				int mx = ox + 1 + w * canvas.player.tileX / 88;
				int my = oy + 1 + h * canvas.player.tileY / 14;
				g.drawLine(mx, my, mx, my);
			}

			for (int s = 0; s < entries.length; s++)
				if (entries[s] != null && entries[s][3] == canvas.level && entries[s][0] >= 0) {
					int px = ox + 1 + w * entries[s][0] / 88;
					int py = oy + 1 + h * entries[s][1] / 14;
					// Only pan (yellow) and exit (green) entries are marked. Dialogue triggers and
					// hidden entries (negative tileX) are not drawn.
					if (entries[s][2] == 8) {
						g.setColor(0xFFFF00);
						g.drawLine(px, py, px, py);
					}
					if (entries[s][2] == 7) {
						g.setColor(0x10FF10);
						g.drawLine(px, py, px, py);
					}
				}
		} else if (mode == 2) {
			// Dialogue layout: a text box at the top sized to the line, and a bar at the bottom
			// with the exit hint.
			if (entries[entryIndex][2] == 9) {
				if (dialogText != null) {
					String line = dialogText;
					// Estimates rows at 13 characters each; a 30-character line gives 30 / 13 + 1
					// = 3 rows and a 47 px box, while 20 characters give 32 px, which is raised to
					// the 40 px minimum.
					int lines = line.length() / 13 + 1;
					int boxH = lines * 15 + 2;
					if (boxH < 40)
						boxH = 40;

					g.setColor(0x000000);
					g.fillRect(0, 0, 128, boxH);

					g.setColor(0xFFFFFF);
					if (portraitImage != null)
						g.drawImage(portraitImage, 2, 2, Graphics.TOP | Graphics.LEFT);
					g.drawRect(0, 0, 127, boxH);
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							Font.SIZE_SMALL));

					// Text starts at x 36, to the right of the portrait drawn at (2, 2).
					int left = 36;
					StringBuffer buffer = new StringBuffer(line);
					// wrap every 13 characters, hyphenating words that are cut
					for (int gg = 0; gg < buffer.toString().length()
							&& gg <= buffer.toString().length(); gg += 13) {
						// For "abcdefghijklmnop", t = 13 falls inside a word, so '-' is inserted
						// at 12 and row 0 is "abcdefghijkl-"; the next pass clamps t to the new
						// length 17 and draws "mnop". If the cut leaves the hyphen right after a
						// space, the hyphen is turned back into a space.
						int t = gg + 13;

						if (t >= buffer.toString().length()) {
							t = buffer.toString().length();
						} else if (buffer.toString().charAt(t) != ' '
								&& buffer.toString().charAt(t - 1) != ' ') {
							buffer.insert(t - 1, '-');
							if (buffer.toString().charAt(t - 2) == ' ')
								buffer.setCharAt(t - 1, ' ');
						}

						String s = buffer.toString().substring(gg, t);
						// Row y is 2 + 15 per 13-character chunk.
						g.drawString(s, left, gg / 13 * 15 + 2, Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setColor(0x000000);

				g.fillRect(0, 106, 128, 128 - 106);

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL));
				g.setColor(0xFFFFFF);
				g.drawRect(0, 106, 128 - 1, 128 - 106 - 1);

				// The icon alternates between frames 16 and 17 only after the current step is
				// finished, showing that fire will advance; otherwise it stays on frame 17.
				g.drawImage(Actor.frameImagesOtherBack[finished ? 16
						+ frameCounter % 2
						: 17], 103, 106 + 1, Graphics.TOP | Graphics.LEFT);
				g.drawString("Press * to exit", 10, 106 + 3, Graphics.TOP | Graphics.LEFT);
			} else if (entries[entryIndex][2] == 8) {
				g.setColor(0);
				g.fillRect(0, 0, 128, 20);
				g.fillRect(0, 106, 128, 20);
			}
		}
	}

	/**
	 * Ignores indexes outside the table. TRIGGER_ON re-arms a marker so update spawns it again
	 * near the player; any other dir sets -1, which update never spawns and which the level-8
	 * reveal checks on the last marker.
	 */
	public final void setMarkerState(int marker, int dir) {
		if (marker < 0 || marker >= markers.length)
			return;
		if (markers[marker] != null) {
			if (dir == TRIGGER_ON)
				markers[marker][3] = TRIGGER_ON;
			else
				markers[marker][3] = -1;
		}
	}

	/**
	 * Reads exactly resourceSizes[assetId - 1] bytes from the class resource at assetBase. On any
	 * exception it prints the trace and returns what it has: null if the failure came before
	 * allocation, or the partly filled array if it came after.
	 */
	public final byte[] readResource(String assetBase, int assetId) {
		byte[] buffer = null;

		try {
			InputStream reader = getClass().getResourceAsStream(assetBase);
			DataInputStream in = new DataInputStream(reader);
			buffer = new byte[resourceSizes[assetId - 1]];
			in.readFully(buffer, 0, resourceSizes[assetId - 1]);
			in.close();
			reader = in = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Returns line lineIndex (0-based) without its '\n', or null when input is null, the line does
	 * not exist, or it lacks a closing newline. For "1:A\n0:B\n", index 1 gives "0:B"; for index 2
	 * the loop stops after one cut because the remaining newline is the last character, so counter
	 * < lineIndex makes the result null.
	 */
	private final String extractLine(String input, int lineIndex) {
		try {
			if (input != null) {
				int counter = 0;
				while (counter < lineIndex
						&& input.indexOf('\n') + 1 < input.length()) {
					input = input.substring(input.indexOf('\n') + 1);
					counter++;
				}

				if (input.indexOf('\n') != -1)
					input = input.substring(0, input.indexOf('\n'));
				else
					input = null;

				if (counter < lineIndex)
					input = null;
			}
		} catch (Exception ignore) {
		}
		return input;
	}

	/**
	 * Maps a dialogue entry row to its choreography. Rows without one mark every line finished at
	 * once, so fire can advance them right away.
	 */
	private final void dispatchScene() {
		switch (entryIndex) {
		case 0:
			stepSceneOne();
			break;
		case 4:
			stepSceneTwo();
			break;
		case 8:
			stepSceneThree();
			break;
		case 12:
			stepSceneFour();
			break;
		case 14:
			stepSceneFive();
			break;
		case 17:
			stepSceneSix();
			break;
		default:
			finished = true;
			break;
		}
	}

	private final void stepSceneOne() {
		switch (subStep) {
		case 0 :
			if (finished) break;
				
			if (frameCounter == 1) {
				canvas.player.script = Actor.FRAMES_STAND;
				canvas.player.facingLeft = false;

				if (!spawnActor(10, 12)) {
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} 
			else if(frameCounter == 2){
				actorA.script = Actor.FRAMES_SPIN;
				break;
			}else if (frameCounter > 2 && frameCounter < 28) {
				actorA.move(-4, 0);
				break;
			} 
			else if(frameCounter == 28){
				actorA.script = Actor.FRAMES_WAKE;
				break;
			}else {
				finished = true;
				break;
			}
			
		case 4 :
			if (finished) break;
			else if (frameCounter == 1) {
				// A gunman enters from (10, 12) and moves left 72 px over frames 2 to 19. On frame
				// 21 a coin starts 16 px right of the player and travels 44 px right over frames
				// 22 to 32; on frame 35 the gunman gets life 0 and lies down.
				actorB = canvas.acquireInactive();
				if (actorB != null) {
					actorB.setType(Actor.TYPE_GUN);
					actorB.setTile(10, 12);
					actorB.facingLeft = true;
					actorB.script = Actor.FRAMES_FLY;
					break;
				}
				canvas.setState((byte) STATE_ABORT);
				break;
			} else if (frameCounter > 1 && frameCounter < 20) {
				actorB.move(-4, 0);
				break;
			}else if (frameCounter == 20) {
				actorB.script = Actor.FRAMES_REST;
				break;
			}
			else if (frameCounter == 21) {
				actorC = canvas.acquireInactive();
				if (actorC != null) {
					actorC.setPosition(canvas.player.x + 16, canvas.player.y - 3);
					actorC.setType(Actor.TYPE_COIN);
				}
				else{
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} 
			else if (frameCounter > 21 && frameCounter < 33) {
				actorC.move(4, 0);
				break;
			}else if (frameCounter == 33) {
				actorC.active = false;
				actorC = null;
				break;
			}
			else if (frameCounter == 34) {
				actorB.script = Actor.FRAMES_PREP;
				break;
			}
			else if (frameCounter == 35) {
				actorB.script = Actor.FRAMES_DEAD;
				actorB.life = 0;
				actorB.lying = true;
				actorB = null;
				break;
			} 
			else {
				finished = true;
				break;
			}
		case 7 :
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.script = Actor.FRAMES_SPIN;
				actorA.facingLeft = false;
				break;
			} else if (frameCounter > 1 && frameCounter < 25) {
				actorA.move(4, 0);
				break;
			} else if (frameCounter == 25) {
				actorA.active = false;
				actorA = null;
				break;
			}
			else {
				finished = true;
				break;
			}
		default:
			finished = true;
			break;
		}
	}

	private final void stepSceneFour() {
		switch (subStep) {
		case 0 :
			if (finished) break;
			else if (frameCounter == 1) {
				canvas.player.script = Actor.FRAMES_STAND;
				canvas.player.facingLeft = false;

				if (!spawnActor(63, 2)) {
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} else{
				finished=true;
				break;
			}
		case 14:
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.script = Actor.FRAMES_SPIN;
				actorA.facingLeft = false;
				break;
			} else if (frameCounter > 1 && frameCounter < 8) {
				actorA.move(4, 0);
				break;
			} else if (frameCounter == 8) {
				actorA.active = false;
				actorA = null;
				break;
			}
			else {
				finished = true;
				break;
			}
		default:
			finished = true;
			break;
		}
	}

	private final void stepSceneFive() {
		switch (subStep) {
		case 0 :
			if (finished) break;
			else if (frameCounter == 1) {
				canvas.player.script = Actor.FRAMES_STAND;
				canvas.player.facingLeft = false;

				if (!spawnActor(4, 12)) {
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} else{
				finished=true;
				break;
			}
		case 7 :
			if (finished) break;
			else if (frameCounter == 1) {// The small step
				canvas.player.script = Actor.FRAMES_STEP;
				break;
			} else if (frameCounter > 1 && frameCounter < 5) {
				canvas.player.move(4, 0);
				break;
			} else if (frameCounter == 5) {
				canvas.player.script = Actor.FRAMES_STAND;
				break;
			}
			else {
				finished = true;
				break;
			}
		case 8 :
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.script = Actor.FRAMES_WAKE;
				actorA.facingLeft = false;
				break;
			} else {
				finished = true;
				break;
			}
		case 10 :
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.script = Actor.FRAMES_SPIN;
				actorA.facingLeft = false;
				break;
			} else if (frameCounter > 1 && frameCounter < 30) {
				actorA.move(4, 0);
				break;
			} else if (frameCounter == 30) {
				actorA.active = false;
				actorA = null;
				break;
			}
			else {
				finished = true;
				break;
			}
		default:
			finished = true;
			break;
		}
	}

	private final void stepSceneSix() {
		switch (subStep) {
		case 0:
			if (finished) break;
			else if (frameCounter == 1) {
				canvas.player.script = Actor.FRAMES_STAND;
				canvas.player.facingLeft = true;

				if (!spawnActor(1, 4)){
					canvas.setState((byte) STATE_ABORT);
					break;
				} 
				else{
					actorA.facingLeft=false;
					break;
				} 
			} else if (frameCounter == 2){
				actorA.script = Actor.FRAMES_WAKE;
				actorA.facingLeft = false;
				break;
			}
			else {
				finished = true;
				break;
			}
		case 6:
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.facingLeft = true;
				break;
			} else {
				finished = true;
				break;
			}
		case 9:
			if (finished) break;
			else if (frameCounter == 1) {
				// A gunman flies in from (10, 4), and on frame 21 a bullet starts 16 px left of
				// him and moves 52 px left over frames 22 to 34. The girl then blinks on frames 36
				// to 38 and lies with life 0 on frame 39.
				actorB = canvas.acquireInactive();
				if (actorB != null) {
					actorB.setType(Actor.TYPE_GUN);
					actorB.setTile(10, 4);
					actorB.facingLeft = true;
					actorB.script = Actor.FRAMES_FLY;
					break;
				}
				canvas.setState((byte) STATE_ABORT);
				break;
			} 
			else if (frameCounter > 1 && frameCounter < 20) {
				actorB.move(-4, 0);
				break;
			}
			
			else if (frameCounter == 20) {
				actorB.script = Actor.FRAMES_REST;
				break;
			}
			else if (frameCounter == 21) {
				actorC = canvas.acquireInactive();
				if (actorC != null) {
					actorC.setPosition(actorB.x - 16, actorB.y - 3);
					actorC.setType(Actor.TYPE_BULLET);
					actorC.facingLeft=true;

				} else {
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} 
			else if (frameCounter > 21 && frameCounter < 35) {
				actorC.move(-4, 0);
				break;
			}else if (frameCounter == 35) {
				actorC.active = false;
				actorC = null;
				break;
			}
			else if (frameCounter>35&&frameCounter<39) {
				actorA.script = Actor.FRAMES_BLINK;
				break;
			}else if (frameCounter == 39) {
				actorA.script = Actor.FRAMES_SLEEP;
				actorA.lying = true;
				actorA.life = 0;
				break;
			}
			else if (frameCounter == 40) {
				// The player turns right and sends a coin 20 px right over frames 41 to 45; the
				// gunman gets life 0 on frame 48. The player then steps 36 px left over frames 50
				// to 52 and switches to FRAMES_CHASE facing right on frame 53.
				actorC = canvas.acquireInactive();
				canvas.player.facingLeft=false;
				if (actorC != null) {
					actorC.setPosition(canvas.player.x + 16, canvas.player.y - 3);
					actorC.setType(Actor.TYPE_COIN);

				} else {
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} 
			else if (frameCounter > 40 && frameCounter < 46) {
				actorC.move(4, 0);
				break;
			}else if (frameCounter == 46) {
				actorC.active = false;
				actorC = null;
				break;
			}
			else if (frameCounter == 47) {
				actorB.script = Actor.FRAMES_PREP;
				break;
			}
			else if (frameCounter == 48) {
				actorB.script = Actor.FRAMES_DEAD;
				actorB.life = 0;
				actorB.lying = true;
				actorB = null;
				break;
			} else if (frameCounter == 49) {
				canvas.player.facingLeft = true;
				canvas.player.script = Actor.FRAMES_STEP;
				break;
			} else if (frameCounter > 49 && frameCounter < 53) {
				canvas.player.move(-12, 0);
				break;
			} 
			else if (frameCounter == 53) {
				canvas.player.script = Actor.FRAMES_CHASE;
				canvas.player.facingLeft = false;
				break;
			}
			else {
				finished = true;
				break;
			}
		case 12:
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.active = false;
				actorA = null;
				break;
			} else {
				finished = true;
				break;
			}
		default:
			finished = true;
			break;
		}
	}

	private final void stepSceneTwo() {
		switch (subStep) {
		case 0 :
			if (finished) break;
			else if (frameCounter == 1) {
				canvas.player.script = Actor.FRAMES_STAND;
				canvas.player.facingLeft = true;

				if (!spawnActor(2, 12)){
					canvas.setState((byte) STATE_ABORT);
					break;
				} 
				else{
					actorA.facingLeft=false;
					break;
				} 
			} else {
				finished = true;
				break;
			}
		case 2 :
			if (finished) break;
			else if (frameCounter == 1) {
				actorB = canvas.acquireInactive();
				if (actorB != null) {
					actorB.setType(Actor.TYPE_GUN);
					actorB.setTile(9, 12);
					actorB.facingLeft = true;
					actorB.script = Actor.FRAMES_FLY;
					break;
				}
				canvas.setState((byte) STATE_ABORT);
				break;
			} else if (frameCounter > 1 && frameCounter < 10) {
				actorB.move(-4, 0);
				break;
			}else if (frameCounter == 10) {
				actorB.script = Actor.FRAMES_REST;
				break;
			} 
			else if (frameCounter == 11) {
				canvas.player.facingLeft = false;
				actorC = canvas.acquireInactive();
				if (actorC != null) {
					actorC.setPosition(canvas.player.x + 16, canvas.player.y - 3);
					actorC.setType(Actor.TYPE_COIN);
				}
				else{
					canvas.setState((byte) STATE_ABORT);
					break;
				}
				break;
			} else if (frameCounter > 11 && frameCounter < 21) {
				actorC.move(4, 0);
				break;
			}else if (frameCounter == 21) {
				actorC.active = false;
				actorC = null;
				break;
			}
			else if (frameCounter == 22) {
				actorB.script = Actor.FRAMES_PREP;
				break;
			}
			else if (frameCounter == 23) {
				actorB.script = Actor.FRAMES_DEAD;
				actorB.life = 0;
				actorB.lying = true;
				actorB = null;
				canvas.player.facingLeft=true;
				break;
			}
			
			else {
				finished = true;
				break;
			}
		case 6:
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.script = Actor.FRAMES_SPIN;
				actorA.facingLeft = false;
				break;
			} else if (frameCounter > 1 && frameCounter < 25) {
				actorA.move(4, 0);
				break;
			} else if (frameCounter == 25) {
				actorA.active = false;
				actorA = null;
				break;
			} else {
				finished = true;
				break;
			}
		default:
			finished = true;
			break;
		}
	}

	private final void stepSceneThree() {
		switch (subStep) {
		case 0:
			if (finished) break;
			else if (frameCounter == 1) {
				canvas.player.script = Actor.FRAMES_STAND;
				canvas.player.facingLeft = true;
				if (!spawnActor(84, 12)) {
					canvas.setState((byte) STATE_ABORT);
					break;
				} else{
					actorA.facingLeft = false;
					break;
				}
			} else {
				finished = true;
				break;
			}
		case 8:
			if (finished) break;
			else if (frameCounter == 1) {
				actorA.script = Actor.FRAMES_SPIN;
				actorA.facingLeft = true;
				break;
			} else if (frameCounter > 1 && frameCounter < 25) {
				actorA.move(-4, 0);
				break;
			} else if (frameCounter == 25) {
				actorA.active = false;
				actorA = null;
				break;
			} else {
				finished = true;
				break;
			}
		default:
			finished = true;
			break;
		}
	}

	/**
	 * Advances one frame; both counters wrap to 0 before they could overflow int.
	 */
	public void update() {
		frameCounter++;
		if (frameCounter > 0x7FFFFFF5)	{frameCounter = 0;}
		timer++;
		if (timer > 0x7FFFFFF5)	{timer = 0;}

		playerX = canvas.player.tileX;

		// Markers spawn only while armed and strictly within 11 tiles horizontally; for playerX 20
		// that is tileX 9 to 31. The state drops to 0 only when an actor is obtained, so an empty
		// pool retries on the next frame.
		if (mode == 1) {
			/*
			 * Trigger markers that enter player's visible range
			 * 12 tiles to left/right
			 */
			for (int i = 0; i < markers.length; i++)
				if (markers[i] != null && 
				markers[i][0] > playerX - 12 &&
				markers[i][0] < playerX + 12
				&& markers[i][3] == 1) {
					Actor anim = canvas.acquireInactive();
					if (anim != null) {
						anim.setType(markers[i][2]);
						anim.setTile(markers[i][0], markers[i][1]);
						// Hands the marker's row index to the actor.
						anim.setLane((byte) i);
						markers[i][3] = 0;
					}
				}

			/*
			 * Initiate story scenes for the current level
			 * when the player stands on specific tiles
			 */
			for (int s = 0; s < entries.length; s++)
				if (entries[s] != null && 
				entries[s][0] == canvas.player.tileX
						&& canvas.player.tileY == entries[s][1]
						&& entries[s][4] == TRIGGER_OFF
						&& entries[s][3] == canvas.level) {
					// An entry needs an exact tile match, a clear done flag and the current level.
					// frameCounter is reset here and incremented at the top of the next update, so
					// scene steps see frame 1 on the first scene frame.
					savedState = canvas.getState();
					canvas.setState(GameScreen.STATE_SCENE);

					entryIndex = s;
					currentScript = scripts[s];
					subStep = 0;

					mode = MODE_FLAG;
					frameCounter = 0;
					finished = false;
				}
			// on the last level, once the final marker is cleared, reveal the hidden entries and move the player there
			if (canvas.level == 8 && markers[markers.length - 1][3] == -1
					&& entries[entries.length - 1][0] < 0) {
				entries[entries.length - 2][0] = (byte) -entries[entries.length - 2][0];
				entries[entries.length - 1][0] = (byte) -entries[entries.length - 1][0];
				canvas.player.setTile(entries[entries.length - 2][0], entries[entries.length - 2][1]);
			}
		} else if (mode == MODE_FLAG) {
			if (entries[entryIndex][2] == 9) {//DIALOGUE
				dialogText = extractLine(currentScript, subStep);
				if (dialogText != null) {
					// The number before the first ':' is the speaker; "99:Peng~~..." gives 99, and
					// "0: Hell's..." gives 0 with the text " Hell's...".
					byte speakerId = (byte) Integer.parseInt(dialogText
							.substring(0, dialogText.indexOf(':')));
					dialogText = dialogText.substring(dialogText.indexOf(':') + 1);

					if (speakerId != 99) {
						// Loads "/head<id>.png" only when the speaker changes, so consecutive
						// lines by one speaker reuse the image.
						if (portraitId != speakerId) {
							try {
								portraitImage = Image.createImage("/head" + speakerId
										+ ".png");
							} catch (IOException ignore) {
							}
							portraitId = speakerId;
						}
					} else {
						portraitImage = null;
						portraitId = -1;// narrator line: no portrait
					}

					// Choreography runs every frame while the line is shown; the finished flag
					// stops it from repeating once the last action is done.
					dispatchScene();
				} else { // No more dialogue lines, exit scene mode.
					mode = 1;
					entries[entryIndex][4] = TRIGGER_ON;// consume trigger

					canvas.setState(savedState);
					subStep = 0;
					portraitImage = null;
					portraitId = -1;
				}

				// The order of checks means timer is tested, and reset when reached, only on
				// frames with fire held; the line advances only when the step is also finished.
				if (canvas.fire && isCounterReached(5) && finished) {
					canvas.fire = false;
					subStep++;
					frameCounter = 0;
					finished = false;
				}

				if (canvas.starHeld) {// Exit scene
					// Jumping 100 lines passes the end of every script (the longest has 15 lines),
					// so the next update finds no line and ends the scene normally; scene actors
					// are deactivated first.
					subStep += 100;
					if (actorA != null)
						actorA.active = false;
					if(actorB != null)
						actorB.active = false;
					if(actorC != null)
						actorC.active = false;
				}
			} else if (entries[entryIndex][2] == 8) {
				// pan the camera and change the tiles around the entry
				canvas.scrollLocked = true;
				switch (entryIndex) {
				case 1:
					canvas.followTarget(1280, 192, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					// Frame 15 rewrites the listed tiles; entry 18 also writes a row of tile 6 on
					// frame 20.
					if (frameCounter == 15) {
						placeMarkers(new int[][]{{84, 10}, {84, 11}, {84, 12}},
								-1);
					}
					break;
				case 5:
					canvas.followTarget(1360, 192, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					if (frameCounter == 15){
						placeMarkers(new int[][]{{85, 10}, {85, 11}, {85, 12}},
								-1);
					}
					break;
				case 9:
					canvas.followTarget(16, 192, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					if (frameCounter == 15){
						placeMarkers(new int[][]{{1, 10}, {1, 11}, {1, 12}},
								-1);
					}
					break;	
				case 11:
					canvas.followTarget(864, 32, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					if (frameCounter == 15) {
						placeMarkers(new int[][]{{58, 0}, {58, 1}, {58, 2}}, -1);
					}
					break;
				case 15:
					canvas.followTarget(624, 48, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					if (frameCounter == 15) {
						placeMarkers(new int[][]{{39, 1}, {39, 2}, {39, 3}}, -1);
					}
					break;
				case 18:
					canvas.followTarget(1200, 96, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					if (frameCounter == 15) {
						placeMarkers(new int[][]{{74, 2}, {74, 3}, {74, 4},
								{74, 5}}, -1);
					}
					if (frameCounter == 20) {
						placeMarkers(new int[][]{{74, 6}, {75, 6}, {76, 6},
								{77, 6}}, 6);
					}
					break;
				case 22:
					canvas.followTarget(1312, 192, false);
					canvas.setFrontTile(entries[entryIndex][0], entries[entryIndex][1], 18);
					if (frameCounter == 15) {
						placeMarkers(new int[][]{{82, 10}, {82, 11}, {82, 12}},
								-1);
					}
					break;
				}

				// The pan ends on frame 31, restoring the saved state and marking the entry done.
				if (frameCounter > 30) {
					entries[entryIndex][4] = TRIGGER_ON;
					mode = 1;
					canvas.scrollLocked = false;
					canvas.setState(savedState);
				}
			} else if (entries[entryIndex][2] == 7) {
				// level exit trigger
				entries[entryIndex][4] = TRIGGER_ON;
				mode = 1;

				// After the last level all sprites are deactivated and the game ends; otherwise
				// level is raised by one before STATE_NEXT_LEVEL.
				if (canvas.level >= 8) {

					for (int i = 0; i < canvas.sprites.length; i++)
						if (canvas.sprites[i] != null)
							canvas.sprites[i].active = false;
					System.gc();// recycle heap

					canvas.setState(GameScreen.STATE_GAME_OVER);
				} else {
					canvas.level++;
					canvas.setState(GameScreen.STATE_NEXT_LEVEL);
				}

				// The stored maximum is raised only when the level reached exceeds it.
				byte currentlevelMax=MenuScreen.readSettingByte(true,1,"level_max");
                // Compares the level just reached (8 after the last exit) with the stored maximum;
                // reaching level 3 with 2 stored records 3, while reaching level 2 with 5 stored
                // changes nothing.
                if(canvas.level>currentlevelMax)
                {
                	MainMidlet.instance.menuScreen.levelMax=canvas.level;
                	MenuScreen.readSettingByte(false,canvas.level,"level_max");
                }
			}
		}
	}

	/**
	 * Per-instance rows of {tileX, tileY, kind, level, done}, unlike the static markers; a
	 * negative tileX keeps a row hidden from both the trigger check and the minimap.
	 */
	private byte[][] entries;
	/**
	 * Player tileX cached at the start of each update for the marker spawn window.
	 */
	private int playerX;
}
