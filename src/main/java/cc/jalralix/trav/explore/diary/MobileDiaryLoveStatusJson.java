/*
 * Plain holder for a status string and an integer love status.
 */
package cc.jalralix.trav.explore.diary;

public class MobileDiaryLoveStatusJson {
    public String status;
    public int love_status;

    public MobileDiaryLoveStatusJson() {
    }
}
