/*
 * Updates badge progress after a finished game and marks newly earned badges in the player info.
 * evaluate reads badge definitions from badges.json in app-private storage and groups the badge
 * keys by type. It then walks each question with its matching answer to update tag-based counters,
 * and afterwards updates whole-game and multiplayer counters. Counters live in the stats object
 * under each badge key and change through incrStats and resetStats, and a badge is earned once its
 * counter reaches the definition's "counter". Any exception ends evaluation with a log entry, and
 * stats changed before that point keep their new values.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.util.Log;

import co.zallaza.quiz.politiquiz.AndroidApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
    private static final String TAG = "Badge";

    /**
     * Requires info.questions and info.playerAnswers to match by index; each question holds a
     * "tags" list and a numeric "correct", and each answer holds "answer" as an integer string.
     */
    public static void evaluate(GameInfo info, Context context, JSONObject stats, JSONObject playerInfo) {
        // Tags from the definitions are lower-cased with this fixed locale before being matched
        // against question tags, which are compared as stored.
        Locale locale = new Locale("pt", "BR");

        try {
            InputStream is = context.openFileInput("badges.json");
            String jsonStringBadges = IOUtils.toString(is);

            is.close();

            JSONObject badges = new JSONObject(jsonStringBadges);
            JSONObject badgesInfo = badges.getJSONObject("info");

            // Maps each type to its badge keys, e.g. "correct_tag" to [k1, k2]; a type with no
            // badges has no entry, hence the null checks below.
            Map<String, List<String>> types = new HashMap<>();
            Iterator<String> badgesKeys = badgesInfo.keys();

            while (badgesKeys.hasNext()) {
                String key = badgesKeys.next();
                JSONObject badgeInfo = badgesInfo.getJSONObject(key);
                String type = badgeInfo.getString("type");

                List<String> typesArray = types.get(type);

                if (typesArray == null) {
                    typesArray = new ArrayList<>();
                    types.put(type, typesArray);
                }

                typesArray.add(key);
            }
            Log.i("Game", "Badge keys per type are: " + types);
            HashSet<String> earned = new HashSet<>();
            boolean allCorrect = true;
            HashSet<String> tags = new HashSet<>();

            Log.i("Game", "Game info questions size: " + info.questions.size());

            for (int i = 0; i < info.questions.size(); ++i) {
                Log.i("Game", "For statement!");
                Map question = info.questions.get(i);
                Map<String, String> answer = info.playerAnswers.get(i);

                // Copied into a set for fast contains checks; the running tags set gathers every
                // question's tags but is only logged.
                HashSet<String> questionTags = new HashSet<>((ArrayList) question.get("tags")); // de ArrayList pra HashSet - comparações mais rápidas
                tags.addAll(questionTags);

                Log.i("Game", "Tags are: " + tags);

                int correctAnswer = ((Number) question.get("correct")).intValue();
                // A non-integer answer throws here, and the outer catch then stops the whole
                // evaluation.
                int playerAnswer = Integer.parseInt(answer.get("answer"));
                boolean correct = correctAnswer == playerAnswer; // boolean earlier for convenience!

                if (!correct) {
                    allCorrect = false;
                    Log.i("Game", "All correct is FALSE");
                }

                Log.i("Game", "Firs part of for statement finished!");

                // Sequence badges count consecutive correct answers on matching questions, and a
                // wrong answer on a matching question resets them. With counter 3: right, right,
                // wrong, right gives 1, 2, 0, 1, so the badge is not earned. Questions without a
                // matching tag leave the count alone.
                List<String> keysList = types.get("correct_tag_sequence");
                if (keysList != null) {
                    for (String key : keysList) {
                        JSONObject entry = badgesInfo.getJSONObject(key);
                        JSONArray tagsInfo = entry.getJSONArray("tags");
                        boolean foundAtLeastOneTag = false;
                        int counter = entry.getInt("counter");
                        for (int j = 0; j < tagsInfo.length(); ++j) {
                            String tag = tagsInfo.getString(j).toLowerCase(locale);

                            if (questionTags.contains(tag)) {
                                foundAtLeastOneTag = true;
                                break;
                            }
                        }

                        if (!foundAtLeastOneTag) {
                            // not one of the good tags
                            // no changes
                        } else {
                            if (correct) {
                                // +1 on this entry
                                int value = incrStats(stats, key);

                                if (value >= counter) {
                                    earned.add(key);
                                }
                            } else {
                                // error! reset stats
                                resetStats(stats, key);

                                // no matter - not earned now!
                            }
                        }
                    }
                }

                // Cumulative badges never reset; with counter 10 and a stored 9, one more correct
                // matching question makes 10 and earns the badge.
                keysList = types.get("correct_tag");
                if (keysList != null) {
                    for (String key : keysList) {
                        JSONObject entry = badgesInfo.getJSONObject(key);
                        JSONArray tagsInfo = entry.getJSONArray("tags");
                        boolean foundAtLeastOneTag = false;
                        int counter = entry.getInt("counter");
                        for (int j = 0; j < tagsInfo.length(); ++j) {
                            String tag = tagsInfo.getString(j).toLowerCase(locale);

                            if (questionTags.contains(tag)) {
                                foundAtLeastOneTag = true;
                                break;
                            }
                        }

                        if (!foundAtLeastOneTag) {
                            // not one of the good tags
                            // no changes
                        } else {
                            if (correct) {
                                // +1 on this entry
                                int value = incrStats(stats, key);

                                if (value >= counter) {
                                    earned.add(key);
                                }
                            } else {
                                // no changes...
                            }
                        }
                    }
                }
            }

            Log.i("Game", "End of for statement!");

            {
                // Counts consecutive games with every answer correct; a game with no questions
                // leaves allCorrect true and therefore also increments.
                List<String> keysList = types.get("all_correct_sequence");
                Log.i("Game", "Badge keys are: " + keysList);
                if (keysList != null) {
                    for (String key : keysList) {
                        JSONObject entry = badgesInfo.getJSONObject(key);
                        int counter = entry.getInt("counter");

                        Log.i("Game", "All correct is: " + allCorrect);

                        if (allCorrect) {
                            Log.i("Game", "All correct sequence!");
                            // increase number of correct...
                            int count = incrStats(stats, key);

                            Log.i("Game", "Count is: " + count);
                            Log.i("Game", "Counter is: " + counter);

                            if (count >= counter) {
                                Log.i("Game", "Yeah! Badge earned!");
                                earned.add(key);
                            }
                        } else {
                            resetStats(stats, key); // oh oh - not all correct any more!
                        }
                    }
                }
            }

            // do game-type related stuff
            boolean won = info.result > 0;
            // Multiplayer badges apply only to GAME_RANDOM and GAME_RESPONSE; a result of 0 or
            // below counts as not won and resets the win streak.
            if (info.gameType == GameInfo.GAME_RANDOM || info.gameType == GameInfo.GAME_RESPONSE) {
                List<String> keysList = types.get("win_multiplayer_sequence");
                if (keysList != null) {
                    for (String key : keysList) {
                        JSONObject entry = badgesInfo.getJSONObject(key);
                        int counter = entry.getInt("counter");

                        if (won) {
                            // get stats, increment and check
                            int stat = incrStats(stats, key);

                            if (stat >= counter) {
                                earned.add(key);
                            }
                        } else {
                            // game lost -> win sequence interrupted
                            resetStats(stats, key);
                        }
                    }
                }
            }

            if (info.gameType == GameInfo.GAME_RANDOM || info.gameType == GameInfo.GAME_RESPONSE) {
                List<String> keysList = types.get("win_categories_multiplayer_sequence");
                if (keysList != null) {
                    for (String key : keysList) {
                        JSONObject entry = badgesInfo.getJSONObject(key);
                        JSONArray categoryTags = entry.getJSONArray("category_tags");
                        boolean goodCategory = false;
                        // The game's category is looked up as a string key in the "category_tags"
                        // object; getString throws when it is missing, and the outer catch then
                        // skips every remaining step.
                        String tag = AndroidApplication.categories.optJSONObject("category_tags").getString("" + info.category);

                        for (int i = 0; i < categoryTags.length(); ++i) {
                            String categoryTag = categoryTags.getString(i);

                            if (categoryTag.equals(tag)) {
                                goodCategory = true;
                                break;
                            }
                        }

                        int counter = entry.getInt("counter");

                        // Games in other categories leave this counter as it was, so the streak
                        // spans only games in matching categories.
                        if (goodCategory) {
                            if (won) {
                                // got better
                                int st = incrStats(stats, key);

                                if (st >= counter) {
                                    earned.add(key);
                                }
                            } else {
                                // :(
                                resetStats(stats, key);
                            }
                        }
                    }
                }
            }

            if (info.gameType == GameInfo.GAME_RANDOM || info.gameType == GameInfo.GAME_RESPONSE) {
                // Counts losses; a win earns the badge if the loss count had already reached
                // counter, and then resets it. With counter 3: lose, lose, lose gives 3, and a win
                // earns the badge and resets to 0.
                List<String> keysList = types.get("won_after_losing_streak");
                if (keysList != null) {
                    for (String key : keysList) {
                        JSONObject entry = badgesInfo.getJSONObject(key);
                        int counter = entry.getInt("counter");

                        if (won) {
                            int stat = getStats(stats, key);

                            if (stat >= counter) {
                                earned.add(key);
                            }

                            // reset counter (streak interrupted)
                            resetStats(stats, key);
                        } else {
                            // increment counter
                            incrStats(stats, key);
                        }
                    }
                }
            }

            // all key counting done - now set earned badges to playerInfo

            for (String key : earned) {
                // Flags are stored in playerInfo under "badge-" plus the badge key.
                String value = playerInfo.optString("badge-" + key, "");
                if (value == "") {
                    // first time! otherwise leave it be...
                    value = "earned";
                    playerInfo.put("badge-" + key, value);
                }
            }
        } catch (Exception e) {
            // Catches every exception, including a missing or unreadable badges.json, so callers
            // never see a failure.
            String stackTrace = DB.stackTraceToString(e);

            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }
    }

    /**
     * A missing key counts as 0, so the first call stores and returns 1; if put fails, the
     * computed value is still returned even though it was not stored.
     */
    public static int incrStats(JSONObject stats, String key) {
        int value = 0;

        try {
            value = stats.optInt(key, 0) + 1;

            stats.put(key, value);
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);

            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }

        return value;
    }

    /**
     * Stores 0 instead of removing the key, so later reads get 0 either way.
     */
    public static void resetStats(JSONObject stats, String key) {
        try {
            stats.put(key, 0);
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);

            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }
    }

    /**
     * Returns 0 when the key is missing or not numeric.
     */
    public static int getStats(JSONObject stats, String key) {
        return stats.optInt(key, 0);
    }

    public static void setStats(JSONObject stats, String key, int value) {
        try {
            stats.put(key, value);
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);

            Log.e(TAG, "JSONException " + e + " " + stackTrace);
        }
    }
}
