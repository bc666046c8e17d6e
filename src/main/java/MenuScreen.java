/*
 * Runs the menu, text, record-list, field-editing and network screens of a state machine keyed by
 * the inherited currentState. enter() prepares a screen once when it is entered, update() handles
 * that screen's input each frame, and paint() draws it. The screens share static fields: title,
 * textLines, the softkey labels and scrollOffset2, which is the first visible row on scrolling
 * screens and the cursor position on field screens. Handlers move to another screen by writing
 * nextState, and most of them ignore keys while nextState is non-negative. Score submission runs
 * on a thread through run(), and phone login runs on a LoginThread; both are started on frame 1
 * and their results are polled on later frames.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen extends Gfx implements Runnable
{
	/**
	 * drawList, drawFieldScreen and drawRecordList use it as the inset at both the top and the
	 * bottom when they place scroll indicators.
	 */
	public static int topMargin; // Top offset of the scroll indicators
	
	// Menus as {text id, command} pairs. A negative command opens submenu -command,
	// a command below -50 cycles the option described by menu (-50 - command)
	public static int[][][] menuTable =
	{
		{
			// Main menu
			{13,4}, {14,-4}, {15,19}, {16,-1}, {1,49}
		},
		{
			{0,-53}, {23,9}
		},
		{
			{4,100}, {1,13}
		},
		{
			{17,1}, {18,1}
		},
		{
			{19,11}, {20,35}
		},
		{
			{33,20}, {34,20}
		},
		{
			{24,3}, {0,-53}, {15,19}, {25,18}
		},
		{
			{26,107}, {27,50}, {1,49}
		},
		null, null, null, null
	};
	
	/**
	 * Menus 0, 6 and 7 have fixed titles and their own back actions. Every other id takes its
	 * title from the row that opens it and goes back to that row.
	 */
	public static int menuId; // Current menu id
	public static int selectedIndex; // Selected item in the menu
	public static int pendingAction = -1; // Menu keys are ignored while this is set
	/**
	 * For menu 0 in the Russian locale this array is one shorter than the menu row, so the last
	 * row is neither shown nor selectable.
	 */
	public static String[] itemLabels; // Labels in the current menu
	/**
	 * While false, back from a submenu goes to state 13 rather than to the parent menu, and
	 * refreshMenu picks back label 1.
	 */
	public static boolean initialized = false; // Flag used to prevent menu re-initialization
	/**
	 * The state 19 text screen also reads it to choose command 6 instead of 5.
	 */
	public static boolean resetPending; // Return to the main menu when the menu screen is entered
	
	// Bouncing counter updated while lists are drawn
	public static int blinkCounter;
	/**
	 * With the counter starting at 0, each drawList call steps it 0,1,2,3,2,1,0 and so on. The
	 * direction flips at 3 and at 0.
	 */
	public static int blinkDirection = 1;
	
	public static String title; // Menu title string or text screen's caption
	
	// Text lines, scroll offset and commands of the text screens
	public static String[] textLines;
	/**
	 * On field screens this is the cursor position within the edited value, not a scroll offset.
	 */
	public static int scrollOffset2;
	/**
	 * Commands that dispatchCommand runs for FIRE and for key -7. A negative value means the
	 * screen has none.
	 */
	public static int selectCommand, backCommand;
	public static int subState; // 1 hands text screen keys to checkPhoneStatus()
	public static int textFont; // Applied to displayed text
	public static boolean versionShown; // Enables key 7 handling in dispatchCommand()
	public static int cancelCount; // Increased if dialog is cancelled
	
	public static int fieldIndex; // Field number in the fieldSpec array currently being edited
	public static int[] fieldSpec; // Fields to edit, their captions and input parameters
	/**
	 * handleTextInput may set it up to 10 frames ahead. While it is ahead of frameTick, a repeat
	 * press cycles the last letter and the cursor is hidden.
	 */
	public static int lastKeyTick; // Last frame number when a key was pressed
	public static boolean capitalizeNext; // Capitalize next character selected
	
	public static int mode; // Network thread task: 1 submits the score
	
	/**
	 * checkPhoneStatus creates and starts it. The outcome is read from the static
	 * LoginThread.result, not from this field.
	 */
	public LoginThread networkTask = null;
	
	/**
	 * showPhoneScreen fills these for states 40 and 45, and the LoginThread is built from them.
	 */
	public static String smsText;
	public static String smsNumber;
	
	/**
	 * run() sets it from record offset 36. An empty name becomes null, and the score is then sent
	 * as 0.
	 */
	public static String playerName = "";
	public static int recordValue;
	
	/**
	 * setupScreen clears it on every screen. Only state 39 sets it, by decoding the downloaded
	 * signature bytes, and only drawTextScreen with allowImage draws it.
	 */
	public static Image image = null;
	public static Player player; // Midi player for the downloaded melody
	
	public static int pendingScreen = 0; // Screen to open after the record list
	public static int selectedRecord = -1; // Record (rank) to highlight in the list
	/**
	 * initRecordList starts it at 1, and drawRecordList steps it through 0 to 9 on each frame.
	 */
	public static int animFrame; // Animation of the highlight
	
	/**
	 * State 11 fills these from the local records, and loadRecords fills them from the downloaded
	 * rows. A null name marks a gap row, which is drawn as "* * *".
	 */
	public static String[] recordNames; // Record lists
	public static String[] recordScores;
	public static String[] recordRanks;
	
	/**
	 * Prepares the screen for currentState once on entry. Most screens only need the text screen
	 * that setupScreen builds.
	 */
	public final void enter()
	{
		// setupScreen runs first and may switch currentState to the text screen 8 before the
		// switch below.
		setupScreen();
		
		switch ( currentState )
		{
			case 0: case 1:
				break;
			
			// States 5 and 6 both use the menu list; state 6 always opens menu 6.
			case 5: case 6:
				setupMenu();
				break;
			
			case 10:
				break;
			
			// State 11 shows the local top eight, and state 43 shows the lists already filled by
			// loadRecords.
			case 11: case 43:
				initRecordList();
				break;
			
			case 14:
				break;
			
			// Only states 15 and 47 set fieldSpec in initFieldScreen.
			case 15: case 21: case 47:
				initFieldScreen();
				break;
			
			case 22: case 26: case 28:
				break;
			
			// Info screens record the network mode (0 or 1) that run() will read when startNetwork
			// starts the thread.
			case 34: showInfoScreen( 0 );
				break;
			case 35: showInfoScreen( 1 );
				break;
			
			// Picks the number and text for the LoginThread that checkPhoneStatus starts on frame
			// 1.
			case 40: case 45:
				showPhoneScreen();
				break;
		}
	}
	
	/**
	 * Runs the per-frame input handler for currentState. States not listed here take no input in
	 * this class.
	 */
	public final void update()
	{
		switch ( currentState )
		{
			case 0: case 1:
				advanceIntro();
				break;
			
			case 5: case 6:
				handleMenuKey();
				break;
			
			// State 8 is where showText moves every built text screen, so all of them share
			// dispatchCommand.
			case 8:
				dispatchCommand();
				break;
			
			case 10:
				break;
			
			case 11: case 43:
				handleRecordKey();
				break;
			
			case 14:
				break;
			
			case 15: case 21: case 47:
				handleTextInput();
				break;
			
			case 22: case 26: case 28:
				break;
			
			// On the info screens the thread is started on frame 1, and cancel keys abort.
			case 34: case 35:
				startNetwork();
				break;
			
			// The downloaded record view keeps state 39 and uses the same command handling as text
			// screens.
			case 39:
				dispatchCommand();
				break;
			
			case 40: case 45:
				checkPhoneStatus();
				break;
		}
	}
	
	/**
	 * Draws currentState's screen. Several states that appear only in this switch are drawn as
	 * text screens from textLines and title.
	 */
	public final void paint( Graphics g )
	{
		switch ( currentState )
		{
			case 0: case 1:
				drawSplash( g );
				break;
			
			case 5: case 6:
				drawMenu( g );
				break;
			
			// All these states draw the shared text screen without the downloaded image.
			case 8: case 22: case 24: case 26: case 28: case 32: case 35: case 40: case 45:
				drawTextScreen( g, false, true );
				break;
			
			case 10:
				break;
			
			case 11: case 43:
				drawRecordList( g );
				break;
			
			case 15: case 21: case 47:
				drawFieldScreen( g, 0 );
				break;
			
			// Only state 39 passes allowImage, so the downloaded signature picture appears only
			// there.
			case 39:
				drawTextScreen( g, true, true );
				break;
		}
	}
	
	// Draw splash screens
	public static final void drawSplash( Graphics g )
	{
		// State 1 draws two sprites that meet at the vertical center, one hanging below it and one
		// standing above it.
		if ( currentState == 1 )
		{
			drawSprite( g, 30, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER );
			drawSprite( g, 29, screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER );
		}
		else
		{
			// State 0 clears the whole screen to white before drawing its single centered sprite.
			setColor( g, 0xffffff );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			drawSprite( g, 28, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
		}
	}
	
	// Advance start screen
	public final void advanceIntro()
	{
		// State 0 moves on after frame 20 with no key check. State 1 moves on after frame 30 or
		// earlier on FIRE.
		if ( currentState == 0 )
		{
			if ( frameTick > 20 )
				nextState = 1;
		}
		else
		{
			// State 54 is built in setupScreen as a text screen whose select command is 17.
			if ( pressedKey == Canvas.FIRE || frameTick > 30 )
				nextState = 54;
		}
	}
	
	// Draw the screen background
	public static final void drawFrame( Graphics g, boolean clear )
	{
		// Resets the clip to the full screen so that clipping from earlier drawing cannot cut off
		// the background halves drawn above and below the center.
		g.setClip( 0, 0, screenWidth, screenHeight );
		drawSprite( g, 97, screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER );
		drawSprite( g, 98, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER );
	}
	
	// Draw a caption in a horizontally centered box
	public static final void drawMessage( Graphics g, String text, int font, int y )
	{
		// A null text draws nothing. The box is 22 pixels high and 22 pixels wider than the text,
		// which leaves 11 pixels each side. For example, text 60 wide on a 128-wide screen gives
		// an 82-wide box at x 23.
		if ( text != null )
		{
			int width = textWidth( text, font ) + 22;
			drawBox( g, ( screenWidth - width ) / 2, y, width, 22, true );
			drawText( g, text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, font );
		}
	}
	
	// Prepare menu as text items
	public final void setupMenu()
	{
		// Dynamic rows are added only on the first entry at menu 0 or 7. The flag stops later
		// entries from inserting them again.
		if ( !initialized && ( menuId == 0 || menuId == 7 ) )
		{
			// Add dynamic entries to the menu
			initialized = true;
			selectedIndex = 0;
			
			// Both insertions go before the last main-menu row, so the row added second ends up
			// after the row added first, and the old last row stays last.
			if ( friendEnabled )
				addMenuItem( 0, 72, 46 );
			if ( russianLocale )
				addMenuItem( 0, 53, 39 );
			// Without network access, submenu 4 cannot be opened. Its first row, text 19 with
			// command 11 for the local record list, replaces the main-menu row that opened it.
			if ( !netEnabled )
				menuTable[0][1] = new int[] {19, 11};
		}
		
		// resetPending sends the next state 5 entry back to the top of the main menu only once.
		if ( currentState == 5 && resetPending )
		{
			menuId = 0;
			selectedIndex = 0;
			resetPending = false;
		}
		if ( currentState == 6 )
			menuId = 6;
		
		refreshMenu();
	}
	
	// Insert an item before the last item of menu m
	public final void addMenuItem( int m, int name, int cmd )
	{
		// The inner row arrays are moved by reference. For the 5-row main menu, count is 4: rows 0
		// to 3 keep their places, the old row 4 moves to index 5, and the new row fills index 4.
		int[][] items = menuTable[m];
		int count = items.length - 1;
		menuTable[m] = new int[items.length + 1][];
		System.arraycopy( items, 0, menuTable[m], 0, count );
		System.arraycopy( items, count, menuTable[m], count + 1, items.length - count );
		menuTable[m][count] = new int[] {name, cmd};
	}
	
	// Rebuild labels and title of the current menu
	public final void refreshMenu()
	{
		// The label count is fixed here, and drawList keeps the selection inside it from offset 0.
		scrollOffset2 = 0;
		if ( menuId == 0 && isRussianLocale() )
			itemLabels = new String[menuTable[menuId].length - 1];
		else
			itemLabels = new String[menuTable[menuId].length];
		
		for ( int i = 0 ; i < itemLabels.length; i++ )
		{
			// For an option row with command -53, m is 3. The first row of menu 3 has command 1,
			// so recordData[1] chooses whether the label is text 17 (value 0) or text 18 (value
			// 1).
			if ( menuTable[menuId][i][1] < -50 )
			{
				int m = -50 - menuTable[menuId][i][1];
				// Rows with text 53 show the downloaded name instead when ScoreSubmitter.pubName
				// is non-empty.
				itemLabels[i] = getText( menuTable[m][recordData[menuTable[m][0][1]]][0] );
			}
			else if ( menuTable[menuId][i][0] == 53 && ScoreSubmitter.pubName != null && ScoreSubmitter.pubName.length() > 0 )
				itemLabels[i] = ScoreSubmitter.pubName;
			else
				itemLabels[i] = getText( menuTable[menuId][i][0] );
		}
		
		// The main-menu title depends on the locale and on whether the screen is wider than 128
		// pixels.
		if ( menuId == 0 )
		{
			if ( isRussianLocale() )
				title = getText( 41 );
			else if ( screenWidth > 128 )
				title = getText( 40 );
			else
				title = getText( 10 );
		} 
		else if ( menuId == 6 )
			title = getText( 29 );
		else
		{
			// Title is the label of the item that opens this menu
			int i = 0, j = 0;
			
			// Scans every menu row by row, skipping null menus, for the first row whose command is
			// -menuId. For example, menu 4 is found at menu 0 row 1 ({14,-4}), so the title
			// becomes text 14.
			while ( i < menuTable.length && ( menuTable[i] == null || j < menuTable[i].length && menuTable[i][j][1] != -menuId ) )
			{
				j++;
				if ( menuTable[i] == null || j >= menuTable[i].length )
				{
					i++;
					j = 0;
				}
			}
			// If no row opens this menu, the previous title is left in place.
			if ( i < menuTable.length && j < menuTable[i].length )
				title = getText( menuTable[i][j][0] );
		}
		
		// Back label 1 is used outside the Russian locale on menu 0 or before initialization, and
		// on menu 7. Every other case uses back label 0.
		selectTexts( 2, !isRussianLocale() && ( menuId == 0 || !initialized ) ? 1 : menuId == 7 ? 1 : 0 );
	}
	
	// Draw menu screen - list of menu options
	public final void drawMenu( Graphics g )
	{
		// The title box sits at y 5 above the centered list.
		drawFrame( g, false );
		
		drawMessage( g, title, 1, 5 );
		
		drawList( g, itemLabels, selectedIndex, 0 );
	}
	
	// Handle keypresses on the menu screen
	public final void handleMenuKey()
	{
		// A non-negative nextState is a pending command or next screen id, and keys are ignored
		// until it is taken.
		if ( nextState < 0 && pendingAction < 0 )
		{
			// Keys -7 and 12345 break out of the switch into the back handling below. UP and DOWN
			// clamp the selection to the label range.
			switch ( pressedKey )
			{
				case -7:
				case 12345:
					break;
				
				case Canvas.UP:
					// Up
					if ( selectedIndex > 0 )
						selectedIndex--;
					return;
				
				case Canvas.DOWN:
					// Down
					if ( selectedIndex < itemLabels.length - 1 )
						selectedIndex++;
					return;
				
				case Canvas.FIRE:
					// Command 107 rebuilds the main menu in place without changing the screen
					// state.
					if ( menuTable[menuId][selectedIndex][1] == 107 )
					{
						menuId = 0;
						refreshMenu();
						return;
					}
					// Command 100 breaks out of the switch so that it takes the same back path as
					// key -7.
					if ( menuTable[menuId][selectedIndex][1] == 100 )
						// Same as back
						break;
					if ( menuTable[menuId][selectedIndex][1] >= 0 )
					{
						// Both rows of menu 5 carry command 20. The selected row index is stored
						// as the text table in recordData[0], so row 1 stores 1. Texts are
						// reloaded and saved only when the value changes.
						if ( menuTable[menuId][selectedIndex][1] == 20 )
						{
							// Switch text table
							int i = selectedIndex;
							if ( recordData[0] != ( byte ) i )
							{
								recordData[0] = ( byte ) i;
								loadTextTable();
								title = getText( menuTable[menuId][selectedIndex][0] );
								selectTexts( 2, 0 );
								saveRecord();
							}
							return;
						}
						
						// Perform menu command
						nextState = menuTable[menuId][selectedIndex][1];
						// Command 14 goes to state 52 in the Russian locale. setupScreen shows a
						// text screen for 52 that returns to the menu.
						if ( nextState == 14 && isRussianLocale() )
							nextState = 52;
						return;
					}
					if ( menuTable[menuId][selectedIndex][1] < -50 )
					{
						// Change option with repeat
						int m = -50 - menuTable[menuId][selectedIndex][1];
						// The value steps modulo the number of rows in menu m. Menu 3 has two
						// rows, so recordData[1] alternates 0, 1, 0.
						recordData[menuTable[m][0][1]] =
								( byte ) ( ( recordData[menuTable[m][0][1]] + 1 ) % menuTable[m].length );
						itemLabels[selectedIndex] = getText( menuTable[m][recordData[menuTable[m][0][1]]][0] );
						// Changing the option stored at recordData[1] stops the sound that is
						// playing.
						if ( menuTable[m][0][1] == 1 )
							stopCurrentSound();
						return;
					}
					
					// Open submenu
					frameTick = 0;
					// A negative command opens menu -command at its first row, and frameTick is
					// reset.
					menuId = -menuTable[menuId][selectedIndex][1];
					selectedIndex = 0;
					refreshMenu();
					return;
				
				default:
					return;
			}
			
			// Back
			if ( menuId == 0 )
			{
				// In the Russian locale, back from the main menu shows menu 7. Back from menu 7
				// leads to state 49.
				if ( isRussianLocale() )
				{
					menuId = 7;
					selectedIndex = 0;
					refreshMenu();
				}
				else
					nextState = 49;
			}
			else if ( menuId == 7 )
				nextState = 49;
			else if ( menuId == 6 )
				nextState = 3;
			else if ( !initialized )
				nextState = 13;
			else
			{
				// Return to parent menu
				int d = -menuId;
				// Finds the row that opens the current menu, using the same scan as refreshMenu.
				// It then puts the selection on that row so the cursor lands on the item just
				// left.
				int m = 0, j = 0;
				
				while ( m < menuTable.length && ( menuTable[m] == null || j < menuTable[m].length && menuTable[m][j][1] != d ) )
				{
					j++;
					if ( menuTable[m] == null || j >= menuTable[m].length )
					{
						m++;
						j = 0;
					}
				}
				// If no parent row is found, the key changes nothing.
				if ( m < menuTable.length && j < menuTable[m].length )
				{
					menuId = m;
					selectedIndex = j;
					refreshMenu();
				}
			}
		}
	}
	
	// Draw list of items, scrolled to keep the chosen one visible
	public static final void drawList( Graphics g, String[] list, int chosen, int font )
	{
		// A null list draws nothing, and the blink counter also stays unchanged.
		if ( list != null )
		{
			if ( blinkDirection > 0 )
			{
				blinkCounter++;
				if ( blinkCounter >= 3 )
					blinkDirection = -blinkDirection;
			} 
			else
			{
				blinkCounter--;
				if ( blinkCounter <= 0 )
					blinkDirection = -blinkDirection;
			}
			int itemCount = list.length;
			int rows = 24;
			int region = rows * itemCount;
			boolean scroll = false;
			// Rows are 24 pixels apart and may use 80 percent of the height below the first row.
			// With baseY 160, maxHeight is 108, so six items (144) scroll and four are shown.
			int maxHeight = 80 * ( baseY - rows ) / 100;
			
			if ( region > maxHeight )
			{
				scroll = true;
				itemCount = maxHeight / rows;
				region = rows * itemCount;
				// Moves the window only as far as needed to keep the chosen row visible. With four
				// visible rows, choosing row 5 from offset 0 sets the offset to 2.
				if ( chosen < scrollOffset2 )
					scrollOffset2 = chosen;
				if ( chosen >= scrollOffset2 + itemCount )
					scrollOffset2 = chosen - itemCount + 1;
			} 
			else
				scrollOffset2 = 0;
			
			// Centers the visible block under the first row. In the example above, y starts at 24
			// + (160 - 24 - 96) / 2 = 44.
			int y = rows + ( baseY - rows - region ) / 2;
			for ( int i = scrollOffset2; i < scrollOffset2 + itemCount; i++ )
			{
				int width = textWidth( list[i], font );
				// Text is centered in the panel, while its box spans the screen less 10 pixels
				// each side and starts one pixel above the text. The chosen row uses the next font
				// up.
				int x = panelX + ( panelWidth - width ) / 2;
				drawBox( g, 10, y - 1, screenWidth - 20, 22, i == chosen );
				drawText( g, list[i], x, y, Graphics.TOP | Graphics.LEFT, font + ( i == chosen ? 1 : 0 ) );
				y += rows;
			}
			// The indicators shift by one pixel every three frames because frameTick % 6 / 3
			// alternates between 0 and 1.
			if ( scroll )
				drawScrollIndicators( g, screenWidth, topMargin + frameTick % 6 / 3, baseY - topMargin - frameTick % 6 / 3, scrollOffset2, itemCount, list.length );
		}
	}
	
	// Draw a box with borders and background using sets of predefined images
	public static final void drawBox( Graphics g, int x, int y, int w, int h, boolean selected )
	{
		// c1 to c4 are the corner sprites, c5 and c6 the top and bottom edge tiles, and c7 and c8
		// the left and right edge tiles. Selected boxes swap in the second sprite set and a dark
		// fill color.
		int c1 = 89;
		int c2 = 90;
		int c3 = 93;
		int c4 = 94;
		int c5 = 92;
		int c6 = 95;
		int c7 = 91;
		int c8 = 96;
		int color = 0xe0e8ef;
		
		if ( selected )
		{
			c1 = 81;
			c2 = 82;
			c3 = 85;
			c4 = 86;
			c5 = 84;
			c6 = 87;
			c7 = 83;
			c8 = 88;
			color = 0x203a49;
		}
		
		// left is the corner width and edge the width of the top edge tile. Both are read from the
		// sprite table, so the frame follows whatever sizes the sprites have.
		int left = SpriteTable.getWidth( c1 );
		int edge = SpriteTable.getWidth( c5 );
		
		g.setColor( color );
		// The first fill covers the column between the corners at full height. The second covers
		// the full width between the corner rows, which happens only when the box is taller than
		// two corners.
		g.fillRect( x + left, y, w - 2 * left, h );
		if ( h > 2 * left )
		{
			g.fillRect( x, y + left, w, h - 2 * left );
			int i = y + left;
			// Side tiles repeat downward at a step of the top tile's width. A final tile anchored
			// to the lower corner covers any remainder.
			while ( i < y + h - left - edge )
			{
				drawSprite( g, c7, x, i, Graphics.TOP | Graphics.LEFT );
				drawSprite( g, c8, x + w, i, Graphics.TOP | Graphics.RIGHT );
				i += edge;
			}
			drawSprite( g, c7, x, y + h - left, Graphics.BOTTOM | Graphics.LEFT );
			drawSprite( g, c8, x + w, y + h - left, Graphics.BOTTOM | Graphics.RIGHT );
		}
		// Top and bottom tiles repeat across. A last pair is placed flush against the right
		// corner, and it may overlap the previous pair.
		int i = x + left;
		while ( i < x + w - left - edge )
		{
			drawSprite( g, c5, i, y, Graphics.TOP | Graphics.LEFT );
			drawSprite( g, c6, i, y + h, Graphics.BOTTOM | Graphics.LEFT );
			i += edge;
		}
		drawSprite( g, c5, x + w - left - edge, y, Graphics.TOP | Graphics.LEFT );
		drawSprite( g, c6, x + w - left - edge, y + h, Graphics.BOTTOM | Graphics.LEFT );
		// Corners are drawn last so they cover the ends of the edge tiles.
		drawSprite( g, c1, x, y, Graphics.TOP | Graphics.LEFT );
		drawSprite( g, c2, x + w, y, Graphics.TOP | Graphics.RIGHT );
		drawSprite( g, c3, x, y + h, Graphics.BOTTOM | Graphics.LEFT );
		drawSprite( g, c4, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT );
	}
	
	// Set up text screens and popups for the current screen
	public static final void setupScreen()
	{
		// The image and the version flag are cleared first so that they never carry over from the
		// previous screen.
		image = null;
		versionShown = false;
		// The arguments are the caption text, the body text, the select label, the select command,
		// the back label and the back command. Each showText call changes currentState to 8, so no
		// later test in this method can match again.
		if ( currentState == 53 )
			showTextScreen( 26, 71, 3, 5, -1, -1 );
		if ( currentState == 52 )
			showTextScreen( 26, 70, 3, 5, -1, -1 );
		if ( currentState == 49 )
			showTextScreen( 1, 45, 8, 13, 9, 5 );
		if ( currentState == 46 )
			showTextScreen( 61, 73, 6, 47, 0, 5 );
		if ( currentState == 12 )
			showTextScreen( 58, 59, 8, 35, 9, 5 );
		if ( currentState == 44 )
			showTextScreen( 21, 46, 8, 106, 9, 5 );
		if ( currentState == 37 )
			showTextScreen( 38, 39, 3, 5, -1, -1 );
		if ( currentState == 38 )
			showText( null, ScoreSubmitter.message, 3, 105, -1, -1 );
		if ( currentState == 54 )
			showTextScreen( 54, 55, 6, 17, -1, -1 );
		if ( currentState == 42 )
			showTextScreen( 68, 67, 3, 5, -1, -1 );
		if ( currentState == 41 )
			showTextScreen( 64, 65, 3, 108, -1, -1 );
		if ( currentState == 48 )
		{
			// Drops the first two characters of smsNumber. For state 45 these are the "+7" that
			// showPhoneScreen prepends. A null number is shown as a space.
			String str = replace( getText( 75 ), "<num>", smsNumber != null ? smsNumber.substring( 2 ) : " " );
			showText( getText( 72 ), str, 3, 5, -1, -1 );
		}
		if ( currentState == 2 )
		{
			// A score that fits in the local top eight leads to command 15, the name entry screen.
			// Any other score returns with command 5.
			boolean ranked = findRankSlot() != -1;
			String str = replaceWithInt( getText( ranked ? 47 : 48 ), "<score>", GameScreen.score );
			if ( ranked )
				showText( getText( 50 ), str, 3, 15, -1, -1 );
			else
				showText( getText( 51 ), str, 3, 5, -1, -1 );
		}
		if ( currentState == 18 )
			showTextScreen( 25, 44, 8, 2, 9, 6 );
		// The returning command is 6 or 5, depending on resetPending.
		if ( currentState == 19 )
			showText( getText( 15 ), replace( getText( 35 ), "<name>", getText( 40 ) ), 3, resetPending ? 6 : 5, -1, -1 );
		if ( currentState == 50 )
		{
			String str = replace( getText( 60 ), "<price>", price );
			showText( getText( 61 ), str, 8, 40, 9, 5 );
		}
		if ( currentState == 9 )
		{
			// Game name and version
			versionShown = true;
			// MIDlet-Name and MIDlet-Version are descriptor attributes, and getAppProperty returns
			// null for a missing one. Only the version has a fallback.
			String text = replace( getText( 36 ), "<name>", App.instance.getAppProperty( "MIDlet-Name" ) );
			String s = App.instance.getAppProperty( "MIDlet-Version" );
			if ( s == null )
				s = "1.1.1";
			text = replace( text, "<num>", s );
			showText( getText( 23 ), text, 3, 5, -1, -1 );
		}
		if ( currentState == 17 )
			showTextScreen( 42, 43, 8, 102, 9, 103 );
		if ( currentState == 16 )
			showTextScreen( 38, 39, 3, 5, -1, -1 );
		// Keeps state 39, because showText leaves that state unchanged. Select command 104 is set
		// only when a note was downloaded; back uses label 0 and command 5.
		if ( currentState == 39 )
		{
			ScoreSubmitter.recordView();
			boolean hasNote = ScoreSubmitter.pubNote != null;
			showText( ScoreSubmitter.pubName, ScoreSubmitter.pubLabel, -1, hasNote ? 104 : -1, 0, 5 );
			try
			{
				image = null;
				// Decoding failures are swallowed, and image stays null because it was cleared
				// just before.
				if ( ScoreSubmitter.pubSignature != null && ScoreSubmitter.pubSignature.length != 0 )
					image = Image.createImage( ScoreSubmitter.pubSignature, 0, ScoreSubmitter.pubSignature.length );
			}
			catch ( Exception e )
			{
			}
			
			// Play the downloaded melody
			if ( ScoreSubmitter.pubData != null && ScoreSubmitter.pubData.length != 0 && recordData != null && recordData[1] == 0 )
			{
				// The melody plays only when the option stored at recordData[1] is 0. The inner
				// try lets a failing close of the old player still lead to creating a new one, and
				// any failure leaves the screen silent.
				stopCurrentSound();
				try
				{
					try
					{
						if ( player != null )
						{
							player.close();
						}
					}
					catch ( Exception e )
					{
					}
					// Manager.createPlayer reads the downloaded bytes as MIDI. start() realizes
					// and prefetches the player as needed.
					player = Manager.createPlayer( new ByteArrayInputStream( ScoreSubmitter.pubData ), "audio/midi" );
					player.start();
				}
				catch ( Exception e )
				{
				}
			}
		}
	}
	
	/**
	 * Looks up both text ids and forwards the labels and commands unchanged.
	 */
	public static final void showTextScreen( int caption, int text, int selectLabel, int onSelect, int backLabel, int onBack )
	{
		showText( getText( caption ), getText( text ), selectLabel, onSelect, backLabel, onBack );
	}
	
	/**
	 * Lines are wrapped to panelWidth + 11 in font 0, and the scroll offset and subState are reset
	 * for the new text.
	 */
	public static final void showText( String caption, String text, int selectLabel, int onSelect, int backLabel, int onBack )
	{
		textFont = 0;
		subState = 0;
		title = caption;
		textLines = wrapText( text, panelWidth + 11, 0 );
		scrollOffset2 = 0;
		selectCommand = onSelect;
		backCommand = onBack;
		// Command 104 uses the downloaded note as the select label.
		if ( onSelect == 104 )
			setTexts( ScoreSubmitter.pubNote, backLabel >= 0 ? getText( backLabel ) : null );
		else
		{
			// A screen without a select command shows no select label, and one without a back
			// command shows no back label.
			if ( onSelect < 0 )
				selectLabel = -1;
			if ( onBack < 0 )
				backLabel = -1;
			selectTexts( selectLabel, backLabel );
		}
		// The downloaded record view keeps its own screen
		if ( currentState != 39 )
			currentState = 8;
	}
	
	/**
	 * Replaces only the caption and body, and leaves the commands, labels and currentState as they
	 * were.
	 */
	public static final void setText( int caption, int text )
	{
		title = getText( caption );
		textLines = wrapText( getText( text ), panelWidth + 11, 0 );
		scrollOffset2 = 0;
	}
	
	public static final void drawTextScreen( Graphics g, boolean allowImage, boolean drawFrm )
	{
		// Any exception is swallowed. A null textLines (wrapText returns null for null or empty
		// text) therefore leaves just the frame drawn.
		try
		{
			if ( drawFrm )
				drawFrame( g, false );
			
			int rowHeight = getFontHeight( textFont );
			int imgHeight = allowImage && image != null ? image.getHeight() : 0;
			int y = panelY;
			boolean scroll = false;
			int itemCount = textLines.length;
			
			// When the lines do not fit, as many whole rows as the panel holds are shown, at least
			// 1. Row height is then stretched to fill the panel; for example, panel 100 and rows
			// 14 high for 10 lines gives 7 rows of 14.
			if ( imgHeight + 1 + itemCount * rowHeight > panelHeight )
			{
				scroll = true;
				itemCount = ( panelHeight - imgHeight ) / rowHeight;
				if ( itemCount <= 0 )
					itemCount = 1;
				rowHeight = ( panelHeight - imgHeight ) / itemCount;
				// DOWN in dispatchCommand raises the offset without limit. This clamp pulls it
				// back so the last visible row is the last line, an offset of at most 3 in the
				// example.
				if ( scrollOffset2 + itemCount > textLines.length )
					scrollOffset2 = textLines.length - itemCount;
			}
			else
				scrollOffset2 = 0;
			// Centers the text block, including the image height, vertically in the panel.
			y += ( panelHeight - imgHeight - itemCount * rowHeight ) / 2;
			
			// The box extends 11 pixels above and below the text block, and the title box is drawn
			// 11 pixels further up so that it sits over the box's top edge.
			drawBox( g, 4, y - 11, screenWidth - 8, itemCount * rowHeight + 22 + imgHeight, false );
			
			drawMessage( g, title, 1, y - 22 );
			
			if ( scroll )
				drawScrollIndicators( g, screenWidth - 4 - 4, y - 11 + 4, y - 11 - 4 + itemCount * rowHeight + 22 + imgHeight, scrollOffset2, itemCount, textLines.length );
			if ( allowImage && image != null )
			{
				// The image is centered horizontally at the top of the block, and the text starts
				// below it.
				g.drawImage( image, ( screenWidth - image.getWidth() ) / 2, y, Graphics.TOP | Graphics.LEFT );
				y += imgHeight;
			}
			y++;
			for ( int i = scrollOffset2; i < scrollOffset2 + itemCount; i++ )
			{
				drawText( g, textLines[i], panelX + panelWidth / 2, y, Graphics.TOP | Graphics.HCENTER, textFont );
				y += rowHeight;
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	// Handle keys on text screens and run the chosen command
	public final void dispatchCommand()
	{
		// While subState is 1, keys go to checkPhoneStatus instead of the commands below.
		if ( subState == 1 )
		{
			checkPhoneStatus();
			return;
		}
		
		// Nothing is handled while a next state is pending.
		if ( nextState < 0 )
		{
			int section = -1;
			// On the version screen, each press of 7 lowers GameScreen.maxLives by one, down to 0.
			if ( versionShown && pressedKey == Canvas.KEY_NUM7 && GameScreen.maxLives > 0 )
				GameScreen.maxLives--;
			switch ( pressedKey )
			{
				case -7:
					if ( currentState == 39 )
						stopMusic();
					section = backCommand;
					break;
				
				case Canvas.UP:
					// Scroll up
					if ( scrollOffset2 > 0 )
						scrollOffset2--;
					break;
				
				// The offset may run past the end here; drawTextScreen clamps it.
				case Canvas.DOWN:
					// Scroll down
					scrollOffset2++;
					break;
				
				// Key 12345 runs the back command when there is one. Otherwise it falls through
				// and acts as FIRE.
				case 12345:
					if ( backCommand >= 0 )
					{
						section = backCommand;
						break;
					}
				case Canvas.FIRE:
					section = selectCommand;
					break;
			}
			
			// Scroll keys and keys with no command leave section at -1.
			if ( section < 0 )
				return;
			// Commands 102 to 108 are handled here. Any other value becomes the next state
			// directly.
			switch ( section )
			{
				// 102 and 103 store 0 or 1 in recordData[1], the option cycled through menu 3, and
				// open the menu, which is menu 7 in the Russian locale. Only 102 plays sound 5.
				case 102:
					recordData[1] = 0;
					nextState = 5;
					if ( isRussianLocale() )
						menuId = 7;
					playSound( 5 );
					break;
				case 103:
					recordData[1] = 1;
					nextState = 5;
					if ( isRussianLocale() )
						menuId = 7;
					break;
				// 104 acts only when a note was downloaded; the state does not change.
				case 104:
					if ( ScoreSubmitter.pubNote != null )
						ScoreSubmitter.openLink();
					break;
				// 105 rebuilds the record lists, and loadRecords chooses state 43 or 37.
				case 105:
					loadRecords();
					break;
				case 106:
					nextState = 5;
					break;
				// 108 rebuilds the main menu before the state changes, so it shows at the top with
				// the first row selected.
				case 108:
					nextState = 5;
					menuId = 0;
					selectedIndex = 0;
					refreshMenu();
					break;
				default:
					nextState = section;
					break;
			}
		}
	}
	
	// Split long string to several lines
	public static final String[] wrapText( String str, int textWidth, int font )
	{
		// Returns null for a null or empty string. Otherwise lines break at newlines, then at the
		// last space that fits, then after a hyphen or where the width runs out.
		int hlpStart, hlpEnd;
		hlpStart = hlpEnd = 0;
		String[] text = null;
		if ( str != null )
		{
			while ( hlpStart < str.length() )
			{
				// The candidate line runs to the next newline, or to the end of the string.
				hlpEnd = str.indexOf( '\n', hlpStart );
				if ( hlpEnd < 0 )
					hlpEnd = str.length() - 1;
				int width = textWidth( str.substring( hlpStart, hlpEnd + 1 ), font );
				if ( width > textWidth )
				{
					// Walks from space to space while the prefix still fits. For "aa bb cc" where
					// "aa bb " fits but the whole does not, pos ends at -1 and the break falls on
					// the space at index 5, giving "aa bb" then "cc".
					int pos = hlpStart;
					while ( pos >= 0 && textWidth( str.substring( hlpStart, pos + 1 ), font ) <= textWidth )
					{
						pos = str.indexOf( ' ', pos + 1 );
					}
					// With pos at -1, the search covers the whole string. If it finds a space at
					// or before the line start, the fallback below is used.
					if ( pos < 0 )
						hlpEnd = str.lastIndexOf( ' ' );
					else
						hlpEnd = str.lastIndexOf( ' ', pos - 1 );

					// The line grows one character at a time while the next one fits, and stops on
					// a '-' so the hyphen stays on this line.
					if ( hlpEnd <= hlpStart )
					{
						// No space to break at: break after a hyphen or where the width runs out
						hlpEnd = hlpStart + 1;
						while ( str.charAt( hlpEnd ) != '-' )
						{
							if ( textWidth( str.substring( hlpStart, hlpEnd + 2 ), font ) > textWidth )
								break;
							hlpEnd++;
						}
					}
				}
				String lineStr;
				// A newline ends the line but is not included in it. Carriage returns become
				// spaces, and edge spaces are trimmed.
				if ( str.charAt( hlpEnd ) == '\n' )
					lineStr = str.substring( hlpStart, hlpEnd );
				else
					lineStr = str.substring( hlpStart, hlpEnd + 1 );
				lineStr = lineStr.replace( '\r', ' ' ).trim();
				text = appendString( text, lineStr );
				hlpStart = hlpEnd + 1;
			}
		}
		return text;
	}
	
	// Text screen shown before the network operation; mode 1 submits the score
	public final void showInfoScreen( int infoCommand )
	{
		// Wraps to screenWidth - 4 rather than the panel width. Only back label 4 is shown.
		mode = infoCommand;
		title = getText( 52 );
		textLines = wrapText( getText( 56 ), screenWidth - 4, 0 );
		scrollOffset2 = 0;
		selectTexts( -1, 4 );
	}
	
	public final void startNetwork()
	{
		// The thread starts on frame 1, and other keys are ignored while it runs.
		if ( pressedKey != -7 && pressedKey != 12345 )
		{
			if ( frameTick == 1 )
				new Thread( this ).start();
			return;
		}
		// Cancel
		cancelCount++;
		// Cancel counts the abort, releases the submitter and returns to the menu without waiting
		// for the thread.
		ScoreSubmitter.release();
		nextState = 5;
	}
	
	// Handle received response - next command
	public static final void handleResponse( int mode )
	{
		// Mode 2 shows the downloaded message screen, and mode 3 builds the public record list.
		// Every other mode, including 1, goes to state 37.
		if ( mode == 0 )
			nextState = 37;
		else if ( mode == 2 )
			nextState = 38;
		else if ( mode == 3 )
			loadRecords();
		else
			nextState = 37;
	}
	
	// Prepare screen to editing text - captions, limits and predefined values for input.
	// fieldSpec: title text, screen on confirm, screen on back, then per field
	// label text, record offset, maximum length and 1 for digits only
	public final void initFieldScreen()
	{
		// Clearing rawKey keeps the key that opened the screen from being typed into the field.
		rawKey = 0;
		fieldIndex = 0;
		if ( currentState == 15 )
		{
			// An empty or missing stored name is replaced with text 81 as the default.
			String str = readStringAt( 36 );
			if ( str == null || ( str != null && str.length() == 0 ) )
				writeStringAt( getText( 81 ), 36 );
		
			selectedRecord = findRankSlot();
			// Confirming leads to the local record list. After it, screen 12 follows only when the
			// new score ranks first and the network is enabled.
			pendingScreen = selectedRecord == 0 && netEnabled ? 12 : 0;
			// One field: title 22, confirm state 11, no back screen, label 37, stored at offset
			// 36, at most 8 characters, letters allowed.
			fieldSpec = new int[] {22, 11, -1, 37, 36, 8, 0};
		}
		if ( currentState == 47 )
		{
			// One digits-only field of up to 10 characters at offset 302, cleared each time.
			// Confirm goes to 45 and back to 6.
			fieldSpec = new int[] {72, 45, 6, 74, 302, 10, 1};
			writeStringAt( "", 302 );
		}
		title = getText( fieldSpec[0] );
		// The cursor starts after the stored text of the first field.
		scrollOffset2 = readStringAt( fieldSpec[4] ).length();
		lastKeyTick = frameTick;
		
		// Check if all fields are filled up
		boolean done = true;
		// done stays true only if the first field is blank, because any non-blank field sets it
		// false. A blank field hides the select label.
		for ( int i = 4; i < fieldSpec.length && readStringAt( fieldSpec[i] ).trim().length() > 0; i += 4 )
		{
			done = false;
		}
		// The select label is text fieldSpec[2] when there is a back screen, and otherwise 3. Back
		// label 0 appears only when there is a back screen.
		selectTexts( done ? -1 : fieldSpec[2] >= 0 ? fieldSpec[2] : 3, fieldSpec[2] >= 0 ? 0 : -1 );
	}
	
	// Draw the text fields being edited
	public final void drawFieldScreen( Graphics g, int font )
	{
		drawFrame( g, false );
		
		drawMessage( g, title, font, 0 );

		int fontHeight = getFontHeight( font );
		// Each field takes four spec entries after the three header entries, so (7 - 3) / 4 gives
		// one field for both specs.
		int noFields = ( fieldSpec.length - 3 ) / 4;
		// A field area holds three text lines plus 8 pixels.
		int fieldHeight = 3 * fontHeight + 8;
		int windHeight = 5 + ( fieldHeight + 5 ) * noFields;
		boolean scroll = false;
		
		// When the fields do not fit between the margins, only the current field is drawn and
		// indicators are shown.
		if ( windHeight > baseY - topMargin )
		{
			scroll = true;
			noFields = 1;
		}
		
		for ( int i = scroll ? fieldIndex : 0; i <= ( scroll ? fieldIndex + 1 : noFields ); i++ )
		{
			int windY = panelY + 5;
			if ( i < ( scroll ? fieldIndex + 1 : noFields ) )
			{
				String str = getText( fieldSpec[3 + i * 4] );
				setColor( g, 0x0066ff );
				int labelBottom = windY + drawWrappedText( g, str, 2 + panelX, windY + 2, Graphics.TOP | Graphics.LEFT, panelWidth - 4, font );
				str = readStringAt( fieldSpec[4 + i * 4] );
				int fieldW = panelWidth - 8;
				if ( scroll )
					fieldW += 0;
				
				// Break the value into lines that fit the field
				String[] strs = null;
				int pos = 0;
				// Runs at least once, so an empty value still yields one empty line for the box
				// and the cursor. "" gives end 0, and pos is forced to 1 to leave the loop.
				while ( pos == 0 || pos < str.length() )
				{
					int end;
					// If the rest fits, it forms the last line. Otherwise end grows until the
					// width is reached and then steps back one character so the line fits.
					if ( textWidth( str.substring( pos ), 0 ) < fieldW )
					{
						end = str.length();
					}
					else
					{
						end = pos + 1;
						while ( textWidth( str.substring( pos, end ), 0 ) < fieldW )
						{
							end++;
						}
						end--;
					}
					
					strs = appendString( strs, str.substring( pos, end ) );
					pos = end;
					if ( end == 0 )
						pos++;
				}
				// Lines are spaced fontHeight + 1 apart. The block is centered in the field area
				// below the label, and the outline is 2 pixels larger on each side.
				int linesHeight = strs.length * ( fontHeight + 1 ) - 1;
				int startY = labelBottom + ( fieldHeight - fontHeight - 3 - linesHeight ) / 2 + fontHeight + 3;
				
				setColor( g, 0xffffff );
				g.drawRect( panelX + 4 - 2, startY - 2, fieldW, linesHeight + 3 );
				
				for ( int di = 0; di < strs.length; di++ )
				{
					setColor( g, i == fieldIndex ? 0xff0000 : 0x0066ff );
					drawText( g, strs[di], panelX + 4, startY + di * ( fontHeight + 1 ), Graphics.TOP | Graphics.LEFT, font );
				}
				
				// Blinking cursor
				if ( i == fieldIndex && ( frameTick - lastKeyTick ) / 10 % 2 == 0 && lastKeyTick <= frameTick )
				{
					// Shown while (frameTick - lastKeyTick) / 10 is even, so the cursor is visible
					// 0 to 9 frames after a key and hidden 10 to 19. It is hidden during the
					// multi-tap window.
					int line = 0;
					int d = 0;
					
					while ( d + strs[line].length() < scrollOffset2 )
					{
						d += strs[line].length();
						line++;
					}
					setColor( g, 0 );
					g.fillRect( panelX + 4 + textWidth( strs[line].substring( 0, scrollOffset2 - d ), font ),
							startY + line * ( fontHeight + 1 ), 1, fontHeight );
				}
			}
		}
		
		if ( scroll )
		{
			drawScrollIndicators( g, screenWidth, topMargin, baseY - topMargin, fieldIndex, noFields, 2 );
		}
	}
	
	// Handle keypresses and modifications of textScreen (editing text fields)
	public final void handleTextInput()
	{
		// On field screens, rawKey carries the key code. It is consumed here so each press
		// is handled once.
		int keyCode = rawKey;
		rawKey = 0;
		if ( keyCode == 0 )
			// No key pressed
			return;
		// Edits work on the stored string of the current field and are written back after the key
		// is handled.
		String str = readStringAt( fieldSpec[4 + fieldIndex * 4] );
		// '#' counts as a text key and types a space.
		boolean numeric = keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND;

		if ( numeric )
		{
			// Row n holds the characters of key n in tap order; row 10 is '#'.
			String[] keyTable = { " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", " " };
			boolean textAllow = false;
			int keyRow = keyCode - Canvas.KEY_NUM0;
			if ( keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9 )
				keyRow = 10;
			int mod;
			// A repeat press inside the window replaces the character before the cursor with the
			// next one on the key. Pressing 2 on an empty field gives A, B, C, 2, then wraps to a
			// lowercase a, because wrapping flips capitalizeNext.
			if ( lastKeyTick > frameTick && scrollOffset2 > 0 && ( mod = keyTable[keyRow].indexOf( Character.toLowerCase( str.charAt( scrollOffset2 - 1 ) ) ) ) >= 0 )
			{
				// Same key within the multi-tap timeout: cycle the last character
				textAllow = true;
				mod++;
				if ( mod + 1 > keyTable[keyRow].length() )
				{
					mod = 0;
					capitalizeNext = !capitalizeNext;
				}
				char c = keyTable[keyRow].charAt( mod );
				
				if ( capitalizeNext )
					c = Character.toUpperCase( c );
				str = str.substring( 0, scrollOffset2 - 1 ) + c + str.substring( scrollOffset2 );
			}
			if ( !textAllow )
			{
				// A new character is capitalized only at the start of the field.
				capitalizeNext = scrollOffset2 == 0;
				char c = keyTable[keyRow].charAt( 0 );
				if ( capitalizeNext )
					c = Character.toUpperCase( c );
				// Digit-only fields reject '#'. The key code itself is used as the digit, since
				// KEY_NUM0 to KEY_NUM9 are the codes of '0' to '9'.
				if ( fieldSpec[6 + fieldIndex * 4] == 1 )
				{
					if ( keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9 )
						return;
					c = ( char ) keyCode;
				}
				str = str.substring( 0, scrollOffset2 ) + c + str.substring( scrollOffset2 );
				scrollOffset2++;
			}
			// Text beyond the field's maximum length is cut off.
			if ( str.length() > fieldSpec[5 + fieldIndex * 4] )
				str = str.substring( 0, fieldSpec[5 + fieldIndex * 4] );
			// The 10-frame multi-tap window opens only in letter fields for keys with more than
			// one character. Key 1 and digit fields accept the character at once.
			if ( fieldSpec[6 + fieldIndex * 4] != 1 && keyTable[keyRow].length() > 1 )
				lastKeyTick = frameTick + 10;
			else
				lastKeyTick = frameTick;
			// Once the cursor would pass the maximum length, it is pinned there and the window is
			// closed.
			if ( scrollOffset2 > fieldSpec[5 + fieldIndex * 4] )
			{
				lastKeyTick = frameTick;
				scrollOffset2 = fieldSpec[5 + fieldIndex * 4];
			}
		}
		else
		{
			// Any non-text key closes the multi-tap window.
			lastKeyTick = frameTick;
			if ( pressedKey == -7 && currentState == 47 )
				nextState = 46;
			else if ( pressedKey == Canvas.LEFT && scrollOffset2 > 0 )
			{
				// LEFT deletes the character before the cursor; RIGHT only moves the cursor.
				str = str.substring( 0, scrollOffset2 - 1 ) + str.substring( scrollOffset2 );
				scrollOffset2--;
			}
			else if ( pressedKey == Canvas.RIGHT && scrollOffset2 < str.length() )
				scrollOffset2++;
			else if ( pressedKey == Canvas.UP || pressedKey == Canvas.DOWN )
			{
				// Next field
				fieldIndex = ( fieldIndex + 1 ) % ( ( fieldSpec.length - 3 ) / 4 );
				str = readStringAt( fieldSpec[4 + fieldIndex * 4] );
				scrollOffset2 = str.length();
			}
			else if ( pressedKey == Canvas.FIRE && softkeyLabels[0] != null )
			{
				// FIRE works only while the select label is shown. State 15 also stores the name
				// in the local records, and an empty phone field in state 47 returns to 46.
				nextState = fieldSpec[1];
				if ( currentState == 15 )
					insertRecord( str );
				else if ( currentState == 47 && str.length() == 0 )
					nextState = 46;
			}
			else if ( ( pressedKey == -7 && scrollOffset2 == 0 || pressedKey == 12345 ) && keyCode != 0 )
				nextState = fieldSpec[2];
		}
				
		// Insert text in selected textField
		writeStringAt( str, fieldSpec[4 + fieldIndex * 4] );
		
		// Walks the fields while they are non-empty; the loop has no body.
		for ( int i = 4; i < fieldSpec.length && readStringAt( fieldSpec[i] ).trim().length() > 0; i += 4 )
		{
		}
		// The confirm label is shown only while the current field has text. Confirm in
		// handleTextInput requires softkeyLabels[0] to be set.
		selectTexts( str.length() == 0 ? -1 : fieldSpec[2] >= 0 ? fieldSpec[2] : 3, fieldSpec[2] >= 0 ? 0 : -1 );
	}
	
	// Network thread: submit the score
	public final void run()
	{
		// Only mode 1 does anything. Mode 0 leaves the thread with nothing to do.
		if ( mode == 1 )
		{
			playerName = readStringAt( 36 );
			if ( playerName != null && playerName.length() == 0 )
				playerName = null;
			// Offset 270 is the first local score slot, so the best local score is sent.
			recordValue = readIntAt( 270 );
			// In the Russian locale, the submitter is launched with no name and a zero score.
			if ( Gfx.isRussianLocale() )
			{
				ScoreSubmitter.launch( null, 0L );
				return;
			}
			ScoreSubmitter.launch( playerName, playerName == null ? 0L : recordValue );
		}
	}
	
	// Fill record lists from the loaded public records
	public static final void loadRecords()
	{
		// rankShift gives the row to highlight and splitRank gives the position of a gap row.
		selectedRecord = ( int ) ScoreSubmitter.rankShift;
		int n = ( int ) ScoreSubmitter.splitRank;
		
		if ( ScoreSubmitter.rows != null )
		{
			int length = ScoreSubmitter.rows.length;
			// The gap is inserted only for positions 1 to 9. A highlight past it shifts down; for
			// example, 10 rows with the gap at 5 and rankShift 7 give 11 entries, null at 5, and
			// highlight 8.
			if ( n > 0 && n < 10 )
			{
				// Leave an empty row at position n
				length++;
				if ( selectedRecord > n )
					selectedRecord++;
			}
			recordNames = new String [length];
			recordScores = new String [length];
			recordRanks = new String [length];
			int src = 0;
			for ( int i = 0 ; i < length; i++ )
			{
				// The gap index stays null, so drawRecordList shows it as "* * *".
				if ( i != n )
				{
					recordRanks[i] = ScoreSubmitter.rows[src][0];
					recordNames[i] = ScoreSubmitter.rows[src][1];
					recordScores[i] = ScoreSubmitter.rows[src][2];
					src++;
				}
			}
			
			nextState = 43;
			ScoreSubmitter.recordView();
			return;
		}
		// Without downloaded rows, state 37 is shown instead of the list.
		nextState = 37;
	}
	
	// Prepare phone number and SMS port for the login thread
	public final void showPhoneScreen()
	{
		// State 45 sends to the number typed on the state 47 screen with "+7" prepended. Other
		// states use the configured number and code.
		if ( currentState == 45 )
		{
			smsText = friendProperty;
			smsNumber = "+7" + readStringAt( 302 );
		}
		else
		{
			smsNumber = Gfx.phoneNumber;
			smsText = Gfx.gameCode;
		}
		title = getText( 63 );
		textLines = wrapText( getText( 62 ), screenWidth - 4, 0 );
		scrollOffset2 = 0;
		// No softkey labels are shown while the login runs.
		selectTexts( -1, -1 );
	}
	
	// Start the login thread, then react to its result
	public final void checkPhoneStatus()
	{
		if ( nextState < 0 )
		{
			// The result is reset before the thread starts, so that 0 means no answer yet.
			if ( frameTick == 1 )
			{
				LoginThread.result = 0;
				networkTask = new LoginThread( smsNumber, smsText );
				new Thread( networkTask ).start();
				return;
			}
			if ( LoginThread.result != 0 )
			{
				// Result 1 leads to 48 from state 45. From state 40, the music flag is saved and
				// state 41 follows. Any other nonzero result leads to 42.
				if ( LoginThread.result == 1 )
				{
					if ( currentState == 45 )
					{
						nextState = 48;
						return;
					}
					if ( currentState == 40 )
					{
						saveMusicFlag();
						nextState = 41;
						return;
					}
				}
				else
					nextState = 42;
			}
		}
	}
	
	// Stop music separately from currently playing sound effects
	public static final void stopMusic()
	{
		// Only the downloaded melody player is stopped, and errors are ignored.
		try
		{
			if ( player != null )
				player.stop();
		}
		catch ( Exception e )
		{
		}
	}
	
	// Populate records table with data and proper labels
	public final void initRecordList()
	{
		animFrame = 1;

		// Starts the list at the highlighted rank so that it is visible.
		if ( selectedRecord >= 0 )
			scrollOffset2 = selectedRecord;
		else
			scrollOffset2 = 0;
		
		if ( currentState == 11 )
		{
			int n;
			// Counts the filled slots: the leading run of positive scores among the eight.
			for ( n = 0 ; n < 8 && readIntAt( 270 + n * 4 ) > 0; n++ )
			{
			}
			recordNames = new String [n];
			recordScores = new String [n];
			recordRanks = new String [n];
			for ( int i = 0 ; i < n; i++ )
			{
				// Names are in 26-byte slots from offset 62, and scores in 4-byte slots from 270.
				// Slot 2, for example, has its name at 114 and its score at 278.
				recordNames[i] = readStringAt( 62 + i * 26 );
				recordScores[i] = Integer.toString( readIntAt( 270 + i * 4 ) );
				recordRanks[i] = Integer.toString( i + 1 );
			}
			title = getText( 19 );
		}
		else
			title = getText( 20 );
		
		// Only select label 3 is shown, with no back label.
		selectTexts( 3, -1 );
	}
	
	// Display table of records
	public final void drawRecordList( Graphics g )
	{
		drawFrame( g, false );
		
		drawMessage( g, title, 0, 0 );
		// Rows are font height plus 2 apart. When they do not fit, the visible rows are stretched
		// to fill the panel and the offset is clamped, as in drawTextScreen.
		int rows = getFontHeight( textFont ) + 2;
		int y = panelY;
		int itemCount = recordNames.length;
		boolean scroll = false;
		
		if ( itemCount * rows > panelHeight )
		{
			scroll = true;
			itemCount = panelHeight / rows;
			rows = panelHeight / itemCount;
			if ( scrollOffset2 + itemCount > recordNames.length )
				scrollOffset2 = recordNames.length - itemCount;
		}
		else
			scrollOffset2 = 0;
		
		if ( scroll )
		{
			drawScrollIndicators( g, screenWidth, topMargin, baseY - topMargin, scrollOffset2, itemCount, recordNames.length );
		}
		
		setColor( g, 0 );
		y++;
		for ( int i = scrollOffset2; i < scrollOffset2 + itemCount; i++ )
		{
			// Null names are gap rows from loadRecords. Only the row equal to selectedRecord is
			// drawn highlighted.
			if ( recordNames[i] == null )
				drawText( g, "* * *", panelX + panelWidth / 2, y, Graphics.TOP | Graphics.HCENTER, textFont );
			else
				drawNameLine( g, y, panelWidth, recordRanks[i], recordNames[i], recordScores[i], textFont, i == selectedRecord );
			
			y += rows;
		}
		animFrame = ( animFrame + 1 ) % 10;
		
		// An empty list shows text 57 centered on the screen.
		if ( recordNames.length == 0 )
			drawText( g, getText( 57 ), panelX + panelWidth / 2, baseY / 2, Graphics.VCENTER | Graphics.HCENTER, textFont );
	}
	
	// Handle scrolling and closing actions for table of records
	public final void handleRecordKey()
	{
		if ( nextState < 0 )
			switch ( pressedKey )
			{
				case Canvas.UP:
					// Scroll up
					if ( scrollOffset2 > 0 )
						scrollOffset2--;
					break;
				
				case Canvas.DOWN:
					// Scroll down
					scrollOffset2++;
					break;
				
				// FIRE clears the highlight and leaves to pendingScreen, or to the menu when it is
				// 0. The Russian locale always returns to the menu.
				case Canvas.FIRE:
					selectedRecord = -1;
					if ( Gfx.isRussianLocale() )
						nextState = 5;
					else
						nextState = pendingScreen == 0 ? 5 : pendingScreen;
					pendingScreen = 0;
					break;
			}
	}
	
	// If the score can be entered as record, find and return its position
	public static final int findRankSlot()
	{
		int score = GameScreen.score;
		// Equal scores do not displace older ones, because the scan passes slots whose score is
		// greater than or equal. For 500, 300, 100 and a score of 300, the slot is 2.
		int slot = 0;
		
		// Search for a record worse than current score
		while ( slot < 8 && readIntAt( 270 + slot * 4 ) >= score )
		{
			slot++;
		}
		// Returns -1 when all eight stored scores are at least as high.
		if ( slot >= 8 )
			return -1;
		return slot;
	}
	
	// Insert record string and score at the current score's position
	public static final void insertRecord( String name )
	{
		// Does nothing when the score does not rank.
		int slot = findRankSlot();
		if ( slot < 0 )
			return;
		int score = GameScreen.score;
		
		// Shift lower names and scores down by one slot
		for ( int i = 181; i >= slot * 26; i-- )
		{
			// Shifts name bytes 26 places toward the end, stopping at byte 269, so the eighth name
			// is dropped. Copying from the highest index down means no byte is overwritten before
			// it is read.
			recordData[88 + i] = recordData[62 + i];
		}
		for ( int i = 27; i >= slot * 4; i-- )
		{
			// Score bytes shift 4 places the same way, ending at byte 301, just below the phone
			// field at 302.
			recordData[274 + i] = recordData[270 + i];
		}
		// Slot 2, for example, receives the name at 114 and the score at 278.
		writeStringAt( name, 62 + slot * 26 );
		writeIntAt( score, 270 + slot * 4 );
	}
}
