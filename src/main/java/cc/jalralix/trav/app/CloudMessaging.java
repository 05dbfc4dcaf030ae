/*
 * Builds messaging topic names by putting an id into a pattern and prefixing it with the flavor
 * value from App.Companion and an underscore.
 */
package cc.jalralix.trav.app;

import world.trav.App;

public class CloudMessaging {
    public static class Topic {
        private static final String USER = "userY";
        private static final String USER_DIARY = "diaryY";
        private static final String FOLLOW_DIARY = "follow_diaryY";

        public static String getDiaryTopic(String diaryId) {
            // String.replace swaps every capital Y and leaves the lowercase y in "diary"
            // untouched. For id "42" and flavor value P, the result is "P_diary42".
            return getTopic(USER_DIARY.replace("Y", diaryId));
        }

        public static String getUserTopic(String userId) {
            return getTopic(USER.replace("Y", userId));
        }

        public static String getFollowDiaryTopic(String diaryId) {
            return getTopic(FOLLOW_DIARY.replace("Y", diaryId));
        }

        private static String getTopic(String tag) {
            return App.Companion.getPRODUCT_FAVOR() + "_" + tag;
        }
    }
}
