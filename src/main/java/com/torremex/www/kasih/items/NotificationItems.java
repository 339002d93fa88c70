/*
 * Gson maps a notification list reply: a success flag, a loose error value, the notifications and
 * an unread count. Each entry is read through getters, and two setters let a caller change an
 * entry's date text or read flag locally after parsing. Nothing here sends those changes back to
 * the server.
 */
package com.torremex.www.kasih.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationItems {

    @Expose
    @SerializedName("Errors")
    private Object errors;
    @Expose
    @SerializedName("IsSucceeded")
    private Boolean isSucceeded;
    @Expose
    @SerializedName("NotificationList")
    private List<NotificationList> notificationList = null;
    /**
     * Reported by the server, not counted from the list, so it need not match the unread entries
     * held here.
     */
    @Expose
    @SerializedName("NumberofUnreadNotification")
    private Integer numberofUnreadNotification;

    public List<NotificationList> getNotificationList() {
        return notificationList;
    }

    /**
     * Non-static inner class, so Java code that builds one needs an enclosing NotificationItems.
     */
    public class NotificationList {

        @Expose
        @SerializedName("CreationDate")
        private String creationDate;
        @Expose
        @SerializedName("Id")
        private Integer id;
        /**
         * Boxed, so it is null when the key is absent; unboxing it directly would then throw a
         * NullPointerException.
         */
        @Expose
        @SerializedName("IsReaded")
        private Boolean isReaded;
        @Expose
        @SerializedName("Message")
        private String message;
        @Expose
        @SerializedName("Subject")
        private String subject;
        @Expose
        @SerializedName("TriggerId")
        private Integer triggerId;
        @Expose
        @SerializedName("TriggerTypeId")
        private Integer triggerTypeId;

        public String getCreationDate() {
            return creationDate;
        }

        public Integer getId() {
            return id;
        }

        public Boolean getIsReaded() {
            return isReaded;
        }

        public String getMessage() {
            return message;
        }

        public String getSubject() {
            return subject;
        }

        public Integer getTriggerId() {
            return triggerId;
        }

        public Integer getTriggerTypeId() {
            return triggerTypeId;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        /**
         * Changes only this object's flag, such as after the user opens the notification.
         */
        public void setIsReaded(Boolean isReaded) {
            this.isReaded = isReaded;
        }



    }


}
