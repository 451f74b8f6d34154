/*
 * Holds the state of one quiz game between a player and an opponent. It implements Serializable,
 * so the whole object can be serialized in one piece. A constructor fixes the game type, category
 * and colors, and then calls restart to clear per-round scores and answer lists. loadGame fills
 * the question list, the opponent's answers and the opponent's profile from a server JSON reply.
 * Questions are untyped maps whose scoring list feeds the two static score helpers and whose tags
 * list feeds getQuestionTags, so both need questions loaded first.
 */
package co.zallaza.quiz.util;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInfo implements Serializable {

    static final public String TAG = "GameInfo";
    static final public int GAME_SOLO = 1;
    static final public int GAME_CHALLENGE = 2;
    static final public int GAME_RESPONSE = 3;
    static final public int GAME_RANDOM = 4;
    public int category = 0;
    public int firstColor = 0;
    public int secondColor = 0;
    public int thirdColor = 0;
    /**
     * Row index into the Util.getCategoryColors matrix. Only the Context constructor sets it, so
     * after the other constructor it stays 0.
     */
    public int colorTheme = 0;
    /**
     * Reset to 0 by restart; nothing in this class advances it.
     */
    public int questionIndex = 0;
    public int gameType = 0;
    public int result = 0;
    public int playerScore = 0;
    public int opponentScore = 0;
    /**
     * Each map holds version, id, question, answer1 to answer4, correct, image, answers (the
     * display order, as strings), tags (strings) and scoring (integers), as loadGame builds it.
     */
    public ArrayList<Map> questions;
    public ArrayList<Map<String, String>> playerAnswers;
    public String playerName;
    public String playerImage;
    /**
     * Maps with keys answer, score and time, all stored as text by loadGame.
     */
    public ArrayList<Map<String, String>> opponentAnswers;
    public String opponentName = "";
    public String opponentImage = "";
    public String opponentFullName = "";
    public String opponentGender = "";
    public String opponentFbid = "";
    public String opponentUserId = "";
    public String opponentDate = "";
    /**
     * Taken from the reply's score field; restart leaves it alone, unlike opponentScore.
     */
    public int opponentOriginalScore = 0;
    public boolean lastQuestionIsCorrect = false;
    public int challengeId = 0;


    /**
     * Best possible total for a game: the sum of each question's scoring[3], with the last
     * question's value multiplied by scoring[4]/1000. Five questions with a max of 1000 and a last
     * bonus of 2000 give 4 × 1000 + 1000 × 2.0 = 6000. An empty list gives 0.
     */
    public static int calculateGameMaxScore(ArrayList<Map> questions) {
        int gameMaxScore = 0;
        for(int i = 0; i < questions.size(); i++) {

            ArrayList<Integer> scoring = (ArrayList<Integer>)questions.get(i).get("scoring");

            int maxScore = scoring.get(3);

            if (i + 1 == questions.size()) {
                double bonusMultiplier = (double)scoring.get(4) / 1000.0;
                // The compound assignment casts the double product back to int, dropping any
                // fraction.
                gameMaxScore += maxScore * bonusMultiplier;
            } else {
                gameMaxScore += maxScore;
            }
        }
        return gameMaxScore;
    }

    /**
     * Scores one answer from its scoring list, read as [window, timeout, min, max, bonus]. An
     * answer inside the window gets max, one past the timeout gets min, and between them the score
     * falls in a straight line from max to min. With [2, 10, 100, 1000, 2000], 6.0 s gives pctS =
     * (6 − 2) / 8 = 0.5 and a score of 1000 × 0.5 + 100 × 0.5 = 550. As the last question that
     * becomes 1100.
     */
    public static int calculateAnswerScore(ArrayList<Integer> scoring, float elapsedTime, boolean lastQuestion) {
        double bonusMultiplier;
        int timeout, window, fadeSpan, min, max, score, bonus;

        timeout = scoring.get(1);
        window = scoring.get(0);
        // If timeout equals window, fadeSpan is 0, but the interpolation branch cannot run then.
        // Any time whose whole seconds exceed the window is also past the timeout.
        fadeSpan = timeout - window;
        min = scoring.get(2);
        max = scoring.get(3);
        bonus = scoring.get(4);
        // The bonus is stored in thousandths, so 2000 doubles the score and 1000 leaves it
        // unchanged.
        bonusMultiplier = (double) bonus / 1000f;
        // The window compares the elapsed time truncated to whole seconds, so 2.9 seconds still
        // counts as inside a 2-second window. The timeout compares the fractional value, as the
        // fade below does, so the fade never runs past the timeout.
        if ((int) elapsedTime <= window) {
            score = max;
        } else if (timeout < elapsedTime) {
            score = min;
        } else {
            // Only reached at window + 1 second or later, so the score drops in a step. With
            // window 2 and timeout 10, 2.99 s keeps 1000, while 3.0 s gives pctS = 0.125 and 887.
            float pctS = (elapsedTime - window) / fadeSpan;
            float pctB = 1 - pctS;
            // The cast truncates toward zero, so 887.5 becomes 887.
            score = (int) (max * pctB + min * pctS);
        }
        if (lastQuestion){
            // The compound assignment truncates the multiplied score back to int.
            score *= bonusMultiplier;
        }
        return score;
    }

    public int getOpponentOriginalScore() {
        return opponentOriginalScore;
    }

    public void setOpponentOriginalScore(int opponentOriginalScore) {
        this.opponentOriginalScore = opponentOriginalScore;
    }

    public boolean isLastQuestionIsCorrect() {
        return lastQuestionIsCorrect;
    }

    public void setLastQuestionIsCorrect(boolean lastQuestionIsCorrect) {
        this.lastQuestionIsCorrect = lastQuestionIsCorrect;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public int getFirstColor() {
        return firstColor;
    }

    public void setFirstColor(int firstColor) {
        this.firstColor = firstColor;
    }

    public int getSecondColor() {
        return secondColor;
    }

    public void setSecondColor(int secondColor) {
        this.secondColor = secondColor;
    }

    public int getThirdColor() {
        return thirdColor;
    }

    public void setThirdColor(int thirdColor) {
        this.thirdColor = thirdColor;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    public ArrayList<Map> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Map> questions) {
        this.questions = questions;
    }

    public ArrayList<Map<String, String>> getPlayerAnswers() {
        return playerAnswers;
    }

    public void setPlayerAnswers(ArrayList<Map<String, String>> playerAnswers) {
        this.playerAnswers = playerAnswers;
    }

    public ArrayList<Map<String, String>> getOpponentAnswers() {
        return opponentAnswers;
    }

    public void setOpponentAnswers(ArrayList<Map<String, String>> opponentAnswers) {
        this.opponentAnswers = opponentAnswers;
    }

    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public int getPlayerScore() {
        return playerScore;
    }

    public void setPlayerScore(int playerScore) {
        this.playerScore = playerScore;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getPlayerImage() {
        return playerImage;
    }

    public void setPlayerImage(String playerImage) {
        this.playerImage = playerImage;
    }

    public int getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getOpponentImage() {
        return opponentImage;
    }

    public void setOpponentImage(String opponentImage) {
        this.opponentImage = opponentImage;
    }

    public String getOpponentFullName() {
        return opponentFullName;
    }

    public void setOpponentFullName(String opponentFullName) {
        this.opponentFullName = opponentFullName;
    }

    public String getOpponentGender() {
        return opponentGender;
    }

    public void setOpponentGender(String opponentGender) {
        this.opponentGender = opponentGender;
    }

    public String getOpponentFbid() {
        return opponentFbid;
    }

    public void setOpponentFbid(String opponentFbid) {
        this.opponentFbid = opponentFbid;
    }

    public String getOpponentUserId() {
        return opponentUserId;
    }

    public void setOpponentUserId(String opponentUserId) {
        this.opponentUserId = opponentUserId;
    }

    public String getOpponentDate() {
        return opponentDate;
    }

    public void setOpponentDate(String opponentDate) {
        this.opponentDate = opponentDate;
    }

    public int getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(int challengeId) {
        this.challengeId = challengeId;
    }

    /**
     * Gathers the distinct tags of all questions; a tag that repeats across questions appears
     * once. Needs questions to be non-null and every question to carry a tags list, as loadGame
     * builds.
     */
    public HashSet<String> getQuestionTags() {
        HashSet<String> questionTagSet = new HashSet<String>();

        for(int i = 0; i < questions.size(); i++) {
            ArrayList<String> tags = (ArrayList<String>)questions.get(i).get("tags");

            for(String tag : tags) {
                questionTagSet.add(tag);
            }

        }
        return questionTagSet;
    }

    /**
     * Takes the three colors as given and leaves colorTheme at 0, then clears the per-round state.
     */
    public GameInfo(int gameType, int category, int firstColor, int secondColor, int thirdColor, String code) {
        this.category = category;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.thirdColor = thirdColor;
        this.gameType = gameType;
        this.restart();
    }

    /**
     * Reads the three colors from row theme of the category color matrix, so theme must be a valid
     * row index.
     */
    public GameInfo(int gameType, int category, int theme, Context context) {
        this.category = category;
        this.gameType = gameType;
        this.colorTheme = theme;
        int[][] colorMatrix = Util.getCategoryColors(context);
        this.firstColor = colorMatrix[theme][0];
        this.secondColor = colorMatrix[theme][1];
        this.thirdColor = colorMatrix[theme][2];
        this.restart();
    }

    /**
     * Clears only per-round state: question index, scores, result, both answer lists and the
     * last-answer flag. Questions, the opponent profile, opponentOriginalScore, the colors and
     * challengeId are kept.
     */
    public void restart() {
        questionIndex = 0;
        playerScore = 0;
        playerAnswers = new ArrayList<Map<String, String>>();
        // Overwrites any name set through setPlayerName with a fixed display label.
        playerName = "VOCÊ";
        opponentAnswers = new ArrayList<Map<String, String>>();
        opponentScore = 0;
        result = 0;
        lastQuestionIsCorrect = false;
    }

    /**
     * Rebuilds questions and opponentAnswers from the game object of a server reply and copies the
     * opponent profile. The reply must contain game with questions and answers arrays, and every
     * question needs answers, tags and scoring arrays. org.json's opt calls return null for a
     * missing key, and the next line then dereferences that null.
     */
    public void loadGame(JSONObject object){
        int i, j;

        JSONObject game = object.optJSONObject("game");

        JSONArray jsonQuestions = game.optJSONArray("questions");
        questions = new ArrayList<Map>();
        for(i = 0; i < jsonQuestions.length(); i++) {
            JSONObject jsonQuestion = (JSONObject) jsonQuestions.opt(i);
            Map question = new HashMap();
            question.put("version", jsonQuestion.opt("version"));
            question.put("id", jsonQuestion.opt("id"));

            ArrayList answers = new ArrayList<String>();
            // The answers array sets the display order; each entry is kept as a string whatever
            // its JSON type.
            JSONArray answerOrder = (JSONArray)jsonQuestion.opt("answers");

            for (j = 0; j < answerOrder.length(); j++) {
                answers.add(answerOrder.optString(j));
            }
            question.put("answers", answers);

            question.put("question", jsonQuestion.opt("question"));
            question.put("answer1", jsonQuestion.opt("answer1"));
            question.put("answer2", jsonQuestion.opt("answer2"));
            question.put("answer3", jsonQuestion.opt("answer3"));
            question.put("answer4", jsonQuestion.opt("answer4"));
            question.put("correct", jsonQuestion.opt("correct"));
            question.put("image", jsonQuestion.opt("image"));

            ArrayList tags = new ArrayList<String>();
            JSONArray jsonQuestionTags = (JSONArray)jsonQuestion.opt("tags");
            for (j = 0; j < jsonQuestionTags.length(); j++) {
                tags.add(jsonQuestionTags.optString(j));
            }
            question.put("tags", tags);

            ArrayList scoring = new ArrayList<Integer>();
            JSONArray jsonScoring = (JSONArray)jsonQuestion.opt("scoring");
            for (j = 0; j < jsonScoring.length(); j++) {
                // optInt turns a non-numeric entry into 0 instead of failing.
                scoring.add(jsonScoring.optInt(j));
            }
            question.put("scoring", scoring);

            questions.add(question);
        }

        JSONArray jsonAnswers = game.optJSONArray("answers");
        opponentAnswers = new ArrayList<Map<String, String>>();
        for (i = 0; i < jsonAnswers.length(); i++) {
            JSONObject jsonAnswer = jsonAnswers.optJSONObject(i);
            HashMap<String, String> answer = new HashMap<String, String>();
            // Values are kept as text; a missing time becomes the string NaN, because optDouble
            // defaults to NaN.
            answer.put("answer", "" + jsonAnswer.optInt("answer"));
            answer.put("score", "" + jsonAnswer.optInt("score"));
            answer.put("time", "" + jsonAnswer.optDouble("time"));
            opponentAnswers.add(answer);
        }

        Locale ptBRLocale = new Locale("pt", "BR");
        String[] array;

        opponentName = game.optString("name");
        // Only the first word is kept, upper-cased with Brazilian Portuguese rules. A name made
        // only of spaces splits into an empty array, and the length check then leaves it
        // unchanged. A leading space gives an empty first word.
        array = opponentName.split(" ");
        if(array.length > 0) {
            opponentName = array[0].toUpperCase(ptBRLocale);
        }
        // The full name keeps the raw text, unlike opponentName.
        opponentFullName = game.optString("name");
        opponentGender = game.optString("gender");
        opponentFbid = game.optString("fbid", "");
        opponentUserId = game.optString("userId", "");
        opponentOriginalScore = game.optInt("score", 0);
        opponentDate = game.optString("date", "");

        // Without a Facebook id the gender stands in for the image
        opponentImage = opponentGender;
        // A non-empty Facebook id switches the image to the Graph API profile picture URL at 100
        // by 100 pixels.
        if (opponentFbid.length() > 0){
            opponentImage = "https://graph.facebook.com/" + opponentFbid + "/picture?type=normal&width=100&height=100";
        }
    }

}
