/*
 * Parcelable holder for a new journal's name, description, cover photo path and visibility.
 * NewJournalAct passes it back in a result intent under the DATA key. writeToParcel and the Parcel
 * constructor handle the four strings in the same order, and the two must stay matched or the
 * fields come back shifted.
 */
package cc.jalralix.trav.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class NewJournalData implements Parcelable {
  public static final String DATA = "data";
  public static final Creator<NewJournalData> CREATOR = new Parcelable.Creator<NewJournalData>() {
    @Override public NewJournalData createFromParcel(Parcel in) {
      return new NewJournalData(in);
    }

    @Override public NewJournalData[] newArray(int size) {
      return new NewJournalData[size];
    }
  };
  final static String VISIBILITY_PUBLIC = "public";
  final static String VISIBILITY_PRIVATE = "private";
  final String journalName;
  final String journalDescription;
  final String coverPhoto;
  /**
   * Defaults to public; the Parcel constructor overwrites it with the value that was parcelled.
   */
  String visibility = VISIBILITY_PUBLIC;

  private NewJournalData(Parcel in) {
    journalName = in.readString();
    journalDescription = in.readString();
    coverPhoto = in.readString();
    visibility = in.readString();
  }

  NewJournalData(String journalName, String journalDescription, String coverPhoto) {
    this.journalName = journalName;
    this.journalDescription = journalDescription;
    this.coverPhoto = coverPhoto;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeString(journalName);
    out.writeString(journalDescription);
    out.writeString(coverPhoto);
    out.writeString(visibility);
  }
}
