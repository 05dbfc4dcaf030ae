/*
 * Fields shared by headers and images, read directly by the reader and adapter.
 */
package cc.jalralix.trav.gallery;

import java.util.Date;

public class GalleryItem {
	public Date date;
	public String sdcardPath;
	public boolean isSelected = false;

}
