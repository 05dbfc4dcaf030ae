package cc.jalralix.trav.gallery;

// Path and selection state are the fields inherited from GalleryItem
public class GalleryImage extends GalleryItem {
}
