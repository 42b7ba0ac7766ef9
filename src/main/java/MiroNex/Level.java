/*
 * Loads the positions of every level's map points and draws them as a level-select map in which
 * the player moves between unlocked levels. load must run first, since it fills the shared static
 * objectsOn rows of x,y pairs and sets the parent canvas that flushPending uses. handleKey changes
 * MainCanvas.currentLevel and only raises flags. flushPending later turns those flags into screen
 * changes, and render draws every point plus a marker on the current level.
 */
package MiroNex;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level
{
    public Level()
    {
    }

    private static MainCanvas parent;
    private static boolean backRequested, levelChosen;
    private static int objectsOn[][];
    public static int unlockedLevel = 0; // last unlocked level

    public static void load(MainCanvas loader, int level)
    {
        unlockedLevel = level;
        // Only table "1" is read below, and each of its keys names one map point.
        BitmapFont.loadTable("/map.geo");
        Hashtable table = BitmapFont.getTable("1");
        objectsOn = new int[10][];
        // Each row is sized for every key in the table, so any point index in that range fits;
        // level indices must lie in 0..9 or the stores throw.
        int points[][] = new int[10][2 * table.size()];
        int pointsNow[] = new int[10];
        for(Enumeration e = table.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            int xy[] = BitmapFont.getData("1", key);
            // A key without a space, such as "3", is point 0 of level 3. A key such as "3 2" is
            // point 2 of level 3 and lands in points[3][4] and points[3][5]. The coordinates come
            // from xy[1] and xy[2].
            if(key.indexOf(" ") == -1)
            {
                int index = Integer.parseInt(key);
                points[index][0] = xy[1];
                points[index][1] = xy[2];
                pointsNow[index]++;
            } else
            {
                int index = key.indexOf(" ");
                int indexLev = Integer.parseInt(key.substring(0, index));
                int indexPoint = Integer.parseInt(key.substring(index + 1, key.length()));
                points[indexLev][indexPoint * 2] = xy[1];
                points[indexLev][indexPoint * 2 + 1] = xy[2];
                pointsNow[indexLev]++;
            }
        }

        for(int i = 0; i < points.length; i++)
        {
            // Each row is trimmed to its counted points, so a level's point indices must run from
            // 0 without gaps: keys "3", "3 1" and "3 2" give a count of 3 and copy six ints.
            objectsOn[i] = new int[pointsNow[i] << 1];
            System.arraycopy(points[i], 0, objectsOn[i], 0, pointsNow[i] << 1);
        }

        parent = loader;
    }

    static void flushPending()
    {
        // Pending choices wait until fadeState is 0, so a key pressed during a fade takes effect
        // on a later call.
        if(parent.fadeState == 0)
        {
            if(levelChosen)
            {
                parent.pushScreen(18);
                levelChosen = false;
            }
            if(backRequested)
            {
                parent.setScreen(0);
                backRequested = false;
            }
        }
    }

    static void render(Graphics g, int x, int y)
    {
        for(int level = 0; level < objectsOn.length; level++)
            // / Level checker
            for(int point = 0; point < objectsOn[level].length >> 1; point++)
            {
                // Point 0 of a level uses glyph 23 when unlocked or 28 when locked, and later
                // points use 24 or 29. Each glyph is centred on its point by subtracting half its
                // width and height.
                if(point == 0)
                {
                    if(level <= unlockedLevel)
                        BitmapFont.drawGlyph(g, MainCanvas.spriteSheet, 23, objectsOn[level][point << 1] - (MainCanvas.spriteSheet.parts[23].width >> 1), objectsOn[level][(point << 1) + 1] - (MainCanvas.spriteSheet.parts[23].height >> 1));
                    else if(level > unlockedLevel)
                        BitmapFont.drawGlyph(g, MainCanvas.spriteSheet, 28, objectsOn[level][point << 1] - (MainCanvas.spriteSheet.parts[28].width >> 1), objectsOn[level][(point << 1) + 1] - (MainCanvas.spriteSheet.parts[28].height >> 1));
                } else if(level <= unlockedLevel)
                    BitmapFont.drawGlyph(g, MainCanvas.spriteSheet, 24, objectsOn[level][point << 1] - (MainCanvas.spriteSheet.parts[24].width >> 1), objectsOn[level][(point << 1) + 1] - (MainCanvas.spriteSheet.parts[24].height >> 1));
                else
                    BitmapFont.drawGlyph(g, MainCanvas.spriteSheet, 29, objectsOn[level][point << 1] - (MainCanvas.spriteSheet.parts[29].width >> 1), objectsOn[level][(point << 1) + 1] - (MainCanvas.spriteSheet.parts[29].height >> 1));
            }

        // Glyph 25 marks point 0 of the current level, so every selectable level needs at least
        // one point.
        BitmapFont.drawGlyph(g, MainCanvas.spriteSheet, 25, objectsOn[MainCanvas.currentLevel][0] - (MainCanvas.spriteSheet.parts[25].width >> 1), objectsOn[MainCanvas.currentLevel][1] - (MainCanvas.spriteSheet.parts[25].height >> 1));
    }

    static void handleKey(int code, int gameAction)
    {
        if(code == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
        {
            // The selection stays within 0..unlockedLevel: with unlockedLevel 2 and current level
            // 2, UP makes it 3 and then clamps it back to 2.
            MainCanvas.currentLevel++;
            if(MainCanvas.currentLevel > unlockedLevel)
            {
                MainCanvas.currentLevel = unlockedLevel;
                return;
            }
        } else
        if(code == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
        {
            MainCanvas.currentLevel--;
            if(MainCanvas.currentLevel < 0)
            {
                MainCanvas.currentLevel = 0;
                return;
            }
        } else
        if(code == -6 || code == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
        {
            // Selecting or going back only sets a flag; the screen change waits for flushPending.
            levelChosen = true;
            parent.hideBanners();
        } else
        if(code == -7)
        {
            backRequested = true;
            parent.hideBanners();
        }
    }
}
