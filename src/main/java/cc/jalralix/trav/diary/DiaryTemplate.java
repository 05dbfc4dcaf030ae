/*
 * Builds a new Diary for a template name. Only TEMPLATE_JOURNAL is handled, giving a fresh id and
 * one empty page, and any other name returns null.
 */
package cc.jalralix.trav.diary;

import android.content.Context;

public class DiaryTemplate {

  public static final String TEMPLATE_JOURNAL = "journal";
  public static final String TEMPLATE2 = "DiaryTpl2";

  public static Diary createDiaryWithTemplate(Context context, String templateName) {
    // Switching on a null string throws NullPointerException.
    switch (templateName) {
      case TEMPLATE_JOURNAL:
        // create a blank new diary
        Diary diary = new Diary(Diary.newDiaryId());
        diary.setTemplate(TEMPLATE_JOURNAL);
        diary.addEmptyNewPage(1);
        return diary;
    }
    return null;
  }
}
