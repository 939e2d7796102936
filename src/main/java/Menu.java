/*
 * Menu keeps a vertical list of UiItem rows in a Vector, wraps text into one-line rows, and tracks
 * which window of rows fits the available height and which row is selected. Rows are added through
 * addItem, appendItem, appendEntry or appendLines, and refresh must then run so that fitVisible
 * sets visibleCount and a first selectable row is chosen. handleKey either moves the selection,
 * cycles the selected item's option index, or passes an item to the listener's handleCommand. For
 * type 3 items it also switches the canvas menu. paint draws soft-key icons, scroll arrows and the
 * visible rows, and run repaints every 100 ms until the static thread field is cleared, which
 * paint does at its start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu implements Runnable
{
	public MainCanvas listener;
	public static MainCanvas canvas;
	public static Thread thread;
	public UiItem topItem;
	public UiItem bottomItem;
	/**
	 * Anchor passed to every row's UiItem.paint.
	 */
	public int anchor;
	/**
	 * Horizontal offset applied before rows are drawn; the constructor sets it to half the width,
	 * so with the default anchor rows are centred.
	 */
	public int marginX;
	public int marginY;
	public final int width;
	public int height;
	/**
	 * Height budget used by fitVisible. A positive value replaces the computed budget, and a
	 * negative one enlarges the computed budget by its magnitude.
	 */
	public int heightBudget;
	/**
	 * Bit set tested by this class. 16777216 lets leading type 1 rows be selected, 256 turns off
	 * wrap-around in moveSelection, and 2097152 keeps key -6 from acting on the selected item.
	 */
	public int flags;
	private Vector items;
	private int titleIndex;
	private int footerIndex;
	/**
	 * Index of the first row drawn; moveSelection shifts it one row at a time and refits after
	 * each shift.
	 */
	private int firstVisible;
	/**
	 * Number of rows that fit from firstVisible onward, as computed by fitVisible; it stays -1
	 * until the first refresh.
	 */
	private int visibleCount;
	public UiItem selectedItem;
	private int selectedIndex;
	/**
	 * Cell indexes in the image 18 strip for the bottom corners; -1 draws no icon.
	 */
	private int leftIcon;
	private int rightIcon;
	private static char[]separators;
	
	public Menu(int width, int height,int titleIndex, int flags)
	{
		this.anchor = Graphics.TOP | Graphics.HCENTER;
		this.rightIcon = -1;
		this.visibleCount = -1;
		this.height = height;
		this.selectedIndex = -1;
		this.heightBudget =  - 1;
		this.titleIndex = -1;
		this.footerIndex = -1;
		this.items = new Vector();
		this.width = width;
		// With a title image, the list loses that image's height plus a 2 pixel gap, so a 200
		// pixel menu with a 20 pixel title keeps 178.
		if (titleIndex >= 0)
		{
			this.titleIndex = titleIndex;
			this.height -=  GMIDlet.getImageHeight(titleIndex);
		}
		if (titleIndex >= 0)
		{
			this.height -= 2;
		}
		this.marginX = width >> 1;
		// This positive value overrides the height-based budget in fitVisible.
		this.heightBudget = MainCanvas.screenHeight - GMIDlet.getImageHeight(0) - 
				2 - 15;
		this.marginY = 0;
	}
	/**
	 * The wrapped text comes from strings[textIndex] and uses item.font; command is only stored
	 * in the item. topPadding reserves font 2 height per line plus one, so 3 lines at 10
	 * pixels give 31.
	 */
	public final void addItem(UiItem item,int command)
	{
		item.command = command;
		if (item.textIndex > -1){
			item.lines = wrapText(MainCanvas.strings[item.textIndex], -1, item.font);
		    item.topPadding = Fonts.getFontHeight(2) * item.lines.length + 1;
		}
		item.parent = this;
		this.items.addElement(item);
	}
	/**
	 * A String becomes wrapped type 1 rows in font 2 with yOffset 2, and a String[] goes element
	 * by element through appendItem. Both return null; only null data yields a new type 2 item,
	 * which is returned.
	 */
	public final UiItem appendEntry(int type,Object data)
	{
		UiItem uiitem;
		if (data != null){
			if (data instanceof String){
				String[] strings = wrapText((String)data, -1,2); int i = 0;
				while (i < strings.length){
					uiitem = new UiItem(1,null, strings[i]);
					uiitem.yOffset = 2;
					this.items.addElement(uiitem);
					i++;
				}
			}
			else{
				int i = 0, c = ((String[])data).length; 
				while (i < c)
				{
					this.appendItem(2, ((String[])data)[i], 2);
					i++;
				}
			}
			return(null);
		}
		uiitem = new UiItem(2,null, data);
		this.items.addElement(uiitem);
		uiitem.parent = this;
		return(uiitem);
	}
	/**
	 * Any type other than 2, or null data, adds exactly one item of that type and returns it. Type
	 * 2 text is wrapped into type 1 rows in the given font, a String[] recurses per element, and
	 * both return null.
	 */
	public final UiItem appendItem(int type,Object data, int font)
	{
		if (type != 2 || data == null){
			UiItem uiitem = new UiItem(type, null,data);
			this.items.addElement(uiitem);
			uiitem.parent = this;
			return(uiitem);
		}
		if ((data instanceof String))
		{
			String[] strings = wrapText((String)data, -1,font); int i = 0;
			while (i < strings.length)
			{
				UiItem uiitem = new UiItem(1,null, strings[i]);
				uiitem.yOffset = 2;
				uiitem.font = font;
				this.items.addElement(uiitem);
				i++;
			}
		}
		else{
			int i = 0, c = ((String[])data).length;
			while (i < c){
				appendItem(2, ((String[])data)[i], font); i++;
			}
		}
		return(null);
	}
	/**
	 * Text is first split at each '\n' and each piece is then wrapped in font 2, so "ab\ncd"
	 * yields at least two rows. A string id in entry appends its text after data. When both are
	 * absent, a single "Error!" row is added. The result is always null.
	 */
	public final UiItem appendLines(int type,int entry,Object data)
	{
		if (data != null){
			if ((data instanceof String)){
				String string = (String)data; int lineStart = 0, lineEnd = string.indexOf("\n");
				if (lineEnd < 0) {
					lineEnd = string.length();
				}
				while (lineStart < string.length())
				{
					String[] strings = wrapText(string.substring(lineStart, lineEnd), -1, 2);
					int i = 0;
					while (i < strings.length){
						this.items.addElement(new UiItem(1,null, strings[i]));
						i++;
					}
					lineStart = lineEnd + 1;
					lineEnd = string.indexOf("\n", lineStart);
					if (lineEnd < 0) {
						lineEnd = string.length();
					}
				}
			}else{
				int i = 0, c = ((String[])data).length;
				while (i < c){
					appendLines(2,-1, ((String[])data)[i]); i++;
				}
			}}
		if (entry >= 0){
			String string = MainCanvas.strings[entry];
			int lineStart = 0;
			int lineEnd = string.indexOf("\n");
			if (lineEnd < 0) {
				lineEnd = string.length();
			}
			while (lineStart < string.length()){
				String[] strings = wrapText(string.substring(lineStart, lineEnd), -1, 2);
				int i = 0;
				while (i < strings.length)
				{
					this.items.addElement (new UiItem(1,null, strings[i]));
					i++;
				}
				lineStart = lineEnd + 1;
				lineEnd = string.indexOf("\n", lineStart);
				if (lineEnd < 0) {
					lineEnd = string.length();
				}
			}
		}
		else if (data == null)
		{
			appendLines(2, -1, "Error!");
		}
		return(null);
	}
	
	/**
	 * Resets the view to the top and selects the first selectable row among the visible ones.
	 */
	public final void refresh()
	{
		this.firstVisible = 0;
		int index = this.items.size();
		this.selectedIndex = -1;
		if (this.selectedItem != null){
			this.selectedItem.scrollPos = 0;
			this.selectedItem.scrollDir = 0;
		}
		
		this.fitVisible();
		index = Math.min(this.visibleCount, index);
		
		// select the first selectable item among the visible ones
		while (true){
			this.selectedIndex++;
			
			if (this.selectedIndex >= index || ((UiItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
				break;
			}
		}
		
		// No selectable row was seen, so the last visible row is selected anyway. With no rows at
		// all, index is 0, selectedIndex ends at -1 and nothing is selected.
		if (this.selectedIndex == index) {
			this.selectedIndex = index - 1;
		}
		if (this.selectedIndex >= 0){
			this.selectedItem = (UiItem)this.items.elementAt(this.selectedIndex);
			this.selectedItem.initScroll(this.width);
		}
		this.updateIcons();
	}
	
	/**
	 * The default budget is the height minus marginY minus font 2 height and 12 pixels.
	 */
	private void fitVisible()
	{
		int index, testSize = this.items.size(), total = 0; 
		int maxHeight = this.height - this.marginY, realY = Fonts.getFontHeight(2) + 12;
		int endHeight = maxHeight - realY;
		if (this.heightBudget > 0)
		{
			endHeight = this.heightBudget;
		}
		if (this.heightBudget < 0)
		{
			endHeight -= this.heightBudget;
		}
		// Rows are counted until the running total exceeds the budget, and the row that overflows
		// is left out. With a budget of 100 and 30-pixel rows, the totals are 30, 60, 90, 120, so
		// visibleCount is 3.
		for (index = this.firstVisible; index < testSize; index++){
			UiItem uiItem = (UiItem)this.items.elementAt(index);
			if ((total += uiItem.getHeight() + uiItem.yOffset) > endHeight) {
				break;
			}
		}
		this.visibleCount = index - this.firstVisible;
	}
	
	/**
	 * true moves up and false moves down. Either way the selection skips unselectable rows and
	 * stops at one row beyond the window's edge, and then the window scrolls until the selected
	 * row is visible again.
	 */
	private void moveSelection(boolean direction)
	{
		if (this.items == null || this.items.size() <= 0) {
			return;
		}
		
		if (this.selectedItem != null)
		{
			this.selectedItem.scrollPos = 0;
			this.selectedItem.scrollDir = 0;
		}
		
		// skip leading title lines unless they are allowed to be selected
		int titles = 0;
		// Counts the leading type 1 rows so they are never selected. If the scan reaches the
		// next-to-last row, the count falls back to 0.
		if ((this.flags & 16777216) == 0){
			while (((UiItem)this.items.elementAt(titles)).type == 1)
			{
				titles++;
				if (titles >= this.items.size() - 1) {
					titles = 0;
					break;
				}
			}
		}
		
		if (direction){
			// At the top limit, when wrap-around is allowed, the selection jumps to the last row
			// and the window ends at the list's end.
			if (this.selectedIndex == Math.max(titles, this.firstVisible - 1) &&
	        	 (256 & this.flags) == 0){
				this.selectedIndex = this.items.size() - 1;
	            this.selectedItem = (UiItem)this.items.elementAt(this.selectedIndex);
	            this.selectedItem.initScroll(this.width);
	            this.firstVisible = this.items.size() - this.visibleCount;
	            this.fitVisible();
	            this.updateIcons();
	            return;
	        }
			while (this.selectedIndex > Math.max(titles, this.firstVisible - 1)){
				this.selectedIndex--;
				if (((UiItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
					break;
				}
			}
			while (this.selectedIndex < this.firstVisible){
				this.firstVisible--;
				this.fitVisible();
			}
		}
		else{
			// The lower limit is one row past the window, capped at the last row. Reaching it with
			// wrap-around allowed jumps back to the first row after the titles and to the top of
			// the list.
			if(selectedIndex == Math.min((this.items.size() - 1), (this.firstVisible + this.visibleCount)) &&
				(256 & this.flags) == 0){
				this.selectedIndex = titles;
				this.selectedItem = (UiItem)this.items.elementAt(this.selectedIndex);
				this.selectedItem.initScroll(this.width);
				this.firstVisible = 0;
				this.fitVisible();
				this.updateIcons();
				return;
			}
			while (this.selectedIndex < Math.min((this.items.size() - 1), (this.firstVisible + this.visibleCount))){
				this.selectedIndex++;
				if (((UiItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
					break;
				}
			}
			// Example: with firstVisible 5, visibleCount 4 and the selection moving to 9, the
			// window shifts to 6, and stays there if the row heights allow 4 rows.
			while (this.selectedIndex >= this.firstVisible + this.visibleCount){
				this.firstVisible++;
				this.fitVisible();
			}
		}
		this.selectedItem = (UiItem)this.items.elementAt(this.selectedIndex);
		this.selectedItem.initScroll(this.width);
		this.updateIcons();
	}
	
	/**
	 * The left icon comes from topItem's first string id. When that has no icon, it is derived
	 * from the selected row's type. The right icon always comes from bottomItem.
	 */
	public final void updateIcons()
	{
		this.leftIcon = this.rightIcon = -1;
		if (this.selectedItem != null)
		{
			if (this.topItem != null) {
				this.leftIcon = iconForKey(this.topItem.stringIds[0]);
			}
			if (this.leftIcon == -1){
				// Type 0 rows get icon 3 when they carry a text index, or when they have no String
				// or UiItem data and no stringIds; other type 0 rows get icon 0.
				if (this.selectedItem.type == 0)
				{
					if ((!(this.selectedItem.data instanceof String)
						&& !(this.selectedItem.data instanceof UiItem)
						&& (this.selectedItem.stringIds == null))
						||
						(this.selectedItem.textIndex != -1))
					{
						this.leftIcon = 3;
					}
					else
					{
						this.leftIcon = 0;
					}
				}
				else if (this.selectedItem.type == 8) {
					this.leftIcon = 0;
				}
			}
		}
		
		// Covers the case with no selected item, where the lookup above is skipped.
		if ((this.leftIcon == -1) && (this.topItem != null)) {
			this.leftIcon = iconForKey(this.topItem.stringIds[0]);
		}
		if ((this.rightIcon == -1) && (this.bottomItem != null)) {
			this.rightIcon = iconForKey(this.bottomItem.stringIds[0]);
		}
	}
	/**
	 * Maps a string id to a cell of the icon strip; any id not listed gives -1, which means no
	 * icon.
	 */
	private static int iconForKey(int key)
	{
		int index;
		index = -1;
		switch (key)
		{
		case 0:
		case 6:
		case 15:
		case 23:
			index = 0;
			break;
		case 14:
		case 56:
		case 17:
			index = 1;
			break;
		case 16:
			index = 3;
			break;
		case 63:
			index = 4;
			break;
		case 24:
			index = 8;
			break;
		case 72:
			index = 2;
			break;
		case 80:
		case 2:
			index = 7;
		}
		return index;
	}
	/**
	 * -2 and 56 move the selection down, and -1 and 50 move it up. 52 and 54 are treated as -3 and
	 * -4 for the selected type 0 or 8 row.
	 */
	public final void handleKey(int id)
	{
		UiItem item = null;
		if (id == -2 || id == Canvas.KEY_NUM8)
		{
			moveSelection(false);
			canvas.repaintScreen();
		}
		else if (id == -1 || id == Canvas.KEY_NUM2)
		{
			moveSelection(true);
			canvas.repaintScreen();
		}
		else if ((this.selectedItem != null) && ((this.selectedItem.type == 0) || (this.selectedItem.type == 8)))
		{
			if (id == Canvas.KEY_NUM4){
				id = -3;
			}
			else if (id == Canvas.KEY_NUM6) {
				id = -4;
			}
			
			if ((id == -3) || (id == -4) || (id == 0) || (id == -6) || (id == -5) || (id == Canvas.KEY_NUM5)){
				item = this.selectedItem;
				// Object[] options cycle with wrap-around. -3 steps back, and every other accepted
				// key steps forward, so with 3 options, index 0 goes to 2. The item is still
				// passed to the listener afterwards.
				if (((this.selectedItem.data instanceof Object[])) && (this.selectedItem.type == 0)
						&& (this.selectedItem.command != 95) && (this.selectedItem.command != 99)){
					if (id == -3){
						this.selectedItem.index -= 1;
						if (this.selectedItem.index < 0) {
							this.selectedItem.index = (((Object[])this.selectedItem.data).length - 1);
						}
					}
					else{
						this.selectedItem.index += 1;
						if (this.selectedItem.index == ((Object[])this.selectedItem.data).length) {
							this.selectedItem.index = 0;
						}
					}
					this.selectedItem.initScroll(this.width);
				}
				else if ((this.selectedItem.stringIds != null) && (this.selectedItem.stringIds.length > 1) && (this.selectedItem.type == 0)){
					if (id == -3){
						this.selectedItem.index -= 1;
						if (this.selectedItem.index < 0) {
							this.selectedItem.index = (this.selectedItem.stringIds.length - 1);
						}
					}
					else{
						this.selectedItem.index += 1;
						if (this.selectedItem.index >= this.selectedItem.stringIds.length) {
							this.selectedItem.index = 0;
						}
					}
					this.selectedItem.initScroll(this.width);
				}
				else if (((this.selectedItem.data instanceof int[])) && (this.selectedItem.type == 0)){
					if (id == -3){
						this.selectedItem.index -= 1;
						if (this.selectedItem.index < 0) {
							this.selectedItem.index = (((int[])this.selectedItem.data).length - 1);
						}
					}
					else if (id == -4){
						this.selectedItem.index += 1;
						if (this.selectedItem.index >= ((int[])this.selectedItem.data).length) {
							this.selectedItem.index = 0;
						}
					}
					else {
						item = null;
					}
				}
				else if ((this.selectedItem.command != 95) && (this.selectedItem.command != 99)){
					if ((id == -3) || (id == -4)) {
						item = null;
					}
				}
				else if (id == -3){
					this.selectedItem.index -= 1;
					if (this.selectedItem.index < 0) {
						this.selectedItem.index = (((String[])this.selectedItem.data).length - 1);
					}
				}
				else if (id == -4){
					this.selectedItem.index += 1;
					if (this.selectedItem.index >= ((String[])this.selectedItem.data).length) {
						this.selectedItem.index = 0;
					}
				}
				else {
					item = null;
				}}
			canvas.repaintScreen();
		}
		if ((id == -6) && ((this.flags & 2097152) != 0)) {
			item = null;
		}
		// Confirm keys that did not pick a row fall back to the topItem soft key, and -7 uses
		// bottomItem.
		if ((item == null) && ((id == -6) || (id == -5) || (id == 0) || (id == Canvas.KEY_NUM5)) && (this.topItem != null)) {
			item = this.topItem;
		}
		if ((item == null) && (id == -7) && (this.bottomItem != null)) {
			item = this.bottomItem;
		}
		// A type 3 item carries a submenu: the listener is told first, and then the canvas
		// switches to that Menu.
		if ((item != null) && (item.type == 3)){
			if (this.listener != null) {
				this.listener.handleCommand(item, this);
			}
			canvas.setCurrentMenu((Menu)item.data);
			item = null;
		}
		if ((item != null) && (this.listener != null)) {
			this.listener.handleCommand(item, this);
		}
	}
	/**
	 * Starts the repaint thread, which runs until the next paint clears it.
	 */
	public final void show()
	{
		thread = new Thread(this);
		thread.start();
	}
	public final void paint(Graphics g)
	{
        // Clearing the static thread makes run stop after its current sleep.
        thread = null;
	    if ((this.titleIndex >= 0) &&( this.titleIndex == 0) && (GMIDlet.images[this.titleIndex] != null))
	    {
	    	g.translate(0, GMIDlet.getImageHeight(this.titleIndex));
	    }
	    if (this.footerIndex >= 0)
	    {
	    	g.setColor(16734464);
	    	Fonts.drawText(0, MainCanvas.strings[this.footerIndex], this.width >> 1, 6, Graphics.HCENTER|Graphics.TOP);
	    	g.translate(0, Fonts.getFontHeight(0));
	    }
	    if ((this.titleIndex >= 0) || (this.footerIndex >= 0))
	    {
	    	g.translate(0, 2);
	    }
	    // The icon strip holds 9 equal cells side by side, so one cell's width is the image width
	    // divided by 9.
	    int iconWidth = GMIDlet.getImageWidth(18) / 9;
	    int iconHeight = GMIDlet.getImageHeight(18);
	    if (this.leftIcon != -1) {
	    	// Subtracting the current translation turns these into absolute screen positions, so
	    	// the icons sit in the bottom corners whatever offset was applied above.
	    	GMIDlet.drawImageCell(GMIDlet.images[18], 
	    			-g.getTranslateX(), 
                    -g.getTranslateY() + MainCanvas.screenHeight - iconHeight, 9, 1, this.leftIcon, 0);
	    }
	    if (this.rightIcon != -1) {
	    	GMIDlet.drawImageCell(GMIDlet.images[18], 
	    			-g.getTranslateX() + MainCanvas.screenWidth - iconWidth, 
                    -g.getTranslateY() + MainCanvas.screenHeight - iconHeight, 9, 1, this.rightIcon, 0);
	    }
	    // moreBelow means rows are hidden below the window, moreAbove above it. The arrows go
	    // just left of and just right of the screen centre.
	    boolean moreBelow = (this.firstVisible + this.visibleCount < this.items.size());
	    boolean moreAbove = (this.firstVisible > 0);
	    if ((moreBelow) || (moreAbove)) {
	    	int arrowWidth = GMIDlet.getImageWidth(4);
	    	GMIDlet.getImageWidth(4);
	    	int centerX = -g.getTranslateX() + MainCanvas.screenWidth / 2;
	    	GMIDlet.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	    	if (moreAbove){
	    		GMIDlet.drawImageCell(GMIDlet.images[4], 
	    				centerX - arrowWidth, 
                        (-g.getTranslateY() + MainCanvas.screenHeight) - 7, 1, 2, 0, 0);
	    	}
	    	if (moreBelow){
	    		GMIDlet.drawImageCell(GMIDlet.images[4], 
	    				centerX, 
                        (-g.getTranslateY() + MainCanvas.screenHeight) - 7, 1, 2, 0, 1);
	    	}
	    }
	    g.translate(this.marginX, this.marginY);
	    int maxWidth = canvas.getWidth();
	    int maxHeight = canvas.getHeight();
	    int visible = this.visibleCount;
		for (int item = this.firstVisible; 
			 item < this.items.size(); item++){
			UiItem uiItem = (UiItem) this.items.elementAt(item);
			boolean selected = false; 
			if ((this.selectedItem != null) && 
		         (uiItem == this.selectedItem) && 
		         ((this.selectedItem.type == 0) || (this.selectedItem.type == 8))){
				selected = true;
			}
			// Selectable rows switch between font 1 for the selected index and font 0 for the
			// others.
			if ((uiItem.type == 0) || 
		        (uiItem.type == 8)){
				if (item == this.selectedIndex){
					uiItem.font = 1;
				}
			    else{
					uiItem.font = 0;
				}}
			int color = 0;
			// A negative row color selects a default based on the row type and on whether the row
			// is selected.
			if (uiItem.color < 0)
			{
				if (uiItem.type == 1){
					color = 14737632;
				}
				else if (item == this.selectedIndex){
					color = 16734464;
				}
				else{
					color = 12303359;
				}
			}
			else{
				color = uiItem.color;
			}
			g.setColor(color);
			if (selected){
				g.translate(0, 0);
			}
			// Resets the clip to the full canvas in the current translated coordinates, so each
			// row may draw anywhere.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), maxWidth, maxHeight);
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), maxWidth, maxHeight);
			uiItem.paint(g, this.anchor);
			if (selected){
				g.translate(0, 0);
			}
			// Only visibleCount rows are drawn, counted from firstVisible.
			if (--visible == 0)
				break;
		}
	}
	// Splits the text into lines that fit the given width (screen width when not positive).
	public static String[] wrapText(String string,int width,int font)
    {
         // Without a positive width, the screen width minus 8 pixels on each side is used.
         int maxWidth = width;
	     if (width <= 0) {  
	    	 maxWidth = MainCanvas.screenWidth - 8 - 8;
	     }
	     // A '|' in the text forces a line break, the same as '\n'.
	     string = string.replace('|', '\n');
	     int breakCount = 0;int lineWidth = 0,spaceWidth = 0;
	     String currentLine = "",wrapped = "";
	     while ((string != null) && (string.length() > 0)){
	    	 // Takes the next token up to and including the earliest separator, so "aa bb" yields
	    	 // "aa " and then "bb".
	    	 int minSpace1 = string.length();
	    	 int minSpace2;
	    	 for (int offset = 0; offset < separators.length; offset++){
	    		 minSpace2 = string.indexOf(separators[offset]);
	    		 if ((minSpace2 < minSpace1) && (minSpace2 != -1)) {
	    			 minSpace1 = minSpace2;
	    		 }
	    	 }
	    	 String token ="";
	    	 if (minSpace1 == string.length()){
	    		 token = string.substring(0, minSpace1);
	    		 string = "";
	    	 }
	    	 else{
	    		 token = string.substring(0, minSpace1 + 1);
	    		 string = string.substring(minSpace1 + 1, string.length());
	    	 }
	    	 // Tokens longer than one character are measured without surrounding spaces, and each
	    	 // token also reserves one space width.
	    	 minSpace1 = token.length() <= 1 ? Fonts.getTextWidth(font, token) : Fonts.getTextWidth(font, token.trim());
	    	 spaceWidth = Fonts.getTextWidth(font, " ");
	    	 // The token joins the current line while it fits and the line holds no break.
	    	 // Example: at width 100 with 30-pixel words and 5-pixel spaces, "aa bb cc dd" reaches
	    	 // 35, then 70, then 105 fails, giving lines "aa bb" and "cc dd".
	    	 if (lineWidth + minSpace1 + spaceWidth < maxWidth && currentLine.indexOf('\n') == -1){
	    		 currentLine += token;
	    		 lineWidth += minSpace1 + spaceWidth;
	    	 }
	    	 else{
	    		 // A token wider than the whole line is split by characters, and the pieces are
	    		 // flushed as full lines.
	    		 if (minSpace1 > maxWidth){
	    			 // the word alone is too wide: break it by characters
	    			 int g = 0;
	    			 while (g < token.length()){
	    				 if (lineWidth + Fonts.getCharWidth(font, token.charAt(g)) < maxWidth){
	    					 lineWidth += Fonts.getCharWidth(font, token.charAt(g));
	    					 g++;
	    					 continue;
	    				 }
	    				 if (g > 1) {
	    					 currentLine += token.substring(0, g - 1);
	    					 token = token.substring(g - 1, token.length());
	    					 minSpace1 = Fonts.getTextWidth(font, token.trim());
	    				 } if (minSpace1 < maxWidth)
	    				 {
	    					 if (currentLine.indexOf('\n') == 0){
	    						 breakCount++;
	    					 }
	    					 wrapped += currentLine;
	    					 if ((currentLine.indexOf('\n') == -1) || (currentLine.indexOf('\n') == 0)) {
	    						 wrapped += '\n';
	    					 }
	    					 currentLine = token;
	    					 lineWidth = minSpace1 + spaceWidth;
	    					 breakCount++;
	    					 break;
	    				 }
	    				 if (currentLine.indexOf('\n') == 0) {
	    					 breakCount++;
	    				 }
	    				 wrapped += currentLine;
	    				 if ((currentLine.indexOf("\n") == -1) || (currentLine.indexOf('\n') == 0)) {
	    					 wrapped += '\n';
	    				 }
	    				 currentLine = "";
	    				 breakCount++;
	    				 lineWidth = 0;
	    				 g = 0;
	    			 }}
	    		 else
	    		 {
	    			// Flushes the current line into wrapped, and breakCount counts the line breaks
	    			// that will appear in the result.
	    			if (currentLine.length() > 0){
	    				wrapped += currentLine;
	    				if ((currentLine.indexOf('\n') == -1) && 
	                       (token.indexOf('\n') != 0)) {
	    					wrapped += '\n';
	    				}
	    				if ((token.indexOf('\n') != 0) || 
	                       ((string.indexOf('\n') == 0) && (token.indexOf('\n') == 0)) || 
	                       (currentLine.indexOf('\n') != -1)) {
	    					breakCount++;
	    				}
	    			}
	                currentLine = token;
	                lineWidth = minSpace1 + spaceWidth;
	    		 }}
	    	 // The last token ends the text, so the pending line is written out.
	    	 if ((string.length() == 0) && (token.length() > 0)) {
	    		 wrapped += currentLine;
	    	 }
	     }
	     // lines gets one slot more than the counted breaks. It is filled by cutting wrapped at
	     // each '\n' and trimming every line.
	     String[] lines = new String[breakCount + 1];
	     int offset = 0;
	     
	     for (int line = 0; offset != -1 && line < lines.length; line++)
	     {
	    	 offset = wrapped.indexOf("\n");
	    	 String str = offset == -1 ? wrapped.substring(0, wrapped.length()) : wrapped.substring(0, offset);
	    	 lines[line] = str.trim();
	    	 if (offset >= wrapped.length() || offset == -1) {
	    		 break;
	    	 }
	    	 wrapped = wrapped.substring(offset + 1, wrapped.length());
	     }
	     return lines;
	}
	
	/**
	 * Polls every 100 ms and rechecks thread after sleeping, so clearing it during the sleep skips
	 * the final repaint. Interrupts are ignored.
	 */
	public final void run()
	{
		while (thread != null)
		{
		   try
		   {
			   Thread.sleep(100L);
		   }
		   catch (InterruptedException localInterruptedException) {}
		   if (thread == null) {
			   break;
		   }
		   canvas.repaintScreen();
		}
	}
	static
	{
		// Characters after which a line may break; the separator stays attached to the word before
		// it.
		char[] tmp = new char[9];
		tmp[0] = '\n';
		tmp[1] = ' ';
		tmp[2] = ',';
		tmp[3] = '?';
		tmp[4] = '-';
		tmp[5] = ':';
		tmp[6] = ';';
		tmp[7] = '.';
		tmp[8] = '!';
		separators = tmp;
	}
}
