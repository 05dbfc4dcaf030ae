/*
 * Holds one binding-variable id, _all, which equals 0.
 */
package cc.jalralix.trav;

public class BR {
  public static final int _all = 0;
}
