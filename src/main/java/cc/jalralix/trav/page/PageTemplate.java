/*
 * Base for page templates, holding an id, a name and what the template contains. Subclasses set
 * these fields; by default a template is defined, has no text and no picture holders, and
 * hasPicture is true only for a positive picHolderCount.
 */
package cc.jalralix.trav.page;

public abstract class PageTemplate implements TemplateInterface {
    public static final String TPL_PHOTO_WITH_TEXT = "photowithtext";
    public static final String TEMPLATE0 = "template0";
    public static final String TEMPLATE1 = "template1";
    public static final String TEMPLATE2 = "template2";
    public static final String TEMPLATE3 = "template3";
    public static final String TEMPLATE4 = "template4";
    public static final String TEMPLATE5 = "template5";

    protected String id;
    protected String name;
    protected boolean hasText = false;
    protected boolean isDefined = true;
    protected int picHolderCount = 0;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isDefined() {
        return isDefined;
    }

    @Override
    public boolean hasPicture() {
        return picHolderCount > 0;
    }

    @Override
    public boolean hasText() {
        return hasText;
    }

    @Override
    public int picHolderCount() {
        return picHolderCount;
    }
}
