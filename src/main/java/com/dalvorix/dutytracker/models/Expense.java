/*
 * Model for one expense, shared by local rows and JSON in the same way as Duty. The id and
 * isSynced fields are transient and skipped by Gson, while serverId carries "id". New objects, and
 * parsed JSON that omits a key, keep the field defaults. getCategoryIcon is its only logic and
 * maps a category key to an emoji for display.
 */
package com.dalvorix.dutytracker.models;

import com.google.gson.annotations.SerializedName;

/**
 * One expense: a row of the expenses table and, in snake_case JSON, the server's expense ("id" is
 * the server id; the local row id never goes out).
 */
public class Expense {

    /**
     * Transient, so a parsed expense has id 0 until a local row id is set.
     */
    private transient long id;
    @SerializedName("id") private int serverId;
    private String localId;
    private String title;
    private String description;
    private double amount;
    /**
     * The default "other" has no case of its own in getCategoryIcon and falls back to the generic
     * icon.
     */
    private String category = "other";
    private String expenseDate;
    private String paymentMethod = "cash";
    private String notes;
    /**
     * Transient, so a parsed expense always starts as not synced.
     */
    private transient boolean isSynced;
    /**
     * Not transient, so with ApiClient's snake_case Gson it travels as "is_deleted".
     */
    private boolean isDeleted;
    private String createdAt;
    private String updatedAt;

    /** An emoji for each category AddExpenseActivity offers; anything else is "other". */
    public String getCategoryIcon() {
        // A null category, for example from an explicit JSON null that overrides the default, gets
        // the same icon as unknown keys.
        if (category == null) return "💰";
        // The string switch is case-sensitive, so "Food" falls to the default icon.
        switch (category) {
            case "food":          return "🍔";
            case "travel":        return "🚗";
            case "bills":         return "🧾";
            case "shopping":      return "🛍️";
            case "health":        return "💊";
            case "entertainment": return "🎬";
            case "education":     return "📚";
            case "rent":          return "🏠";
            case "utilities":     return "💡";
            default:              return "💰";
        }
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getExpenseDate() { return expenseDate; }
    public void setExpenseDate(String expenseDate) { this.expenseDate = expenseDate; }
    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public boolean isSynced() { return isSynced; }
    public void setSynced(boolean synced) { isSynced = synced; }
    public boolean isDeleted() { return isDeleted; }
    public void setDeleted(boolean deleted) { isDeleted = deleted; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
