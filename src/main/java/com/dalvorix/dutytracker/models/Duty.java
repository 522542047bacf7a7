/*
 * Plain model shared by local storage and JSON. The local row id and the synced flag are
 * transient, so Gson neither writes nor reads them, and serverId carries the JSON "id".
 * calculateTotals is the only logic: it derives totalHours and totalEarning from the type, times,
 * break and rates. The setters never recompute the totals, so calculateTotals must run again after
 * any of those inputs changes.
 */
package com.dalvorix.dutytracker.models;

import com.google.gson.annotations.SerializedName;

/**
 * One duty: a row of the duties table and, in snake_case JSON, the server's duty ("id" is the
 * server id; the local row id never goes out).
 */
public class Duty {

    /**
     * Transient, so a duty parsed from the server arrives with id 0 until a local id is set.
     */
    private transient long id;
    @SerializedName("id") private int serverId;
    private String localId;
    private String title;
    private String description;
    /**
     * The field defaults also hold for parsed JSON that omits the key, because Gson builds the
     * object through the implicit no-argument constructor.
     */
    private String dutyType = "shift";
    private String dutyDate;
    private String startTime;
    private String endTime;
    private int breakMinutes;
    private double hourlyRate;
    private double totalHours;
    private double totalEarning;
    private String status = "scheduled";
    private String notes;
    private String colorTag = "#6366F1";
    private double dailyRate;
    private String workDayType = "full";
    private String contractorName;
    /**
     * Transient, so a parsed duty always starts as not synced.
     */
    private transient boolean isSynced;
    /**
     * Not transient, so with ApiClient's snake_case Gson it travels as "is_deleted".
     */
    private boolean isDeleted;
    private String createdAt;
    private String updatedAt;

    /**
     * Daily duty: half = 4 h at 0.5x the daily rate, overtime = 12 h at 1.5x, else 8 h at 1x.
     * Otherwise a shift: start to end ("HH:mm", an end before the start runs past midnight) less
     * the break, earning = hours x hourly rate; both 0 until both times are set. Cents rounded.
     */
    public void calculateTotals() {
        // Any other dutyType, null included, takes the shift path below.
        if ("daily".equals(dutyType)) {
            double multiplier = 1.0;
            totalHours = 8.0;
            // An unknown or null workDayType stays a full day of 8 h at 1x. For example, a daily
            // rate of 1500 gives 750.00 for half and 2250.00 for overtime.
            if ("half".equals(workDayType))          { multiplier = 0.5; totalHours = 4.0; }
            else if ("overtime".equals(workDayType)) { multiplier = 1.5; totalHours = 12.0; }
            totalEarning = Math.round(dailyRate * multiplier * 100.0) / 100.0;
            return;
        }
        // The totals are reset first, so a missing or unparsable time leaves zeros rather than
        // stale totals.
        totalHours = 0;
        totalEarning = 0;
        int start = toMinutes(startTime), end = toMinutes(endTime);
        if (start < 0 || end < 0) return;
        int worked = end - start;
        // For example, 22:00 to 06:00 gives 360 - 1320 = -960, and adding 1440 gives 480 minutes.
        if (worked < 0) worked += 24 * 60;
        // A break longer than the worked span clamps to 0 rather than going negative.
        worked = Math.max(0, worked - breakMinutes);
        // For example, 09:00 to 17:30 with a 30-minute break gives 510 - 30 = 480 minutes, which
        // is 8.0 h. At an hourly rate of 125.5 that earns 1004.0.
        totalHours = worked / 60.0;
        totalEarning = Math.round(totalHours * hourlyRate * 100.0) / 100.0;
    }

    /** "HH:mm" as minutes after midnight, or -1 when blank or unparseable. */
    private static int toMinutes(String t) {
        try {
            // Only the first two parts after splitting on ":" are used, so "09:30:00" reads as
            // 570. A null value, a missing colon or a non-number throws, and the catch turns that
            // into -1.
            String[] p = t.trim().split(":");
            return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
        } catch (Exception e) { return -1; }
    }

    /**
     * Unknown or null values read as Full Day, matching the 8 h case in calculateTotals.
     */
    public String getFormattedWorkDayType() {
        if ("half".equals(workDayType)) return "Half Day";
        if ("overtime".equals(workDayType)) return "Overtime";
        return "Full Day";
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
    public String getDutyType() { return dutyType; }
    public void setDutyType(String dutyType) { this.dutyType = dutyType; }
    public String getDutyDate() { return dutyDate; }
    public void setDutyDate(String dutyDate) { this.dutyDate = dutyDate; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public int getBreakMinutes() { return breakMinutes; }
    public void setBreakMinutes(int breakMinutes) { this.breakMinutes = breakMinutes; }
    public double getHourlyRate() { return hourlyRate; }
    public void setHourlyRate(double hourlyRate) { this.hourlyRate = hourlyRate; }
    public double getTotalHours() { return totalHours; }
    public void setTotalHours(double totalHours) { this.totalHours = totalHours; }
    public double getTotalEarning() { return totalEarning; }
    public void setTotalEarning(double totalEarning) { this.totalEarning = totalEarning; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getColorTag() { return colorTag; }
    public void setColorTag(String colorTag) { this.colorTag = colorTag; }
    public double getDailyRate() { return dailyRate; }
    public void setDailyRate(double dailyRate) { this.dailyRate = dailyRate; }
    public String getWorkDayType() { return workDayType; }
    public void setWorkDayType(String workDayType) { this.workDayType = workDayType; }
    public String getContractorName() { return contractorName; }
    public void setContractorName(String contractorName) { this.contractorName = contractorName; }
    public boolean isSynced() { return isSynced; }
    public void setSynced(boolean synced) { isSynced = synced; }
    public boolean isDeleted() { return isDeleted; }
    public void setDeleted(boolean deleted) { isDeleted = deleted; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
