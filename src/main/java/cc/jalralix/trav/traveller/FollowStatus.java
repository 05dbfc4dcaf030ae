/*
 * Gson target for the follow-status response; follow_status is "1" when following and "0" when
 * not.
 */
package cc.jalralix.trav.traveller;

class FollowStatus {

    String status;

    String follow_status;
}
