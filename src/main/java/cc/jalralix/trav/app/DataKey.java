package cc.jalralix.trav.app;

/**
 * Shared Bundle keys; sender and receiver must use the same constant. For example,
 * ImageCacher.Worker reads DIARY_ID, PATH and PATHS.
 */
public class DataKey {
    // Bundle key for saving diary id
    public static final String DIARY_ID = "diaryId";
    // Bundle key for saving page id
    public static final String PAGE_ID = "pageId";
    // Bundle key for saving page index
    public static final String PAGE_INDEX = "pageIndex";
    // Path string
    public static final String PATH = "path";
    // Paths string
    public static final String PATHS = "paths";
    // Text string
    public static final String TEXT = "text";
    // Bundle key for saving item id
    public static final String ITEM_ID = "itemId";
    // Bundle key for saving item position
    public static final String ITEM_POSITION = "itemPosition";
    // Bundle key for saving request string
    public static final String REQUEST = "request";
    // Bundle key for saving request id
    public static final String REQUEST_ID = "requestId";
    // Bundle key for saving task status
    public static final String TASK_STATUS = "taskStatus";
    // Bundle key for saving page
    public static final String PAGE = "page";
}
