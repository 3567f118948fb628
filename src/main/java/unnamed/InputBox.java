/*
 * Shows a six-character text box over the game canvas and records what the user enters.
 * showAndWait raises waiting, shows the box and returns once it is visible. Pressing the command
 * stores the text in inputText, puts the canvas back and clears waiting, so callers poll waiting
 * to know when input is done.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * A text input dialog that lets the user type a string before the game loop continues.
 * Extends TextBox and implements CommandListener to confirm on OK.
 */
public final class InputBox extends TextBox implements CommandListener {

    private static Canvas canvas;
    private static MIDlet midlet;
    public static String inputText;
    public static boolean waiting;
    private static Command okCommand = new Command("\u6c7a\u5b9a", 2, 0);

    public InputBox(MIDlet midlet, Canvas canvas) {
        // Empty title and text, at most 6 characters, and constraint 0 allows any input.
        super("", "", 6, 0);
        InputBox.midlet = midlet;
        InputBox.canvas = canvas;
    }

    public final void showAndWait() {
        waiting = true;
        addCommand(okCommand);
        Display.getDisplay(midlet).setCurrent(this);

        while (!isShown()) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
        }

        setCommandListener(this);
    }

    private void finishInput() {
        inputText = getString();
        Display.getDisplay(midlet).setCurrent(canvas);
        waiting = false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            finishInput();
        }
    }
}
