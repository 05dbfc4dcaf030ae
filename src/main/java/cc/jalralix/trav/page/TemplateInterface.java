package cc.jalralix.trav.page;

/**
 * What a page template tells about its layout.
 */
public interface TemplateInterface {
    boolean isDefined();

    boolean hasPicture();

    boolean hasText();

    int picHolderCount();
}
