/*
 * Drives the screen for creating or editing one duty record, offering four pay models (shift,
 * hourly, daily, custom) that each show their own input group. onCreate reads the intent: in edit
 * mode loadDuty fetches the record on a background thread and fills the fields on the UI thread,
 * otherwise the form starts on today's date and the shift group. A shared text watcher and the
 * chip listeners call recalculate to refresh the hours and earnings preview. saveDuty validates
 * the form, fills a Duty, writes it to the local database on the single-thread executor, schedules
 * a reminder and, when online, sends it to the server and records the returned server id.
 * deleteDuty uses the same executor, and onDestroy shuts it down.
 */
package com.dalvorix.dutytracker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.ApiResponse;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.network.ApiClient;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.NetworkUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;
import com.dalvorix.dutytracker.workers.NotificationReceiver;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddDutyActivity extends BaseActivity {

    private TextInputEditText etTitle, etDate, etNotes, etContractor;
    private TextInputEditText etStartTime, etEndTime, etBreak, etRate;
    private TextInputEditText etHoursWorked, etHourlyRate;
    private TextInputEditText etDailyRate, etWorkDescription;
    private TextInputEditText etCustomHours, etCustomEarning;
    private ChipGroup chipDutyType, chipDayType, chipStatus;
    private MaterialButton   btnSave;
    private TextView         btnDelete, tvCalcHours, tvCalcEarning, tvScreenTitle;
    private LinearLayout     groupShift, groupHourly, groupDaily, groupCustom;
    private LinearProgressIndicator progressBar;

    /**
     * isEditMode is set only in onCreate, from the "mode" extra. It decides insert or update, PUT
     * or POST, and whether buildBody sends the server id.
     */
    private boolean isEditMode = false;
    /**
     * Stays -1 unless the intent supplies "duty_id". loadDuty looks up whatever value ends up
     * here.
     */
    private long    editId     = -1;
    /**
     * Written by loadDuty on the executor thread and read later by saveDuty and deleteDuty. It
     * stays null in create mode, and also in edit mode until loading has finished.
     */
    private Duty    existingDuty;

    private AppDatabase      db;
    private PrefsManager     prefs;
    private ExecutorService  executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_duty);

        db       = AppDatabase.getInstance(this);
        prefs    = PrefsManager.getInstance(this);
        // A single thread runs the load, save and delete tasks one at a time, in the order they
        // are submitted, so database work never runs on the UI thread.
        executor = Executors.newSingleThreadExecutor();

        initViews();
        setupDutyTypeSwitch();
        setupListeners();
        applyWindowInsets(findViewById(R.id.rootLayout));

        String mode = getIntent().getStringExtra("mode");
        if ("edit".equals(mode)) {
            isEditMode = true;
            // A missing id extra leaves editId at -1, and that value is still passed to getById.
            editId     = getIntent().getLongExtra("duty_id", -1);
            tvScreenTitle.setText(R.string.edit_duty);
            btnDelete.setVisibility(View.VISIBLE);
            loadDuty();
        } else {
            // No duty-type chip is checked here, so getSelectedType falls back to "shift", which
            // matches the group shown.
            etDate.setText(DateUtils.today());
            showGroupForType("shift");
        }
    }

    private void initViews() {
        etTitle      = findViewById(R.id.etTitle);
        etDate       = findViewById(R.id.etDate);
        etNotes      = findViewById(R.id.etNotes);
        etContractor = findViewById(R.id.etContractor);
        chipDutyType = findViewById(R.id.chipDutyType);
        btnSave      = findViewById(R.id.btnSave);
        btnDelete    = findViewById(R.id.btnDelete);
        tvCalcHours  = findViewById(R.id.tvCalcHours);
        tvCalcEarning= findViewById(R.id.tvCalcEarning);
        tvScreenTitle= findViewById(R.id.tvScreenTitle);
        progressBar  = findViewById(R.id.progressBar);
        chipStatus   = findViewById(R.id.chipStatus);

        // Groups
        groupShift  = findViewById(R.id.groupShift);
        etStartTime = findViewById(R.id.etStartTime);
        etEndTime   = findViewById(R.id.etEndTime);
        etBreak     = findViewById(R.id.etBreak);
        etRate      = findViewById(R.id.etRate);

        groupHourly   = findViewById(R.id.groupHourly);
        etHoursWorked = findViewById(R.id.etHoursWorked);
        etHourlyRate  = findViewById(R.id.etHourlyRate);

        groupDaily       = findViewById(R.id.groupDaily);
        etDailyRate      = findViewById(R.id.etDailyRate);
        etWorkDescription= findViewById(R.id.etWorkDescription);

        chipDayType      = findViewById(R.id.chipDayType);

        groupCustom      = findViewById(R.id.groupCustom);
        etCustomHours    = findViewById(R.id.etCustomHours);
        etCustomEarning  = findViewById(R.id.etCustomEarning);
    }

    private void setupDutyTypeSwitch() {
        chipDutyType.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection is ignored, so the group that was visible stays visible.
            if (checkedIds.isEmpty()) return;
            int id = checkedIds.get(0);
            String type;
            if      (id == R.id.chipShift)   type = "shift";
            else if (id == R.id.chipHourly)  type = "hourly";
            else if (id == R.id.chipDaily)   type = "daily";
            else if (id == R.id.chipCustom)  type = "custom";
            else type = null;
            if (type != null) showGroupForType(type);
            // Recalculating after every type switch keeps the preview in step with the group now
            // showing. For example, switching to daily with an empty rate shows 8.0 hrs and zero
            // earnings.
            recalculate();
        });
    }

    private void showGroupForType(String type) {
        // Hide all groups
        groupShift.setVisibility(View.GONE);
        // Every group is hidden first so that at most one stays visible. An unknown type leaves
        // all four hidden.
        groupHourly.setVisibility(View.GONE);
        groupDaily.setVisibility(View.GONE);
        groupCustom.setVisibility(View.GONE);

        // Show the selected group
        switch (type) {
            case "hourly":
                groupHourly.setVisibility(View.VISIBLE);
                break;
            case "daily":
                groupDaily.setVisibility(View.VISIBLE);
                break;
            case "custom":
                groupCustom.setVisibility(View.VISIBLE);
                break;
            case "shift":
                groupShift.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void setupListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        etDate.setOnClickListener(v -> showDatePicker());
        etStartTime.setOnClickListener(v -> showTimePicker(etStartTime));
        etEndTime.setOnClickListener(v -> showTimePicker(etEndTime));

        // Recalculate on change
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // One watcher is shared by every numeric field. Each edit, including text set by
            // loadDuty, re-runs recalculate.
            public void afterTextChanged(Editable s) { recalculate(); }
        };
        etStartTime.addTextChangedListener(tw);
        etEndTime.addTextChangedListener(tw);
        etBreak.addTextChangedListener(tw);
        etRate.addTextChangedListener(tw);
        etHoursWorked.addTextChangedListener(tw);
        etHourlyRate.addTextChangedListener(tw);
        etDailyRate.addTextChangedListener(tw);
        etCustomHours.addTextChangedListener(tw);
        etCustomEarning.addTextChangedListener(tw);
        // The day-type group is null-checked here, and getSelectedDayType and restoreDayTypeChip
        // make the same check.
        if (chipDayType != null) chipDayType.setOnCheckedStateChangeListener((g, ids) -> recalculate());

        btnSave.setOnClickListener(v -> saveDuty());
        btnDelete.setOnClickListener(v -> {
            // Deletion runs only after the user confirms. Cancel simply dismisses the dialog.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_confirm)
                    .setPositiveButton(R.string.delete, (d, w) -> deleteDuty())
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        });
    }

    /**
     * Computes a preview only and persists nothing. The shift branch goes through
     * Duty.calculateTotals, the same call saveDuty makes, so the preview matches what gets stored
     * for shifts.
     */
    private void recalculate() {
        String type = getSelectedType();
        double hours = 0;
        double earning = 0;
        String currency = prefs.getCurrency();

        if ("shift".equals(type)) {
            String startStr = getText(etStartTime);
            String endStr   = getText(etEndTime);
            // Both times must be present or the shift preview stays at zero. The fields show
            // 12-hour text, so they are converted to "HH:mm" before the totals are calculated.
            if (!startStr.isEmpty() && !endStr.isEmpty()) {
                Duty d = new Duty();
                d.setStartTime(normalizeTime(startStr));
                d.setEndTime(normalizeTime(endStr));
                d.setBreakMinutes(parseIntSafe(getText(etBreak)));
                d.setHourlyRate(parseDoubleSafe(getText(etRate)));
                d.calculateTotals();
                hours   = d.getTotalHours();
                earning = d.getTotalEarning();
            }
        } else if ("hourly".equals(type)) {
            hours   = parseDoubleSafe(getText(etHoursWorked));
            double rate = parseDoubleSafe(getText(etHourlyRate));
            // Rounds to cents. For example, 7.5 hours × 20.333 is 152.4975, which becomes 15249.75
            // after multiplying by 100, rounds to 15250 and ends as 152.5.
            earning = Math.round(hours * rate * 100.0) / 100.0;
        } else if ("daily".equals(type)) {
            double dailyRate = parseDoubleSafe(getText(etDailyRate));
            String dayType   = getSelectedDayType();
            double multiplier = 1.0;
            // For the daily type, hours are fixed by the day type rather than entered: half is 4
            // hours at 0.5×, overtime is 12 hours at 1.5×, and anything else is 8 hours at 1×. A
            // rate of 120 on overtime previews 180.0. The stored daily totals come from
            // Duty.calculateTotals, not from this switch.
            hours = 8.0;
            switch (dayType) {
                case "half":     multiplier = 0.5; hours = 4.0; break;
                case "overtime": multiplier = 1.5; hours = 12.0; break;
                default:         multiplier = 1.0; hours = 8.0; break;
            }
            earning = Math.round(dailyRate * multiplier * 100.0) / 100.0;
        } else if ("custom".equals(type)) {
            hours   = parseDoubleSafe(getText(etCustomHours));
            // Custom values are shown exactly as entered, with no derivation.
            earning = parseDoubleSafe(getText(etCustomEarning));
        }

        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        tvCalcHours.setText(String.format(Locale.US, "%.1f hrs", hours));
        tvCalcEarning.setText(CurrencyUtils.format(earning, currency));
    }

    private void saveDuty() {
        String title    = getText(etTitle);
        String date     = getText(etDate);
        String dutyType = getSelectedType();

        // Checks run in order, and the first failure shows a toast and returns before the loading
        // state is set. The shift type requires only a start time here; an empty end time gets
        // through.
        if (title.isEmpty())   { showToast(getString(R.string.enter_duty_title)); return; }
        if (date.isEmpty())    { showToast("Select date"); return; }
        if ("shift".equals(dutyType) && getText(etStartTime).isEmpty()) { showToast("Select start time"); return; }
        if ("hourly".equals(dutyType) && getText(etHoursWorked).isEmpty()) { showToast("Enter hours worked"); return; }
        if ("daily".equals(dutyType) && getText(etDailyRate).isEmpty()) { showToast("Enter daily rate"); return; }
        if ("custom".equals(dutyType) && getText(etCustomHours).isEmpty()) { showToast("Enter total hours"); return; }

        setLoading(true);
        // Reusing the loaded object keeps its id, server id, local id, creation time and colour
        // tag. If existingDuty has not been loaded yet, a fresh Duty is filled instead.
        Duty duty = (isEditMode && existingDuty != null) ? existingDuty : new Duty();

        duty.setTitle(title);
        duty.setDutyDate(date);
        duty.setDutyType(dutyType);
        duty.setNotes(getText(etNotes));
        duty.setContractorName(getText(etContractor));
        duty.setStatus(getSelectedStatus());
        // The record counts as unsynced until a server response supplies an id through markSynced.
        duty.setSynced(false);

        // Each branch clears the fields that belong to the other types. An edited duty switched,
        // say, from shift to hourly therefore loses its start time, end time and daily rate.
        if ("shift".equals(dutyType)) {
            duty.setStartTime(normalizeTime(getText(etStartTime)));
            duty.setEndTime(normalizeTime(getText(etEndTime)));
            duty.setBreakMinutes(parseIntSafe(getText(etBreak)));
            duty.setHourlyRate(parseDoubleSafe(getText(etRate)));
            duty.setDailyRate(0);
            duty.setWorkDayType("full");
            duty.calculateTotals();
        } else if ("hourly".equals(dutyType)) {
            double hours = parseDoubleSafe(getText(etHoursWorked));
            double rate  = parseDoubleSafe(getText(etHourlyRate));
            duty.setTotalHours(hours);
            duty.setHourlyRate(rate);
            // Uses the same rounding to cents as the hourly preview.
            duty.setTotalEarning(Math.round(hours * rate * 100.0) / 100.0);
            duty.setStartTime("");
            duty.setEndTime("");
            duty.setDailyRate(0);
            duty.setWorkDayType("full");
        } else if ("daily".equals(dutyType)) {
            double dailyRate = parseDoubleSafe(getText(etDailyRate));
            String dayType   = getSelectedDayType();
            duty.setDailyRate(dailyRate);
            duty.setWorkDayType(dayType);
            // The description is set only in the daily branch, so the other types keep whatever
            // description the record already had.
            duty.setDescription(getText(etWorkDescription));
            duty.setStartTime("");
            duty.setEndTime("");
            duty.setHourlyRate(0);
            // Called only after the daily rate and day type are set, because calculateTotals works
            // from the fields already on the duty.
            duty.calculateTotals();
        } else if ("custom".equals(dutyType)) {
            double hours   = parseDoubleSafe(getText(etCustomHours));
            double earning = parseDoubleSafe(getText(etCustomEarning));
            duty.setTotalHours(hours);
            duty.setTotalEarning(earning);
            duty.setStartTime("");
            duty.setEndTime("");
            duty.setDailyRate(0);
            duty.setWorkDayType("full");
        }

        // Only new records get a local id, the default colour tag and a creation time. Edits keep
        // their originals, but the update time is refreshed every time.
        if (!isEditMode) {
            duty.setLocalId(DateUtils.generateLocalId());
            duty.setColorTag("#6366F1");
            duty.setCreatedAt(DateUtils.now());
        }
        duty.setUpdatedAt(DateUtils.now());

        executor.execute(() -> {
            if (isEditMode) {
                db.dutyDao().update(duty);
            } else {
                // The row id returned by insert is stored on the object so that markSynced and the
                // reminder can refer to the saved row.
                long id = db.dutyDao().insert(duty);
                duty.setId(id);
                PrefsManager.getInstance(this).incrementDutyAddCount();
            }
            // The reminder is scheduled for both inserts and updates, before any network call.
            NotificationReceiver.scheduleReminder(this, duty);
            // When offline, the screen closes with "Saved offline" and the record stays unsynced.
            if (NetworkUtils.isConnected(this)) {
                Map<String, Object> body = buildBody(duty);
                ApiClient.ApiCallback cb = new ApiClient.ApiCallback() {
                    public void onSuccess(ApiResponse r) {
                        // The server id is read only when the data is a JSON object with a
                        // positive "id". Any parsing exception is swallowed, so the screen still
                        // closes as a normal save.
                        try {
                            if (r.getData() != null && r.getData().isJsonObject()) {
                                JsonObject d = r.getData().getAsJsonObject();
                                if (d.has("id")) {
                                    int serverId = d.get("id").getAsInt();
                                    if (serverId > 0)
                                        db.dutyDao().markSynced(duty.getId(), serverId);
                                }
                            }
                        } catch (Exception ignored) {}
                        runOnUiThread(() -> {
                            setLoading(false);
                            showToast(isEditMode ? "Duty updated" : "Duty saved");
                            finish();
                        });
                    }
                    // The local write has already finished by now, so a network error is reported
                    // as a local save.
                    public void onError(String e) {
                        runOnUiThread(() -> { setLoading(false); showToast("Saved locally"); finish(); });
                    }
                };
                // Updates use PUT and new records use POST, both on the same path.
                if (isEditMode) ApiClient.getInstance(this).put("/duties", body, cb);
                else            ApiClient.getInstance(this).post("/duties", body, cb);
            } else {
                runOnUiThread(() -> { setLoading(false); showToast("Saved offline"); finish(); });
            }
        });
    }

    /**
     * Builds the request body with snake_case keys. An "id" key is added only for edits of records
     * that already have a server id; otherwise the server gets local_id alone.
     */
    private Map<String, Object> buildBody(Duty d) {
        Map<String, Object> m = new HashMap<>();
        if (isEditMode && d.getServerId() > 0) m.put("id", d.getServerId());
        m.put("local_id",        d.getLocalId());
        m.put("title",           d.getTitle());
        m.put("description",     d.getDescription());
        m.put("duty_type",       d.getDutyType());
        m.put("duty_date",       d.getDutyDate());
        m.put("start_time",      d.getStartTime());
        m.put("end_time",        d.getEndTime());
        m.put("break_minutes",   d.getBreakMinutes());
        m.put("hourly_rate",     d.getHourlyRate());
        m.put("total_hours",     d.getTotalHours());
        m.put("total_earning",   d.getTotalEarning());
        m.put("status",          d.getStatus());
        m.put("notes",           d.getNotes());
        m.put("color_tag",       d.getColorTag());
        m.put("daily_rate",      d.getDailyRate());
        m.put("work_day_type",   d.getWorkDayType());
        m.put("contractor_name", d.getContractorName());
        m.put("created_at",      d.getCreatedAt());
        m.put("updated_at",      d.getUpdatedAt());
        return m;
    }

    private void deleteDuty() {
        // Only a loaded record can be deleted, which in practice means edit mode once loadDuty has
        // finished.
        if (existingDuty == null) return;
        setLoading(true);
        executor.execute(() -> {
            // A remote delete is tried only when the device is online and the record has a server
            // id. On success the row goes through hardDelete; on a network error, or without a
            // remote attempt, it goes through deleteById.
            if (NetworkUtils.isConnected(this) && existingDuty.getServerId() > 0) {
                ApiClient.getInstance(this).delete(
                        "/duties?id=" + existingDuty.getServerId(),
                        new ApiClient.ApiCallback() {
                            public void onSuccess(ApiResponse r) {
                                db.dutyDao().hardDelete(existingDuty.getId());
                                runOnUiThread(() -> { setLoading(false); showToast("Duty deleted"); finish(); });
                            }
                            public void onError(String e) {
                                db.dutyDao().deleteById(existingDuty.getId());
                                runOnUiThread(() -> { setLoading(false); showToast("Deleted locally"); finish(); });
                            }
                        }
                );
            } else {
                db.dutyDao().deleteById(existingDuty.getId());
                runOnUiThread(() -> { setLoading(false); showToast("Duty deleted"); finish(); });
            }
        });
    }

    private void loadDuty() {
        executor.execute(() -> {
            // If no record is found, the screen closes without filling anything.
            existingDuty = db.dutyDao().getById(editId);
            if (existingDuty == null) {
                runOnUiThread(this::finish);
                return;
            }
            // Checking a duty-type chip below also fires the type listener, and each setText fires
            // the watcher, so recalculate runs several times while the fields are filled.
            runOnUiThread(() -> {
                etTitle.setText(existingDuty.getTitle());
                etDate.setText(existingDuty.getDutyDate());
                etNotes.setText(existingDuty.getNotes());
                if (existingDuty.getContractorName() != null)
                    etContractor.setText(existingDuty.getContractorName());

                String type = existingDuty.getDutyType();
                if ("hourly".equals(type)) {
                    chipDutyType.check(R.id.chipHourly);
                    showGroupForType("hourly");
                    // Hourly duties have no input of their own for hours, so the stored total
                    // hours are shown instead. String.valueOf gives text such as "7.5".
                    etHoursWorked.setText(String.valueOf(existingDuty.getTotalHours()));
                    etHourlyRate.setText(String.valueOf(existingDuty.getHourlyRate()));
                } else if ("daily".equals(type)) {
                    chipDutyType.check(R.id.chipDaily);
                    showGroupForType("daily");
                    etDailyRate.setText(String.valueOf(existingDuty.getDailyRate()));
                    if (existingDuty.getDescription() != null)
                        etWorkDescription.setText(existingDuty.getDescription());
                    restoreDayTypeChip(existingDuty.getWorkDayType());
                } else if ("custom".equals(type)) {
                    chipDutyType.check(R.id.chipCustom);
                    showGroupForType("custom");
                    etCustomHours.setText(String.valueOf(existingDuty.getTotalHours()));
                    etCustomEarning.setText(String.valueOf(existingDuty.getTotalEarning()));
                } else {
                    chipDutyType.check(R.id.chipShift);
                    showGroupForType("shift");
                    // Stored 24-hour times are turned back into the 12-hour display form. For
                    // example, "14:05" becomes "02:05 PM", and normalizeTime reverses it when
                    // saving.
                    etStartTime.setText(to12h(existingDuty.getStartTime()));
                    etEndTime.setText(to12h(existingDuty.getEndTime()));
                    etBreak.setText(String.valueOf(existingDuty.getBreakMinutes()));
                    etRate.setText(String.valueOf(existingDuty.getHourlyRate()));
                }
                // A final explicit recalculate runs once every field of the chosen type has been
                // filled.
                recalculate();
                restoreStatusChip(existingDuty.getStatus());
            });
        });
    }

    // ── Selection Helpers ──────────────────────────────────

    private String getSelectedType() {
        // With no chip checked, getCheckedChipId matches none of these ids, so the type defaults
        // to "shift".
        int id = chipDutyType.getCheckedChipId();
        if (id == R.id.chipHourly) return "hourly";
        if (id == R.id.chipDaily)  return "daily";
        if (id == R.id.chipCustom) return "custom";
        return "shift";
    }

    private String getSelectedDayType() {
        // A missing group or no checked chip both mean a full day.
        if (chipDayType == null) return "full";
        int id = chipDayType.getCheckedChipId();
        if (id == R.id.chipHalfDay)  return "half";
        if (id == R.id.chipOvertime) return "overtime";
        return "full";
    }

    private void restoreDayTypeChip(String dayType) {
        // A null stored value leaves the chips as they are. An unknown value selects the full-day
        // chip.
        if (chipDayType == null || dayType == null) return;
        switch (dayType) {
            case "half":     chipDayType.check(R.id.chipHalfDay); break;
            case "overtime": chipDayType.check(R.id.chipOvertime); break;
            case "full":
            default:         chipDayType.check(R.id.chipFullDay); break;
        }
    }

    private String getSelectedStatus() {
        // A missing group or no checked chip both give "scheduled".
        if (chipStatus == null) return "scheduled";
        int id = chipStatus.getCheckedChipId();
        if (id == R.id.chipStatusInProgress) return "in_progress";
        if (id == R.id.chipStatusCompleted)  return "completed";
        return "scheduled";
    }

    private void restoreStatusChip(String status) {
        // A null status leaves the chips untouched. Unknown values select the scheduled chip.
        if (chipStatus == null || status == null) return;
        switch (status) {
            case "in_progress": chipStatus.check(R.id.chipStatusInProgress); break;
            case "completed":   chipStatus.check(R.id.chipStatusCompleted);  break;
            case "scheduled":
            default:            chipStatus.check(R.id.chipStatusScheduled);  break;
        }
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        // The picker's month is zero-based, hence the +1. The text is written as zero-padded
        // year-month-day with hyphens.
        new DatePickerDialog(this, (v, y, m, d) ->
            etDate.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(TextInputEditText target) {
        Calendar c = Calendar.getInstance();
        // Converts the picker's 0–23 hour to a 12-hour clock. Hour 0 becomes 12 AM, 12 becomes 12
        // PM and 13 becomes 01 PM. The false argument opens the dialog in 12-hour mode.
        new TimePickerDialog(this, (v, hour, min) -> {
            String ampm = hour < 12 ? "AM" : "PM";
            int h12 = hour % 12; if (h12 == 0) h12 = 12;
            target.setText(String.format(Locale.US, "%02d:%02d %s", h12, min, ampm));
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
    }

    /**
     * Converts a 12-hour entry to "HH:mm". For example, "02:05 PM" becomes 14:05, "12:30 AM"
     * becomes 00:30, and "12:15 PM" stays 12:15. Text without AM or PM is only zero-padded. Any
     * parse failure, such as a missing colon, returns the input unchanged.
     */
    private String normalizeTime(String t) {
        if (t == null || t.isEmpty()) return "";
        try {
            boolean isPM = t.toUpperCase().contains("PM");
            boolean isAM = t.toUpperCase().contains("AM");
            String stripped = t.replace("AM","").replace("PM","").replace("am","").replace("pm","").trim();
            String[] p = stripped.split(":");
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            if (isPM && h != 12) h += 12;
            if (isAM && h == 12) h = 0;
            return String.format(Locale.US, "%02d:%02d", h, m);
        } catch (Exception e) { return t; }
    }

    /**
     * The inverse of normalizeTime for display. Unparseable input is returned as it was.
     */
    private String to12h(String t) {
        if (t == null || t.isEmpty()) return "";
        try {
            String[] p = t.split(":");
            int h = Integer.parseInt(p[0]);
            int m = Integer.parseInt(p[1]);
            String ampm = h < 12 ? "AM" : "PM";
            int h12 = h % 12; if (h12 == 0) h12 = 12;
            return String.format(Locale.US, "%02d:%02d %s", h12, m, ampm);
        } catch (Exception e) { return t; }
    }

    private String getText(TextInputEditText et) {
        // Null text is treated as empty, and surrounding spaces are trimmed so that blank input
        // fails the emptiness checks.
        return et.getText() != null ? et.getText().toString().trim() : "";
    }
    private int parseIntSafe(String s) {
        // Empty or malformed input gives 0. A decimal such as "30.5" also gives 0, because it is
        // parsed as an int.
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }
    private double parseDoubleSafe(String s) {
        // Empty or malformed input gives 0.0, which is why empty rate fields produce zero
        // earnings.
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    private void setLoading(boolean loading) {
        // Posts to the UI thread so it can be called from executor tasks. Disabling save stops a
        // second tap from starting another save while one is running.
        runOnUiThread(() -> {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            btnSave.setEnabled(!loading);
        });
    }

    /**
     * shutdown lets already-queued tasks finish but rejects new ones.
     */
    @Override
    protected void onDestroy() { super.onDestroy(); executor.shutdown(); }
}
