/*
 * Provides a shared screen framework for a MIDP game. init creates the display, a canvas and a
 * plain main screen, and launch runs a chain in which each screen's perform returns the next
 * screen until it returns null or runState drops to 0. Input, screen size, the current screen and
 * the run state live in static fields that all screens share. Screen loops call runFrame once per
 * frame to wait out a pause, turn a pending tap into key values through hitAreas, apply a staged
 * size, repaint and sleep off the rest of the frame. init must run before the static methods that
 * use display, canvas or currentScreen.
 */
package unnamed;

import au.Authorize;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

public class BaseScreen
    implements Runnable, CommandListener, ItemStateListener
{

    /**
     * Each row is x, y, width, height, then two result values; null turns off tap mapping in
     * runFrame and leaves a pending tap unread.
     */
    public int[][] hitAreas;
    private boolean pointerPending;
    private int pointerX;
    private int pointerY;
    public static boolean fatal;
    public static Font smallFont = Font.getFont(0 ,0 , 8);
    /**
     * End time of the previous frame; runFrame subtracts the time since then from the frame
     * budget.
     */
    private static volatile long lastFrameTime;
    public static Display display;
    public static MIDlet midlet;
    public static Canvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Staged by setSize and copied into screenWidth and screenHeight by the next runFrame, so the
     * size in use changes only between frames.
     */
    public static int newWidth;
    public static int newHeight;
    public static boolean sizeChanged;
    public static BaseScreen currentScreen;
    public static BaseScreen mainScreen;
    /**
     * 0 ends the screen loops and makes runFrame return false, 1 is set by run, and 2 holds
     * runFrame in a polling wait until another thread changes it.
     */
    public static volatile int runState;
    public static Command leftCommand;
    public static Command rightCommand;
    public String leftLabel;
    public String rightLabel;
    public BaseScreen parent;
    public int fillColor;
    public static volatile int lastKeyCode = 0;
    public static volatile int lastGameAction = 0;

    public BaseScreen()
    {
        hitAreas = null;
        pointerPending = false;
    }

    public void keyPressed(int keyCode, int gameAction)
    {
        lastKeyCode = keyCode;
        lastGameAction = gameAction;
    }

    public void keyReleased(int keyCode, int gameAction)
    {
    }

    public static void resetInput()
    {
        lastKeyCode = 0;
        lastGameAction = 0;
    }

    public void itemStateChanged(Item item)
    {
        int i = AppUtil.choiceGroup.getSelectedIndex();
        AppUtil.choiceResult = i;
    }

    // Called by the canvas on a tap; runFrame maps the point through hitAreas.
    public final void setPointer(int x, int y)
    {
        pointerX = x;
        pointerY = y;
        pointerPending = true;
    }

    public final void clearPointer()
    {
        pointerPending = false;
        // Integer.MIN_VALUE lies left of and above any area with ordinary coordinates, so a stale
        // point cannot match.
        pointerX = 0x80000000;
        pointerY = 0x80000000;
    }

    public static boolean contains(int px, int py, int x, int y, int width, int height)
    {
        // The test is half-open. For example, with x=10 and width=5, px values 10 to 14 hit and
        // 15 misses.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    // Returns the two result values of the first area containing the point, or null.
    public final int[] hitTest(int x, int y, int areas[][])
    {
        // Rows are tried in order, so where areas overlap the earlier row wins; each row needs at
        // least six entries.
        for(int k = 0; k < areas.length; k++)
        {
            if(contains(x, y, areas[k][0], areas[k][1], areas[k][2], areas[k][3]))
                return (new int[] {
                    areas[k][4], areas[k][5]
                });
        }

        return null;
    }

    public void onStateChanged()
    {
    }

    public static void setSize(int width, int height)
    {
        newWidth = width;
        newHeight = height;
        sizeChanged = true;
    }

    public static void drawText(Graphics graphics, String s, int i, int j)
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (i, j) is the text's top-left corner.
        graphics.drawString(s, i, j, 20);
    }

    public void paint(Graphics graphics)
    {
    }

    public BaseScreen perform()
        throws Exception
    {
        return null;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    public static void show(Displayable displayable)
    {
        display.setCurrent(displayable);
        // setCurrent may switch screens later rather than at once, so this polls every 100 ms and
        // returns only once the display reports the new displayable as current.
        for(Displayable displayable1 = display.getCurrent(); displayable1 != displayable; displayable1 = display.getCurrent())
            sleep(100L);

    }

    public static void showMessage(String s)
    {
        AppUtil.showForm("訊息", s, "確定", null, display, mainScreen);
    }

	public static boolean confirm(String s , boolean cancelFirst)
	{
		// Both indexes are stored before the form is shown, so the result check below matches
		// whichever order was chosen.
		if ( cancelFirst ) {
			DialogChoice.setCancelIndex(0);
			DialogChoice.setOkIndex(1);
			AppUtil.showChoiceForm("訊息", s, "確定", "取消", null, display, mainScreen);
		} else {
			DialogChoice.setOkIndex(0);
			DialogChoice.setCancelIndex(1);
			AppUtil.showChoiceForm("訊息", s, "取消", "確定", null, display, mainScreen);
		}

		// showChoiceForm lists its second label first, so cancelIndex is the row of 取消 and
		// okIndex the row of 確定: choosing 確定 gives true, anything else false.
		if ( AppUtil.getChoiceResult() == DialogChoice.getCancelIndex() )
			return false;
		else if ( AppUtil.getChoiceResult() == DialogChoice.getOkIndex() )
			return true;
		else
			return false;
	}

    public static void init(MIDlet midlet)
    {
        display = Display.getDisplay(midlet);
        BaseScreen.midlet = midlet;
        // The size is read once here; later changes arrive through setSize. mainScreen is a bare
        // BaseScreen whose perform returns null, and launch compares currentScreen with it to tell
        // the first launch from nested ones.
        canvas = new GameScreen();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        currentScreen = mainScreen = new BaseScreen();
    }

    public static int getState()
    {
        return runState;
    }

    public static void setState(int i)
    {
        // currentScreen is notified in the caller's thread, so init must already have set it.
        runState = i;
        currentScreen.onStateChanged();
    }

    public static void sleep(long l)
    {
        try
        {
            // An interrupt is swallowed, so the sleep can end early with no sign to the caller.
            Thread.sleep(l);
        }
        catch(InterruptedException interruptedexception) { }
    }

    // Runs one frame: handles a pause, pending pointer input and resizing, then repaints and waits out the frame time.
    public static boolean runFrame(long l)
    {
        if(runState == 0)
            return false;
        if(runState == 2)
        {
            // A release for the last key is sent first so the screen does not treat it as held
            // after the pause. Music stops, and after the wait it restarts with play(0) only if a
            // player was current and its loops value was 0.
            currentScreen.keyReleased(lastKeyCode, lastGameAction);
            resetInput();
            MediaPlayer mediaplayer = MediaPlayer.current;
            int j = mediaplayer != null ? MediaPlayer.current.loops : 1;
            MediaPlayer.stopCurrent();
            while(runState == 2)
                sleep(150L);
            if(mediaplayer != null && j == 0)
                try
                {
                    mediaplayer.play(0);
                }
                catch(Exception _ex) { }
        }
        // A pending tap is consumed only when hitAreas is set; a tap that misses every area is
        // still cleared without changing the key values.
        if(currentScreen.hitAreas != null && currentScreen.pointerPending)
        {
            int ai[] = currentScreen.hitTest(currentScreen.pointerX, currentScreen.pointerY, currentScreen.hitAreas);
            if(ai != null)
            {
                // The first hit value goes to lastGameAction and the second to lastKeyCode.
                lastGameAction = ai[0];
                lastKeyCode = ai[1];
            }
            currentScreen.clearPointer();
        }
        if(sizeChanged)
        {
            screenWidth = newWidth;
            screenHeight = newHeight;
            sizeChanged = false;
        }
        repaintNow();
        Thread.yield();
        // Example with a budget of 100 ms: if 30 ms passed since the last frame ended, it sleeps
        // 70; after 120 ms it does not sleep. The first frame sees lastFrameTime 0, a very large
        // elapsed time, and does not sleep.
        l -= System.currentTimeMillis() - lastFrameTime;
        if(l > 0L)
            sleep(l);
        lastFrameTime = System.currentTimeMillis();
        return true;
    }

    public static void setClipToScreen(Graphics graphics)
    {
        int i = graphics.getTranslateX();
        int j = graphics.getTranslateY();
        // Using the negated translation as the clip origin covers the screen in untranslated
        // coordinates; both sizes get 2 extra pixels, and the height comes from the canvas rather
        // than screenHeight.
        graphics.setClip(-i, -j, screenWidth + 2, canvas.getHeight() + 2);
    }

    public static void repaintNow()
    {
        canvas.repaint();
        // serviceRepaints blocks until the pending paint finishes, so runFrame's timing includes
        // painting.
        canvas.serviceRepaints();
    }

    public static void setColor(Graphics graphics, int i)
    {
        graphics.setColor(i);
    }

    public static Displayable getDisplayable()
    {
        return canvas;
    }

    public final void setLabels(String s, String s1)
    {
        // A null argument leaves that label unchanged, while an empty string clears it to null.
        if(s != null)
            leftLabel = s.length() != 0 ? s : null;
        if(s1 != null)
            rightLabel = s1.length() != 0 ? s1 : null;
        if(currentScreen == this)
            refreshScreen();
    }

    public final void refreshScreen()
    {
        resetInput();
        Displayable displayable = display.getCurrent();
        // Brings the canvas back after another displayable has replaced it, waiting through show
        // until it is current.
        if(displayable != canvas)
            show(canvas);
    }

    public static void launch(BaseScreen basescreen)
        throws Exception
    {
		// The first launch only sets currentScreen and starts run on a new thread, returning at
		// once; a later launch runs the chain in the calling thread, blocks until it ends, then
		// restores and refreshes the screen that was current before.
		if ( currentScreen == mainScreen ) {
			currentScreen = basescreen;
			(new Thread(mainScreen)).start();
		} else {
			BaseScreen oldScreen = currentScreen;
			do {
				basescreen.refreshScreen();
				currentScreen = basescreen;
				basescreen = basescreen.perform();
			}
			while(( runState != 0 ) && ( basescreen != null ));
			oldScreen.refreshScreen();
			currentScreen = oldScreen;
		}
	}

    public void run()
    {
        // Any Throwable, including an out-of-memory error, ends the chain with two messages and
        // sets fatal so exit skips its closing message; exit runs in both cases.
        runState = 1;
        try
        {
            BaseScreen basescreen = currentScreen;
            do
            {
            	basescreen.refreshScreen();
            	currentScreen = basescreen;
            	basescreen = basescreen.perform();
            }
            while(( runState != 0 ) && ( basescreen != null ));
            currentScreen = mainScreen;
        }
        catch ( Throwable t )
        {
        	t.printStackTrace();
			showMessage("記憶體不足, 無法繼續執行程式");
			fatal = true;
			showMessage("範例遊戲公司\n客服電話：\n02-12345678\n服務時間：\n上班日AM10:00-PM7:00");
        }
		exit();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The left and right commands become key codes -6 and -7, which GameScreen2.mapKey turns
        // into 17 and 18; keyPressed runs on this listener object, and any command marks the
        // dialog as done.
        if(command == leftCommand)
            keyPressed(-6, 0);
        else
        if(command == rightCommand)
            keyPressed(-7, 0);
        AppUtil.dialogDone = true;
    }

	public static void openUrl(String s, String s1)
	{
		boolean
			flag = false;
		// With a prompt, the question is shown cancel-first and the link opens only if it is
		// confirmed; without one it opens directly. Whether declined, opened or failed, fatal is
		// set and the app exits.
		if ( s1 != null )
			flag = confirm(s1, true);
		// A SecurityException shows nothing, while a missing connection or any other exception
		// shows the same message.
		try
		{
			if ( s1 == null || flag )
			{
				MediaPlayer.suspend();
				midlet.platformRequest(s);
			}
		}
		catch (ConnectionNotFoundException connectionnotfoundexception)
		{
			showMessage((new StringBuffer()).append("無法開啟瀏覽器,請檢查您的網際網路連線設定或撥打客服電話:").append("02-12345678").append((char)10).append("服務時間:").append("AM10:00~PM7:00").toString());
		}
		catch (SecurityException securityexception)
		{
		}
		catch (Exception e2)
		{
			showMessage((new StringBuffer()).append("無法開啟瀏覽器,請檢查您的網際網路連線設定或撥打客服電話:").append("02-12345678").append((char)10).append("服務時間:").append("AM10:00~PM7:00").toString());
		}
		fatal = true;
		exit();
	}

	public static void exit()
	{
		// Setting runState to 0 first makes runFrame return false and ends the perform loops; the
		// closing message appears only when fatal is unset and the auth state is 1.
		runState = 0;
		MediaPlayer.stopCurrent();
		if ( ! fatal && Authorize.getAuthState() == 1 )
			showMessage("打的不過癮嗎? 快到\"範例遊戲站\", 快去下載最超值好玩的遊戲.");

		midlet.notifyDestroyed();
	}

}
