/*
 * Holds one user's subscription as plain fields with getters and setters. The trial and end dates
 * are kept as the strings supplied, with no parsing or checks.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

public class UserSubscriptionModel {

    private int userID;
    private int subscriptionID;

    private String subscriptionName;
    private String trialEndDate;
    private String subscriptionEndDate;

    /**
     * Arguments map in order: id to userID, sid to subscriptionID, sName to the name, tDate to the
     * trial end date and eDate to the subscription end date.
     */
    public UserSubscriptionModel(int id, int sid, String sName, String tDate, String eDate) {

        userID = id;
        subscriptionID = sid;
        subscriptionName = sName;
        trialEndDate = tDate;
        subscriptionEndDate = eDate;

    }

    public int getUserID() { return userID;  }
    public void setUserID(int id) { this.userID = id; }

    public int getSubscriptionID() {
        return subscriptionID;
    }
    public void setSubscriptionID(int id) { this.subscriptionID = id; }

    public String getSubscriptionName() { return subscriptionName; }
    public void setSubscriptionName(String name) { this.subscriptionName = name; }

    public String getTrialEndDate() {
        return trialEndDate;
    }
    public void setTrialEndDate(String tDate) { this.trialEndDate = tDate; }

    public String getSubscriptionEndDate() {
        return subscriptionEndDate;
    }
    public void setSubscriptionEndDate(String eDate) { this.subscriptionEndDate = eDate; }

}
