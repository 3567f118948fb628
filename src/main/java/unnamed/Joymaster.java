/*
 * MIDlet entry point that hands itself to BaseScreen and launches a GameScreen2 only while
 * BaseScreen's state is 0. It records state 1 when started, 2 when paused and 0 when destroyed.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet {

    public Joymaster() {
        BaseScreen.init(this);
    }

    public void startApp() {
        if (BaseScreen.getState() == 0) {
            try {
                BaseScreen.launch(new GameScreen2());
            } catch (Exception e) {
            }
        }
        BaseScreen.setState(1);
    }

    public void pauseApp() {
        BaseScreen.setState(2);
    }

    public void destroyApp(boolean unconditional) {
        BaseScreen.setState(0);
    }
}
