/*
 * Data holder for one payment received from a contractor: the name, amount, date and notes. It
 * also carries the same local id, server id, localId, sync flag and delete flag as Duty and
 * Expense. It has no logic, and every field is plain and read or written through its accessors. No
 * field is marked transient or renamed for JSON, unlike Duty and Expense.
 */
package com.dalvorix.dutytracker.models;

/**
 * A payment received from a contractor: one row of the payments table.
 */
public class Payment {

    /**
     * No field initializers, so a new Payment starts with zeros, nulls and false flags.
     */
    private long id;
    private int serverId;
    private String localId;
    private String contractorName;
    private double amount;
    private String paymentDate;
    private String notes;
    /**
     * The sync and delete flags follow the same pattern as in Duty and Expense.
     */
    private boolean isSynced;
    private boolean isDeleted;
    private String createdAt;
    private String updatedAt;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getContractorName() { return contractorName; }
    public void setContractorName(String contractorName) { this.contractorName = contractorName; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getPaymentDate() { return paymentDate; }
    public void setPaymentDate(String paymentDate) { this.paymentDate = paymentDate; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public boolean isSynced() { return isSynced; }
    public void setSynced(boolean synced) { isSynced = synced; }
    public void setDeleted(boolean deleted) { isDeleted = deleted; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
