package cc.jalralix.trav.page;

/**
 * Empty interface that declares no members.
 */
public interface TemplateInterface {
}
