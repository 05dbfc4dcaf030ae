package cc.jalralix.trav.pageList;

/**
 * holds the information of the diary
 * read from the web server.
 */
public class WebDiary {
    /**
     * Gson fills these fields by name, so renaming one breaks reading stored files.
     */
    public String diaryId;
    public String localDiaryId;
    public String userId;
    public String coverUrl;
}
