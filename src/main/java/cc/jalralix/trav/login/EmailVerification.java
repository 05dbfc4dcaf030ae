/*
 * Holds one public status string and has no behaviour of its own.
 */
package cc.jalralix.trav.login;

public class EmailVerification {

    public String status;

}
