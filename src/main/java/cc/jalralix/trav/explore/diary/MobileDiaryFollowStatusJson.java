/*
 * Plain holder for a status string and an integer follow_status value.
 */
package cc.jalralix.trav.explore.diary;

public class MobileDiaryFollowStatusJson {
    public String status;
    public int follow_status;
}
