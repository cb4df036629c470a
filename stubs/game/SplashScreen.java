// Stand-in for the portal's advert splash and "more games" page, an ad service: the splash ends
// after a moment, and the page shown on exit is a plain screen naming the link that the OK key
// opens.
package game;

import game.res.Styles;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen implements Runnable {

    /**
     * Starts the splash; GameCanvas paints nothing while GameCanvas.splashEnabled is set. After
     * about a second it clears the flag. It never takes the display, so the canvas stays shown.
     * The size and the last flag are those of the portal's splash and are not needed here.
     */
    public SplashScreen(MIDlet midlet, Display display, int width, int height, boolean show) {
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        GameCanvas.splashEnabled = false;
    }

    /**
     * The "more games" page shown on exit: OK (left soft key or 5) opens the link, the right soft
     * key quits.
     */
    public static void paint(Graphics g, int width, int height) {
        String url = CMIDlet.instance.getAppProperty("gplus-url");
        if (url == null) {
            url = "http://portal.example/go";
        }
        url = url.trim();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        int y = height / 2 - 2 * Styles.smallFontHeight;
        // "更多游戏" (more games)
        RandomUtil.drawString(g, "\u66f4\u591a\u6e38\u620f", width / 2, y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, -1);
        y += 2 * Styles.smallFontHeight;
        String[] lines = RandomUtil.wrap(url, Styles.smallFont, width - 20);
        for (int i = 0; i < lines.length; i++) {
            RandomUtil.drawString(g, lines[i], width / 2, y + i * Styles.smallFontHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, -1);
        }
        // "确定" (OK) and "退出" (exit)
        RandomUtil.drawString(g, "\u786e\u5b9a", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, -1);
        RandomUtil.drawString(g, "\u9000\u51fa", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, -1);
    }
}
