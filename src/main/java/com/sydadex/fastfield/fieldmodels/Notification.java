/*
 * Holds one message's details copied from a string map, keeping each value as the raw string it
 * arrived as. The only derived value is the auto-open flag, which getAutoOpenBoolean turns from
 * text into a boolean. Every other member simply reads or replaces one stored string.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.utility.Utilities;

import java.util.Map;

/**
 * All fields are plain strings; none is checked or converted when stored, so each may be null.
 */
public class Notification {
    private String State;
    private String SenderLastName;
    private String ReferenceId;
    private String FormId;
    private String SenderFirstName;
    private String EntityId;
    private String Zip;
    private String MessageType;
    private String DispatchId;
    private String DispatchRecipientId;
    private String SenderPhone;
    private String AddressLine1;
    private String AddressLine2;
    private String City;
    private String UserMessage;
    private String SenderEmail;
    private String MessageUrgency;
    /**
     * Kept as raw text; use getAutoOpenBoolean for the parsed flag.
     */
    private String AutoOpen;
    private String UserName;

    /**
     * Map keys must match the field names exactly, case included; a key missing from the map
     * leaves its field null, and a null map throws NullPointerException on the first lookup.
     */
    public Notification(Map<String, String> messageData)
    {
        State = messageData.get("State");
        SenderLastName = messageData.get("SenderLastName");
        ReferenceId = messageData.get("ReferenceId");
        FormId = messageData.get("FormId");
        SenderFirstName = messageData.get("SenderFirstName");
        EntityId = messageData.get("EntityId");
        Zip = messageData.get("Zip");
        MessageType = messageData.get("MessageType");
        DispatchId = messageData.get("DispatchId");
        // Read from its own "DispatchRecipientId" key, separate from "DispatchId" on the line
        // above.
        DispatchRecipientId = messageData.get("DispatchRecipientId");
        SenderPhone = messageData.get("SenderPhone");
        AddressLine1 = messageData.get("AddressLine1");
        AddressLine2 = messageData.get("AddressLine2");
        City = messageData.get("City");
        UserMessage = messageData.get("UserMessage");
        SenderEmail = messageData.get("SenderEmail");
        MessageUrgency = messageData.get("MessageUrgency");
        // Stored unparsed; an empty or malformed value is only interpreted when the boolean getter
        // is called.
        AutoOpen = messageData.get("AutoOpen");
        UserName = messageData.get("UserName");
    }

    /**
     * Defaults to false for null or blank text; otherwise Boolean.parseBoolean yields true only
     * for "true" in any case, so "TRUE" gives true and "yes" or "1" give false.
     */
    public Boolean getAutoOpenBoolean(){
        Boolean retValue = false;

        if(!Utilities.stringIsBlank(AutoOpen)){
            try{
                retValue =  Boolean.parseBoolean(AutoOpen);
            }catch (Exception e){
            }
        }
        return retValue;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getSenderLastName() {
        return SenderLastName;
    }

    public void setSenderLastName(String senderLastName) {
        SenderLastName = senderLastName;
    }

    public String getReferenceId() {
        return ReferenceId;
    }

    public void setReferenceId(String referenceId) {
        ReferenceId = referenceId;
    }

    public String getFormId() {
        return FormId;
    }

    public void setFormId(String formId) {
        FormId = formId;
    }

    public String getSenderFirstName() {
        return SenderFirstName;
    }

    public void setSenderFirstName(String senderFirstName) {
        SenderFirstName = senderFirstName;
    }

    public String getEntityId() {
        return EntityId;
    }

    public void setEntityId(String entityId) {
        EntityId = entityId;
    }

    public String getZip() {
        return Zip;
    }

    public void setZip(String zip) {
        Zip = zip;
    }

    public String getMessageType() {
        return MessageType;
    }

    public void setMessageType(String messageType) {
        MessageType = messageType;
    }

    public String getDispatchId() {
        return DispatchId;
    }

    public void setDispatchId(String dispatchId) {
        DispatchId = dispatchId;
    }

    public String getSenderPhone() {
        return SenderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        SenderPhone = senderPhone;
    }

    public String getAddressLine1() {
        return AddressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        AddressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return AddressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        AddressLine2 = addressLine2;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getUserMessage() {
        return UserMessage;
    }

    public void setUserMessage(String userMessage) {
        UserMessage = userMessage;
    }

    public String getSenderEmail() {
        return SenderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        SenderEmail = senderEmail;
    }

    public String getMessageUrgency() {
        return MessageUrgency;
    }

    public void setMessageUrgency(String messageUrgency) {
        MessageUrgency = messageUrgency;
    }

    /**
     * Returns the raw stored string, which may be null, unlike the boolean getter that never does.
     */
    public String getAutoOpen() {
        return AutoOpen;
    }

    /**
     * Changes the text that getAutoOpenBoolean parses on its next call.
     */
    public void setAutoOpen(String autoOpen) {
        AutoOpen = autoOpen;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /**
     * Returns whatever the map held under "DispatchRecipientId", or null when that key was absent.
     */
    public String getDispatchRecipientId() {
        return DispatchRecipientId;
    }

    public void setDispatchRecipientId(String dispatchRecipientId) {
        DispatchRecipientId = dispatchRecipientId;
    }
}
