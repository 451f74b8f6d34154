package co.zallaza.quiz.util;

/**
 * Posted on EventBus by DB.updateNotifications with the number of challenges waiting for the
 * player; NewHomeActivity and HomeActivity show it on their badge.
 */
public class ChallengeEvent {
    public final int challenges;

    public ChallengeEvent(int challenges) {
        this.challenges = challenges;
    }
}
