package unnamed;

import java.util.TimerTask;

/**
 * Task used in the game loop.
 */
class TickTask extends TimerTask {
        
    /** The model containing the relevant game data. */
    private final GameEngine model;
    
    /**
     * Constructor.
     * @param model the model containing the relevant game data
     */
    TickTask(GameEngine model) {
        // set model
        this.model = model;
    }

    /** Called by system when the task is ready to run. */
    public final void run() {
        // State 1 advances one tick, state 0 cancels the task so the timer stops running it, and
        // any other state leaves it scheduled but idle.
        switch (this.model.getState()) {
        case 1:
            // update game state
            GameEngine.tickGame(this.model);
            break;
        case 0:
            // cancel this task
            this.cancel();
            break;
        default:
            break;
        }
    }
}
