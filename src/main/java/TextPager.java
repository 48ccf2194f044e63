/*
 * Scrollable text screen. setText loads a text resource and wraps it into lines at most 150 pixels
 * wide in MenuScreen2.font; render draws the window of lines from first to last. handleInput
 * scrolls that window one line at a time or leaves the screen. release clears the lines and the
 * singleton, so the next getInstance builds a fresh pager that needs setText before render.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
	private static TextPager instance = null;
    public String[] lines; //所有显示的信息
    public int first;   //第一行
    public int last;    //最后一行

    private TextPager() {
    }
    
    public static TextPager getInstance()
	    {
		if(instance == null)
		{
			instance = new TextPager();
		}
		
		return instance;
	    }

    public final void handleInput(int keyStates) {
        if((keyStates & 1) != 0) {
            if(this.first > 0) {
                --this.first;
                --this.last;
            }
        } else if((keyStates & 4) != 0) {
            // The window keeps its size when scrolling: first and last move together, and last
            // never passes the final line.
            if(this.last < this.lines.length - 1) {
                ++this.first;
                ++this.last;
            }
        }

        if((keyStates & 0x800) != 0) {
        	MenuScreen.getInstance().resetToMenu(1);
        	release();
        }

    }

    public final void render(Graphics g) {
        g.setClip(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        g.setColor(0xffff00);

        for(int i = this.first; i <= this.last; ++i) {
            // Anchor 17 is HCENTER | TOP, and rows are spaced font height plus 5: with a 16-pixel
            // font, the third visible line is at y = 15 + 2 * 21 = 57.
            g.drawString(this.lines[i], GameLoop.screenWidth >> 1,
            		15 + (i - this.first)
                    * (MenuScreen2.font.getHeight() + 5), 17);
        }

        MenuScreen2.drawSoftKeys(g, -1, 0);
    }

    // 按150像素的宽度把文本分成多行
    public final void setText(String text) {
        String s = TextResource.readTextResource(text);
        Font font = MenuScreen2.font;
        int w = 150;
        Vector v = new Vector();
        int i = 0;
        int j = 0;
        int k = 0;

        while(j < s.length()) {
            int charWidth = font.charWidth(s.charAt(j));
            if(s.charAt(j) == 10) {
                v.addElement(s.substring(i, j - 1));
                k = 0;
                ++j;
                i = j;
            } else if(k + charWidth < w) {
                k += charWidth;
                ++j;
            } else {
                // At k = 145, a 5-pixel character makes exactly 150 and ends the line including
                // it. A 6-pixel one ends the line before it, and since j is not advanced that
                // character is measured again at k = 0.
                if(k + charWidth == w) {
                    k = 0;
                    ++j;
                    v.addElement(s.substring(i, j));
                    i = j;
                    continue;
                }

                k = 0;
                v.addElement(s.substring(i, j));
                i = j;
            }
        }

        if(i < j) {
            v.addElement(s.substring(i, j));
        }

        String[] s1 = new String[v.size()];

        for(int s2 = 0; s2 < s1.length; ++s2) {
            s1[s2] = new String((String)v.elementAt(s2));
        }

        this.lines = s1;
        this.first = 0;
        // Nine lines are shown at once, fewer for short text; with no lines, last is -1 and render
        // draws nothing.
        this.last = this.first + 8;
        if(this.last > this.lines.length - 1) {
            this.last = this.lines.length - 1;
        }

    }
    public final void release() {
        this.lines = null;
        instance = null;
    }
}
