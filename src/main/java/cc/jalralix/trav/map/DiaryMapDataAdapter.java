/*
 * Base for classes that load diary map data and report it through Callback.
 */
package cc.jalralix.trav.map;

public abstract class DiaryMapDataAdapter {

  protected Callback callback;

  abstract public void loadDiaryMapData();

  public interface Callback {
    void onPostRead(DiaryMapData diaryMapData);
  }

}
