/*
 * Declares an empty public class with no fields or methods.
 */
package cc.jalralix.trav;

public class DataBindingInfo {
}
