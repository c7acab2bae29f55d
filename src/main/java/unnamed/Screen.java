package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Abstract screen. */
public abstract class Screen {

    /* Reference to game MIDlet user interface. */
    public GameView display;

    /* Construct new screen. */
    public Screen(GameView view) {
        // Every screen shares the one view that it draws to and sends commands through.
        display = view;
    }

    /* Paint screen. */
    public synchronized void paint(Graphics g) {
    }

    /* Screen enabled state. */
    public synchronized boolean isEnabled() {
        // Default screens are always enabled; subclasses can override this.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Java ME User Interface Engine. 
    //----------------------------------------------------------------------------------------------    
    /* Perform action. */
    public void onKeyAction(int key) {
    }

    /* Perform screen animation. */
    public synchronized void animate() {
    }

    /* Handle change of context. */
    public void onChange() {
    }

    //----------------------------------------------------------------------------------------------    
    // Command events.    
    //----------------------------------------------------------------------------------------------
    /* Handle command. */
    public void handleCommand(int command) {
    }

    //----------------------------------------------------------------------------------------------    
    // Navigation events.    
    //----------------------------------------------------------------------------------------------
    public void moveLeft() {
    }

    public void moveRight() {
    }

    public void moveUp() {
    }

    public void moveDown() {
    }

    //----------------------------------------------------------------------------------------------    
    // Game state control events.    
    //----------------------------------------------------------------------------------------------
    public void onEnter() {
    }

    /**
     * Called before the screen goes on display; the default does nothing.
     */
    public synchronized void activate() {
    }

    /**
     * Called before the screen goes off display; the default does nothing.
     */
    public synchronized void cancel() {
    }
}
