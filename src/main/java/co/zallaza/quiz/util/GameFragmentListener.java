package co.zallaza.quiz.util;

/**
 * Implemented by the activities that host the game fragments (GameActivity and
 * AdvertisementActivity). The fragments get it in onAttach.
 */
public interface GameFragmentListener {

    /**
     * Starts the game over with the (already restarted) GameInfo.
     */
    void restart();

    /**
     * Plays a sound loaded by the host, given by its SoundPool id (e.g. GameActivity.audioCorrect).
     */
    void playSound(int sound);

    /**
     * Moves on to the next screen of the host's schedule.
     */
    void goNext();

    /**
     * The game being played, or null when the host runs no game.
     */
    GameInfo getGameInfo();
}
