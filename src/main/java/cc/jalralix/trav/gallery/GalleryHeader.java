/*
 * An item that labels a group of images, either by the inherited date or by a fixed text.
 */
package cc.jalralix.trav.gallery;

public class GalleryHeader extends GalleryItem {
	public String text;

	public GalleryHeader(){}

	public GalleryHeader(String text) {
		this.text = text;
	}
}
