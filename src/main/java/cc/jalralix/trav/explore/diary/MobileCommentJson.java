/*
 * Gson target for the comment list response: a status plus comments, each with a user, created_at
 * text and body.
 */
package cc.jalralix.trav.explore.diary;

import cc.jalralix.trav.explore.list.model.DiaryJson;

public class MobileCommentJson {
    public String status;
    public Comment[] comment;

    public static class Comment {
        public DiaryJson.User user;
        public String created_at;
        public String comment;
    }
}
