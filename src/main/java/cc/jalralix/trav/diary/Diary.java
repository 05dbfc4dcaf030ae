/*
 * Holds one diary's metadata, its list of pages and the summary counts shown in lists, and can be
 * passed between components as a Parcelable. Static helpers create ids from the current time, make
 * a new diary with the journal template and list the diary JSON files in the app's external
 * "diary" folder, sorted by name. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must be changed together. addEmptyNewPage keeps the
 * existing last page in last place by inserting new pages before it.
 */
package cc.jalralix.trav.diary;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

public class Diary implements Parcelable {

    /**
     * The three values stored in status; DiaryInfoAct treats a null status as public.
     */
    public static final String STATUS_REMOVED = "removed";

    public static final String STATUS_PRIVATE = "private";

    public static final String STATUS_PUBLIC = "public";

    /**
     * The loaders check this for null after parsing JSON, so code that reads diaries from file
     * should not rely on this initial list being present.
     */
    private List<Page> pages = new ArrayList<>();

    private String name;

    /**
     * Fixed for the object's lifetime; it comes from the constructor or from a parcel.
     */
    private final String id;

    private String webDiaryId;

    private String templateId;

    /**
     * Set by the diary loaders to the number of distinct page creation dates; locationCount and
     * photoCount are set in the same pass.
     */
    private int dateCount;

    private int locationCount;

    private int photoCount;

    private String description;

    private Uri coverUri;

    private Date creationDate;

    private String userId;

    private String status;

    private String source = "mobile";

    public Diary(String id) {
        this.id = id;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: name, id, pages, webDiaryId,
     * templateId, the three counts, description, cover, creation date, status, source, userId.
     * Reordering either side shifts every later value.
     */
    private Diary(Parcel in) {
        name = in.readString();
        id = in.readString();
        pages = in.createTypedArrayList(Page.CREATOR);
        webDiaryId = in.readString();
        templateId = in.readString();
        dateCount = in.readInt();
        locationCount = in.readInt();
        photoCount = in.readInt();
        description = in.readString();
        coverUri = in.readParcelable(Uri.class.getClassLoader());
        creationDate = in.readParcelable(Date.class.getClassLoader());
        status = in.readString();
        source = in.readString();
        userId = in.readString();
    }

    /**
     * Creates a diary with a time-based id and the "journal" template; it starts with no pages.
     */
    public static Diary createJournal(String name) {
        Diary journal = new Diary(Diary.newDiaryId());
        journal.setTemplate("journal");
        journal.setName(name);
        return journal;
    }

    public static final Creator<Diary> CREATOR = new Creator<Diary>() {
        @Override
        public Diary createFromParcel(Parcel in) {
            return new Diary(in);
        }

        @Override
        public Diary[] newArray(int size) {
            return new Diary[size];
        }
    };

    /**
     * An ID in this format is used: yymmddhhmmss
     * @return stringify date
     */
    public static String newDiaryId() {
        Date date = new Date();
        // Example: a call at 14:07:09 on 5 March 2018 gives "180305140709". Two calls within the
        // same second give the same id.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        return format.format(date);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void addPage(Page pageView) {
        this.pages.add(pageView);
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Builds debug text such as "page count:2, page 0: name=a, template=b, page 1: name=c,
     * template=d".
     */
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("page count:");
        summary.append(String.valueOf(pages.size()));
        for (int i = 0; i < pages.size(); i++) {
            summary.append(", page ");
            summary.append(i);
            summary.append(": name=");
            summary.append(pages.get(i).getName());
            summary.append(", template=");
            summary.append(pages.get(i).getTemplateId());
        }
        return summary.toString();
    }

    public Page getPage(int index) {
        return pages.get(index);
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addPages(List<Page> addPageViewList) {
        pages.addAll(addPageViewList);
    }

    public void setTemplate(String templateId) {
        this.templateId = templateId;
    }

    /**
     * @param numPages number new pages to be added
     */
    public void addEmptyNewPage(int numPages) {
        // when pages is empty, need dummy page or we'll get an
        // IndexOutOfBoundsException
        if (pages.size() == 0) {
            pages.add(new Page("dummy", "dummy"));
        }
        // One time-based prefix serves the whole batch, and the loop index suffix keeps the new
        // page ids distinct within it.
        String dummyID = Util.getIDStyleDate(new Date());
        for (int i = 0; i < numPages; i++) {
            Page newPage = new Page(dummyID + i, "Page " + dummyID + i);
            newPage.setTemplateId("photowithtext");
            newPage.setDiaryId(id);
            // add new page to before the last page
            int lastPageIdx = pages.size() - 1;
            // Inserts before the current last page each time: with [A, B] and numPages 2 the list
            // becomes [A, X0, B] and then [A, X0, X1, B], so the new pages keep their order and B
            // stays last.
            pages.add(lastPageIdx, newPage);
        }
    }

    /**
     * True when every page reports itself empty, and also when there are no pages at all.
     */
    public boolean isEmpty() {
        for (Page page : pages) {
            if (!page.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static File[] readDiaryFile(Context context) {
        File[] files = Diary.listDiaryFiles(context);
        if (files != null) {
            // Sorting by name puts files with time-based ids oldest first, for example
            // diary.180101000000.json before diary.180305140709.json.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        } else {
            // The folder could not be listed (no external storage): there are no diaries to read.
            files = new File[0];
        }
        Log.i(App.Companion.getLOG_I(), "read diaries from external storage");
        return files;
    }

    private static File[] listDiaryFiles(Context context) {
        File diaryFolder = new File(context.getExternalFilesDir(null), "diary");
        // Creates the folder on first use. The result of mkdir is not checked; listFiles on a
        // folder that still does not exist returns null, which readDiaryFile handles.
        if (!diaryFolder.exists()) {
            diaryFolder.mkdir();
        }

        return diaryFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // Keeps only files of the form diary.<id>.json; names that start with "removed" or
                // "web" are excluded.
                return filename.startsWith("diary")
                        && filename.endsWith(".json");
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeTypedList(pages);
        dest.writeString(webDiaryId);
        dest.writeString(templateId);
        dest.writeInt(dateCount);
        dest.writeInt(locationCount);
        dest.writeInt(photoCount);
        dest.writeString(description);
        dest.writeParcelable(coverUri, flags);
        dest.writeParcelable(creationDate, flags);
        dest.writeString(status);
        dest.writeString(source);
        dest.writeString(userId);
    }

    /**
     * Empties the list in place rather than replacing it, so anyone holding the list returned by
     * getPages sees it emptied too.
     */
    public void removeAllPages() {
        if (pages != null) {
            pages.clear();
        }
    }

    public int getDateCount() {
        return dateCount;
    }

    public void setDateCount(int dateCount) {
        this.dateCount = dateCount;
    }

    public int getLocationCount() {
        return locationCount;
    }

    public void setLocationCount(int locationCount) {
        this.locationCount = locationCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(Uri coverUri) {
        this.coverUri = coverUri;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Date getCreationDate() {
        return creationDate;
    }
}
