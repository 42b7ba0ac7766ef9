/*
 * Keeps the state of a single list menu in static fields and turns key presses into screen
 * changes. setup must run first: it stores the canvas, builds the item list and picks the starting
 * selection. onKeyEvent moves the selection with wraparound and raises the pending flag on a
 * confirm or back key. handleSelection does nothing until the canvas fade is idle and a press is
 * pending. It then dispatches on the selected label's text and clears the flag.
 */
package MiroNex;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;

public final class MenuController {
    private static MainCanvas game;
    static String[] menuItems;
    static SpriteSet sprites;
    static byte selected;
    private static boolean pending;
    private static boolean backRequested;
    static int lastKeyTime;
    private static String moreGamesUrl;

    public static void setup(MainCanvas game, SpriteSet sprites, String[] items, String selectedItem) {
        MenuController.game = game;
        menuItems = items;
        if ((moreGamesUrl = MiroNex.getInstance()
                .getAppProperty("MoreGames-URL")) != null
                && moreGamesUrl.length() != 0) {
            String[] oldItems;
            // Copies every old item into an array one slot longer, leaving the last slot null. The
            // next two lines move the old last item into that slot and put the more-games label
            // just before it, so [A, B, Exit] becomes [A, B, More, Exit].
            System.arraycopy(oldItems = menuItems, 0, menuItems = new String[menuItems.length + 1], 0, oldItems.length);
            menuItems[menuItems.length - 1] = oldItems[oldItems.length - 1];
            menuItems[menuItems.length - 2] = BitmapFont
                    .getString(70);
        }

        MenuController.sprites = sprites;
        selected = 0;

        // Finds the first item whose text equals selectedItem. With no match, or a null
        // selectedItem, the selection stays on item 0.
        for (byte i = 0; i < menuItems.length; ++i) {
            if (menuItems[i].equals(selectedItem)) {
                selected = i;
                break;
            }
        }
    }

    static void handleSelection() {
        // A confirmed press that arrives during a fade is not dropped. pending stays true, so a
        // later call acts on it once fadeState returns to 0.
        if (game.fadeState == 0
                && pending) {
            // A back press wins over whatever item is highlighted and always goes to screen 2.
            if (backRequested) {
                backRequested = false;
                game.pushScreen(2);
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(2))) {
                if (game.unlockedLevel != 0) {
                    game.pushScreen(5);
                } else {
                    game.setScreen(1);
                }
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(3))) {
                game.pushScreen(7);
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(5))) {
                game.pushScreen(10);
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(4))) {
                game.pushScreen(9);
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(6))) {
                game.pushScreen(8);
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(7))) {
                game.pushScreen(2);
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(70))) {
                // The result of openUrl is not checked, and the banners are shown again whichever
                // way the request went.
                openUrl(moreGamesUrl);
                game.showBanners();
            } else if (menuItems[selected].equals(BitmapFont
                    .getString(74))) {
                if (MainCanvas.secretUnlocked) {
                    game.pushScreen(42);
                } else {
                    game.pushScreen(43);
                }
            }

            // Cleared even when no label matched, so one press acts at most once.
            pending = false;

        }
    }

    /**
     * In MIDP, platformRequest returns true when the MIDlet must exit before the request can be
     * served. This method returns true only when it returns false. A null or empty url, or any
     * exception, gives false.
     */
    private static boolean openUrl(String url) {
        if (url != null && url.length() != 0) {
            try {
                if (!MiroNex.getInstance()
                        .platformRequest(url)) {
                    return true;
                }

                return false;
            } catch (ConnectionNotFoundException cnfe) {
                return false;
            } catch (Exception err) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void onKeyEvent(int key, int gameAction) {
        // Ignores every key within 100 ms of lastKeyTime. Only up and down moves refresh that
        // time, so confirm and back are held off after a move but never after each other.
        if (lastKeyTime + 100 > MainCanvas.currentTimeMs()) {
            return;
        }
        // Raw key -6 or the FIRE action confirms the highlighted item. -7 confirms with
        // backRequested set, which handleSelection turns into screen 2.
        if (key != -6
                && gameAction != Canvas.FIRE) {
            if (key == -7) {
                pending = true;
                game.hideBanners();
                backRequested = true;
            } else if (key != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
                if (key == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    ++selected;
                    lastKeyTime = MainCanvas.currentTimeMs();
                }
            } else {
                --selected;
                lastKeyTime = MainCanvas.currentTimeMs();
            }
        } else {
            pending = true;
            game.hideBanners();
        }

        // Wraps the byte index at both ends. With 4 items, up from 0 gives -1 and becomes 3, and
        // down from 3 gives 4 and becomes 0.
        if (selected < 0) {
            selected = (byte) (menuItems.length - 1);
        } else {
            if (selected > menuItems.length - 1) {
                selected = 0;
            }

        }
    }
}
