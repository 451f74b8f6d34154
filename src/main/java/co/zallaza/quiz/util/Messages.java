/*
 * Builds short HTML strings for the game screens. Each is a random message from one of the static
 * arrays, a line break, and a second line in a font tag colored with firstColor. The arrays must
 * be filled and non-empty before any call, because Random.nextInt throws on a length of 0.
 */
package co.zallaza.quiz.util;

import android.content.Context;

import co.zallaza.quiz.politiquiz.R;

import java.util.Random;

public class Messages {

    static String[] firstQuestionMessages;
    static String[] correctAnswerMessages;
    static String[] wrongAnswerMessages;
    static String[] wonMessagesStart;
    static String[] wonMessagesEnd;
    static String[] lostMessagesStart;
    static String[] lostMessagesEnd;

    public static String firstQuestion(String firstColor, Context context) {
        Random r = new Random();
        String text;

        text = firstQuestionMessages[r.nextInt(firstQuestionMessages.length)];
        text = text + "<br><font color=\"" + firstColor + "\">1" + context.getString(R.string.game_question_label) + "</font>";

        return text;
    }

    public static String betweenQuestions(String firstColor, int number, boolean correct, Context context) {
        Random r = new Random();
        String text;
        if(correct) {
            text = correctAnswerMessages[r.nextInt(correctAnswerMessages.length)];
        } else {
            text = wrongAnswerMessages[r.nextInt(wrongAnswerMessages.length)];
        }
        // Question 5 replaces the whole text with a fixed bonus announcement, dropping the random
        // right or wrong message. Any other number is written before the question label.
        if(number != 5) {
            text = text + "<br><font color=\"" + firstColor + "\">" + "" + number + context.getString(R.string.game_question_label) + "</font>";
        } else {
            text = "Pergunta Bônus!" + "<br><font color=\"" + firstColor + "\">" + "Vale o dobro!" + "</font>";
        }
        return text;
    }

    public static String result(String firstColor, boolean won) {
        Random r = new Random();
        String firstMessage, secondMessage, text;
        int index;

        // The start and end arrays share one random index, so each end array must line up with its
        // start array and be at least as long.
        if(won) {
            index = r.nextInt(wonMessagesStart.length);
            firstMessage = wonMessagesStart[index];
            secondMessage = wonMessagesEnd[index];
        } else {
            index = r.nextInt(lostMessagesStart.length);
            firstMessage = lostMessagesStart[index];
            secondMessage = lostMessagesEnd[index];
        }

        text = firstMessage + "<br><font color=\"" + firstColor + "\">" + secondMessage + "</font>";

        return text;
    }

}
