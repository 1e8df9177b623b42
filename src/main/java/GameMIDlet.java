/*
 * Runs the game under the MIDP lifecycle. The constructor records the static instance and the
 * Display, then creates the Game. The first startApp starts the game, and any later startApp after
 * pauseApp resumes it with revertState. setDisplayable lets other code swap the current screen
 * through the shared Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public Game world;

    public static GameMIDlet instance = null;
    public static Display display;
    public boolean paused = false;
    public boolean needsStart = true;

    public GameMIDlet()
    {
        GameMIDlet.instance = this;

        display = Display.getDisplay(this);
        world = new Game();
    }

    public void startApp()
    {
        // 初回のstartApp()でのみ初期化する
        if(this.needsStart)
        {
            this.world.startGame();
            this.needsStart = false;
        }


        // paused is set only in pauseApp, so the first startApp skips revertState and a resume
        // calls it once.
        if(this.paused)
        {
            this.world.revertState();
            this.paused = false;
        }
    }

    public void pauseApp()
    {
        this.paused = true;
        this.world.pauseGame();
    }

    public void destroyApp(boolean arg0)
    {
        // nothing to do.
    }

    public static GameMIDlet getInstance()
    {
        return GameMIDlet.instance;
    }

    public static void setDisplayable(Displayable d)
    {
        GameMIDlet.display.setCurrent(d);
    }
}
