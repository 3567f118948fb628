/*
 * Drives a GameEngine from the screen framework: perform calls tick, and through it engine.update,
 * repeatedly until running is false or runState is 0, then returns null to end the launch chain.
 * Presses and releases map to key indexes 0 to 18 and reach the engine as events 1 and 2; run
 * states 2 and 1 send 0x201 and 0x200. paint draws the engine and a soft-key bar, then clears the
 * flag frameLoop waits on.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends BaseScreen implements EngineHost
{
    public GameEngine engine;
    private boolean timing;

    public static int frameDelay = 100;
    private volatile boolean painting;
    private volatile boolean running = true;
    private long lastTick;

    public GameScreen2()
    {
        timing = true;
        engine = new GameEngine(this);
        try
        {
            // A storage error is printed and ignored, so the screen is still built.
            RecordStorage.open(200);
        }
        catch(IOException _ex)
        {
        	_ex.printStackTrace();
        }
    }

    public final void paint(Graphics graphics)
    {
        super.fillColor = -1;
        try
        {
            // The engine draws 10 pixels higher; translating back puts the soft keys in screen
            // coordinates.
            graphics.translate(0, -10);
            engine.paint(graphics);
            graphics.translate(0, 10);
            drawSoftKeys(graphics);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            System.out.println((new StringBuffer()).append("paint---    :  ").append(throwable.toString()).toString());
        }

        // Cleared after the catch, so even a failed paint lets frameLoop finish.
        painting = false;
    }

    private static void drawSoftKeys(Graphics graphics)
    {
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
        graphics.setColor(0xffffff);
        // The bar is 20 pixels tall along the bottom edge; anchor 20 is top-left and 24 is
        // top-right, so the right label ends 1 pixel from the right edge.
        graphics.fillRect(0, getScreenHeight() - 18 - 2, getScreenWidth(), 20);
        graphics.setColor(0);
        graphics.drawString(GameEngine.leftSoftKey, 1, getScreenHeight() - 20 + 1, 20);
        graphics.drawString(GameEngine.rightSoftKey, getScreenWidth() - 1, getScreenHeight() - 20 + 1, 24);
    }

    public final void frameLoop()
    {
        if(engine == null)
            return;
        painting = true;
        do
            runFrame(frameDelay);
        while(painting && runState != 0);
    }

    public final void keyPressed(int keyCode, int gameAction)
    {
        int key = mapKey(keyCode, gameAction);
        if(key != -1 && engine != null)
            engine.handleEvent(1, key);
    }

    public final void keyReleased(int keyCode, int gameAction)
    {
        int key = mapKey(keyCode, gameAction);
        if(key != -1 && engine != null)
            engine.handleEvent(2, key);
    }

    // Maps a key code (or, failing that, a game action) to an internal key index.
    private static int mapKey(int keyCode, int gameAction)
    {
        // Key codes win over game actions: digits give their own value, * and # give 10 and 11,
        // and only other keys fall to the game action, for example FIRE gives 16. Anything
        // unmapped gives -1, which the key handlers ignore.
        if(keyCode == -6)
            return 17;
        if(keyCode == -7)
            return 18;
        switch(keyCode)
        {
        default:
            break;

        case Canvas.KEY_NUM1:
            return 1;

        case Canvas.KEY_NUM2:
            return 2;

        case Canvas.KEY_NUM3:
            return 3;

        case Canvas.KEY_NUM4:
            return 4;

        case Canvas.KEY_NUM5:
            return 5;

        case Canvas.KEY_NUM6:
            return 6;

        case Canvas.KEY_NUM7:
            return 7;

        case Canvas.KEY_NUM8:
            return 8;

        case Canvas.KEY_NUM9:
            return 9;

        case Canvas.KEY_NUM0:
            return 0;

        case Canvas.KEY_STAR:
            return 10;

        case Canvas.KEY_POUND:
            return 11;
        }
        switch(gameAction)
        {
        case Canvas.UP:
            return 12;

        case Canvas.LEFT:
            return 13;

        case Canvas.RIGHT:
            return 14;

        case Canvas.DOWN:
            return 15;

        case Canvas.FIRE:
            return 16;
        }
        return -1;
    }

    public final void onStateChanged()
    {
        // State 0 sends nothing.
        if(getState() == 2)
            sendPauseEvent();
        else
        if(getState() == 1)
            sendResumeEvent();
    }

    private void sendPauseEvent()
    {
        if(engine == null)
        {
            return;
        } else
        {
            engine.handleEvent(0x201, 0);
            return;
        }
    }

    private void sendResumeEvent()
    {
        if(engine == null)
        {
            return;
        } else
        {
            engine.handleEvent(0x200, 0);
            return;
        }
    }

    public final BaseScreen perform()
    {
        // A Throwable from tick is printed and the loop goes on; returning null ends the chain
        // that launch or run is driving.
        do
        	if(!running || runState == 0)
        		break;
        	else
	        try
	        {
	            tick();
	        }
	        catch(Throwable throwable)
	        {
	            throwable.printStackTrace();
	            System.out.println((new StringBuffer()).append("perform -----  :  ").append(throwable.toString()).toString());
	        }        
        while(true);

        return null;
    }

    private void tick()
    {
        // lastTick moves only once 1000 ms have passed since it last moved, for example from 5000
        // to 6000 but not at 5999; engine.update runs on every call.
        if(timing && System.currentTimeMillis() - lastTick >= 1000L)
            lastTick = System.currentTimeMillis();
        engine.update();
    }

    public static int getFrameDelay()
    {
        return frameDelay;
    }
}
