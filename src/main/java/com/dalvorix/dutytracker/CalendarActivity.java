/*
 * Shows a calendar and, for the picked date, loads that day's duties and expenses from the
 * database on one background thread, then lists them together under an earned, spent and net
 * summary. Separately, for the month in view it reduces the month's duties to one work-day type
 * per date, counts full, half and overtime days, totals earnings, and draws a grid of coloured day
 * bubbles. Each load posts its results back with runOnUiThread. The month load replaces
 * workedDaysMap, which the date label reads to add its emoji, so the label is redrawn after every
 * month load. onResume reruns both loads each time the screen comes to the front.
 */
package com.dalvorix.dutytracker;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.dutytracker.database.AppDatabase;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalendarActivity extends BaseActivity {

    private CalendarView calendarView;
    private TextView     tvDateTitle;
    private TextView     tvSummary;
    private RecyclerView recyclerView;
    private CalendarItemAdapter adapter;
    /**
     * Single-thread executor, so day loads and month loads run one at a time in the order they
     * were submitted; it is created in onCreate before the first load and shut down in onDestroy.
     */
    private ExecutorService executor;

    // Haziri summary views (read-only)
    private TextView       tvHaziriTotal;
    private TextView       tvHaziriFull;
    private TextView       tvHaziriHalf;
    private TextView       tvHaziriOvertime;
    private TextView       tvHaziriEarning;
    private LinearLayout   haziriGrid;

    // Maps dutyDate → workDayType ("full"/"half"/"overtime") for calendar labels
    private Map<String, String> workedDaysMap = new HashMap<>();

    /**
     * Always a zero-padded yyyy-MM-dd string, either from DateUtils.today() or from the listener's
     * format; the label's today check and the workedDaysMap lookup compare it as a plain string,
     * so the formats must match.
     */
    private String selectedDate;
    /**
     * Year and 1-based month of the attendance data that was last requested; the date listener
     * compares against them to reload only when the month changes.
     */
    private int    currentYear;
    private int    currentMonth;

    // ── Item wrapper ──────────────────────────────────────────────────────────

    static class CalendarItem {
        /**
         * These constants also serve as the RecyclerView view types; exactly one of duty or
         * expense is set, matching type.
         */
        static final int TYPE_DUTY    = 0;
        static final int TYPE_EXPENSE = 1;
        final int     type;
        Duty          duty;
        Expense       expense;

        CalendarItem(Duty d)    { type = TYPE_DUTY;    duty = d;    }
        CalendarItem(Expense e) { type = TYPE_EXPENSE; expense = e; }
    }

    // ── Adapter ───────────────────────────────────────────────────────────────

    class CalendarItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Replaced whole by setItems, not copied into; the list built on the background thread is
         * handed over as is.
         */
        private List<CalendarItem> items = new ArrayList<>();
        private final String currency;

        CalendarItemAdapter() {
            // Currency is read once when the adapter is built, so rows keep that currency until
            // the activity is recreated, while the summary rereads it on every load.
            currency = PrefsManager.getInstance(CalendarActivity.this).getCurrency();
        }

        void setItems(List<CalendarItem> list) {
            // A null list becomes empty, so getItemCount and the bind code never see null.
            this.items = list != null ? list : new ArrayList<>();
            notifyDataSetChanged();
        }

        /**
         * Returning the item's own type makes onCreateViewHolder pick item_duty or item_expense
         * per row.
         */
        @Override public int getItemViewType(int pos) { return items.get(pos).type; }
        @Override public int getItemCount()            { return items.size(); }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any type other than TYPE_DUTY gets the expense layout.
            if (viewType == CalendarItem.TYPE_DUTY) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_duty, parent, false);
                return new DutyViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_expense, parent, false);
                return new ExpenseViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CalendarItem item = items.get(position);
            // The instanceof checks mean a holder of the wrong class leaves the row unbound
            // instead of throwing ClassCastException on the cast.
            if (item.type == CalendarItem.TYPE_DUTY && holder instanceof DutyViewHolder) {
                bindDuty((DutyViewHolder) holder, item.duty);
            } else if (item.type == CalendarItem.TYPE_EXPENSE && holder instanceof ExpenseViewHolder) {
                bindExpense((ExpenseViewHolder) holder, item.expense);
            }
        }

        /**
         * Every view is null-checked because findViewById returns null when the inflated layout
         * lacks that id.
         */
        private void bindDuty(DutyViewHolder h, Duty d) {
            if (h.tvTitle != null) h.tvTitle.setText(d.getTitle() != null ? d.getTitle() : "Untitled");
            if (h.tvDate  != null) h.tvDate.setText(DateUtils.getRelativeDate(d.getDutyDate()));
            if (h.tvTime  != null) {
                // Daily duties show their work-day type in the time slot; other duties show a
                // start time, plus an end time only when one is set and not empty.
                if ("daily".equals(d.getDutyType())) {
                    h.tvTime.setText(d.getFormattedWorkDayType());
                } else {
                    String timeStr = DateUtils.formatTime12h(d.getStartTime());
                    if (d.getEndTime() != null && !d.getEndTime().isEmpty()) {
                        timeStr += " – " + DateUtils.formatTime12h(d.getEndTime());
                    }
                    h.tvTime.setText(timeStr);
                }
            }
            if (h.tvHours != null)
                h.tvHours.setText(String.format(Locale.US, "%.1f hrs", d.getTotalHours()));
            if (h.tvEarning != null)
                h.tvEarning.setText(CurrencyUtils.format(d.getTotalEarning(), currency));
            if (h.tvTypeIcon != null) {
                String icon = "daily".equals(d.getDutyType()) ? "engineering" : "work";
                h.tvTypeIcon.setText(icon);
            }
            if (h.tvStatus != null)
                h.tvStatus.setText(d.getStatus() != null ? d.getStatus() : "");
            if (h.tvNotes != null) {
                // Contractor and notes are joined with a bullet only when both are present, e.g.
                // contractor A and notes B give "👷 A  •  B"; with neither, the view is hidden so
                // no empty line remains.
                StringBuilder notes = new StringBuilder();
                if (d.getContractorName() != null && !d.getContractorName().isEmpty())
                    notes.append("👷 ").append(d.getContractorName());
                if (d.getNotes() != null && !d.getNotes().isEmpty()) {
                    if (notes.length() > 0) notes.append("  •  ");
                    notes.append(d.getNotes());
                }
                if (notes.length() > 0) {
                    h.tvNotes.setText(notes.toString());
                    h.tvNotes.setVisibility(View.VISIBLE);
                } else {
                    h.tvNotes.setVisibility(View.GONE);
                }
            }
            // The listener is set again on each bind and captures this row's duty, so a recycled
            // holder opens the duty it now shows.
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(CalendarActivity.this, DutyDetailActivity.class);
                i.putExtra("duty_id", d.getId());
                startActivity(i);
            });
        }

        private void bindExpense(ExpenseViewHolder h, Expense e) {
            if (h.tvTitle    != null) h.tvTitle.setText(e.getTitle() != null ? e.getTitle() : "Untitled");
            if (h.tvCategory != null) h.tvCategory.setText(capitalize(e.getCategory()));
            if (h.tvDate     != null) h.tvDate.setText(DateUtils.getRelativeDate(e.getExpenseDate()));
            // The dash prefix marks the amount as money out; the value itself is formatted as
            // stored.
            if (h.tvAmount   != null)
                h.tvAmount.setText("– " + CurrencyUtils.format(e.getAmount(), currency));
            if (h.tvCategoryIcon != null) h.tvCategoryIcon.setText(e.getCategoryIcon());
            // Payment method and notes are each hidden when null or empty, which also clears any
            // visibility left over from a previously bound row.
            if (h.tvPaymentMethod != null) {
                String pm = e.getPaymentMethod();
                if (pm != null && !pm.isEmpty()) {
                    h.tvPaymentMethod.setText(capitalize(pm));
                    h.tvPaymentMethod.setVisibility(View.VISIBLE);
                } else {
                    h.tvPaymentMethod.setVisibility(View.GONE);
                }
            }
            if (h.tvNotes != null) {
                String notes = e.getNotes();
                if (notes != null && !notes.isEmpty()) {
                    h.tvNotes.setText(notes);
                    h.tvNotes.setVisibility(View.VISIBLE);
                } else {
                    h.tvNotes.setVisibility(View.GONE);
                }
            }
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(CalendarActivity.this, ExpenseDetailActivity.class);
                i.putExtra("expense_id", e.getId());
                startActivity(i);
            });
        }

        /**
         * Upper-cases only the first character and leaves the rest untouched, e.g. "cash" becomes
         * "Cash"; null or empty gives "".
         */
        private String capitalize(String s) {
            if (s == null || s.isEmpty()) return "";
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        }

        // ── ViewHolders ───────────────────────────────────────────────────────

        class DutyViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvDate, tvTime, tvHours, tvEarning, tvStatus, tvTypeIcon, tvNotes;
            View     colorIndicator;
            DutyViewHolder(@NonNull View v) {
                super(v);
                tvTitle        = v.findViewById(R.id.tvTitle);
                tvDate         = v.findViewById(R.id.tvDate);
                tvTime         = v.findViewById(R.id.tvTime);
                tvHours        = v.findViewById(R.id.tvHours);
                tvEarning      = v.findViewById(R.id.tvEarning);
                tvStatus       = v.findViewById(R.id.tvStatus);
                tvTypeIcon     = v.findViewById(R.id.tvTypeIcon);
                tvNotes        = v.findViewById(R.id.tvNotes);
                colorIndicator = v.findViewById(R.id.colorIndicator);
            }
        }

        class ExpenseViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvCategory, tvDate, tvAmount, tvCategoryIcon, tvPaymentMethod, tvNotes;
            ExpenseViewHolder(@NonNull View v) {
                super(v);
                tvTitle         = v.findViewById(R.id.tvTitle);
                tvCategory      = v.findViewById(R.id.tvCategory);
                tvDate          = v.findViewById(R.id.tvDate);
                tvAmount        = v.findViewById(R.id.tvAmount);
                tvCategoryIcon  = v.findViewById(R.id.tvCategoryIcon);
                tvPaymentMethod = v.findViewById(R.id.tvPaymentMethod);
                tvNotes         = v.findViewById(R.id.tvNotes);
            }
        }
    }

    // ── onCreate ──────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        // Must exist before showDateLabel's first loads below, which submit work to it.
        executor     = Executors.newSingleThreadExecutor();
        calendarView = findViewById(R.id.calendarView);
        tvDateTitle  = findViewById(R.id.tvDateTitle);
        tvSummary    = findViewById(R.id.tvSummary);
        recyclerView = findViewById(R.id.recyclerView);
        tvHaziriTotal = findViewById(R.id.tvHaziriTotal);
        tvHaziriFull  = findViewById(R.id.tvHaziriFull);
        tvHaziriHalf  = findViewById(R.id.tvHaziriHalf);
        tvHaziriOvertime = findViewById(R.id.tvHaziriOvertime);
        tvHaziriEarning = findViewById(R.id.tvHaziriEarning);
        haziriGrid = findViewById(R.id.haziriGrid);

        applyWindowInsets(findViewById(R.id.rootLayout));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        View btnPayments = findViewById(R.id.btnPayments);
        // The payments button is optional in the layout, so it is wired only when found.
        if (btnPayments != null) {
            btnPayments.setOnClickListener(v ->
                    startActivity(new Intent(this, PaymentTrackerActivity.class)));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CalendarItemAdapter();
        recyclerView.setAdapter(adapter);

        // Default to today
        Calendar cal = Calendar.getInstance();
        currentYear  = cal.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based; adding 1 matches the 1-based month the date listener stores.
        currentMonth = cal.get(Calendar.MONTH) + 1;
        selectedDate = DateUtils.today();
        // The first label has no emoji because workedDaysMap is still empty; the month load
        // redraws it once the map is filled.
        showDateLabel(selectedDate);
        loadDataForDate(selectedDate);
        loadHaziriForMonth(currentYear, currentMonth);

        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            // CalendarView also reports a 0-based month, e.g. index 2 with day 5 gives the suffix
            // "-03-05" after formatting.
            int calMonth = month + 1;
            selectedDate = String.format(Locale.US, "%04d-%02d-%02d", year, calMonth, dayOfMonth);
            showDateLabel(selectedDate);
            loadDataForDate(selectedDate);

            // The day list reloads on every pick, but attendance reloads only when the picked date
            // falls in another month or year.
            if (year != currentYear || calMonth != currentMonth) {
                currentYear  = year;
                currentMonth = calMonth;
                loadHaziriForMonth(currentYear, currentMonth);
            }
        });
    }

    // ── Date label ────────────────────────────────────────────────────────────

    private void showDateLabel(String date) {
        if (tvDateTitle == null) return;
        String label = DateUtils.formatDate(date);

        // Full gets green, half gets yellow, and any other stored type, including overtime, gets
        // blue.
        if (workedDaysMap.containsKey(date)) {
            String wt = workedDaysMap.get(date);
            String emoji = "full".equals(wt) ? " 🟢" : "half".equals(wt) ? " 🟡" : " 🔵";
            label += emoji;
        }

        // Today is detected by string equality with DateUtils.today(), so it depends on both using
        // the same format.
        if (DateUtils.today().equals(date)) {
            tvDateTitle.setText("Today — " + label);
        } else {
            tvDateTitle.setText(label);
        }
    }

    // ── Haziri — load month data ──────────────────────────────────────────────

    private void loadHaziriForMonth(int year, int month) {
        executor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(this);
            String currency = PrefsManager.getInstance(this).getCurrency();
            // The range always ends on day 31 whatever the month's length; with zero-padded
            // strings every day of the month sorts between these bounds.
            String start = String.format(Locale.US, "%04d-%02d-01", year, month);
            String end   = String.format(Locale.US, "%04d-%02d-31", year, month);

            List<Duty> duties = db.dutyDao().getByDateRange(start, end);

            // Group by dutyDate — "overtime" wins over everything, "full" wins over "half"
            Map<String, String> tempMap = new HashMap<>();
            Map<String, Double> earningMap = new HashMap<>();
            double totalEarning = 0;

            for (Duty d : duties) {
                String date = d.getDutyDate();
                String wt   = d.getWorkDayType();
                // A duty with no work-day type counts as a full day.
                if (wt == null) wt = "full";
                // Merge rule per date: overtime replaces anything, full replaces half, otherwise
                // the first type seen stays. For example half then full gives full, full then half
                // stays full, and overtime then full stays overtime.
                if (!tempMap.containsKey(date)) {
                    tempMap.put(date, wt);
                } else {
                    String existing = tempMap.get(date);
                    if ("overtime".equals(wt)) {
                        tempMap.put(date, wt);
                    } else if ("full".equals(wt) && "half".equals(existing)) {
                        tempMap.put(date, wt);
                    }
                }
                // The total adds every duty's earning, so two duties on one date both count even
                // though the date counts once.
                totalEarning += d.getTotalEarning();
                Double prev = earningMap.get(date);
                earningMap.put(date, (prev == null ? 0 : prev) + d.getTotalEarning());
            }

            // Compute summary counts from the deduplicated map
            int fullCount = 0, halfCount = 0, overtimeCount = 0, count = tempMap.size();
            // The count is the number of distinct dates; types other than half or overtime fall
            // into full, so full plus half plus overtime always equals the count.
            for (String wt : tempMap.values()) {
                if ("full".equals(wt) || wt == null) fullCount++;
                else if ("half".equals(wt)) halfCount++;
                else if ("overtime".equals(wt)) overtimeCount++;
                else fullCount++;  // unknown types → treat as full
            }

            // The map is swapped in from the background thread, and the UI thread reads it in
            // showDateLabel only after the post below.
            workedDaysMap = tempMap;

            // Effectively final copies are needed to use the counts inside the lambda.
            final int tf = fullCount, th = halfCount, to = overtimeCount;
            final double tearn = totalEarning;
            runOnUiThread(() -> {
                if (tvHaziriTotal != null) tvHaziriTotal.setText(String.valueOf(count));
                if (tvHaziriFull != null) tvHaziriFull.setText(String.valueOf(tf));
                if (tvHaziriHalf != null) tvHaziriHalf.setText(String.valueOf(th));
                if (tvHaziriOvertime != null) tvHaziriOvertime.setText(String.valueOf(to));
                if (tvHaziriEarning != null) tvHaziriEarning.setText(CurrencyUtils.format(tearn, currency));
                // The grid is rebuilt and the label redrawn here, on the UI thread, so the emoji
                // reflects the newly loaded month.
                buildHaziriGrid(tempMap, earningMap, currency);
                showDateLabel(selectedDate);
            });
        });
    }

    /** Build the day-of-month grid showing which days were worked in the viewed month */
    private void buildHaziriGrid(Map<String, String> workedMap, Map<String, Double> earningMap, String currency) {
        if (haziriGrid == null) return;
        // Clearing first keeps repeated loads from appending a second grid.
        haziriGrid.removeAllViews();

        if (workedMap.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No attendance this month");
            empty.setTextColor(getColor(R.color.on_surface_variant));
            empty.setTextSize(13);
            empty.setPadding(0, 8, 0, 8);
            haziriGrid.addView(empty);
            return;
        }

        // Zero-padded yyyy-MM-dd strings sort in date order, so the bubbles run chronologically.
        List<String> dates = new ArrayList<>(workedMap.keySet());
        Collections.sort(dates);

        LinearLayout row = null;
        int col = 0;
        for (String date : dates) {
            // A new row starts every seven bubbles; ten worked days give rows of 7 and 3. Only
            // worked days appear, not their positions in a calendar week.
            if (col % 7 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setPadding(0, 4, 0, 4);
                haziriGrid.addView(row);
            }

            String wt = workedMap.get(date);
            int color;
            // Unknown types fall to green, the same way the counts treat them as full days.
            if ("half".equals(wt)) {
                color = 0xFFFFA726;  // orange — half day
            } else if ("overtime".equals(wt)) {
                color = 0xFF42A5F5;  // blue — overtime
            } else {
                color = 0xFF66BB6A;  // green — full day
            }

            // Characters from index 8 are the day part of yyyy-MM-dd, and a leading zero is
            // dropped, so "05" shows as "5".
            String dayNum = date.substring(8);
            if (dayNum.startsWith("0")) dayNum = dayNum.substring(1);

            TextView cell = new TextView(this);
            cell.setText(dayNum);
            cell.setTextColor(Color.WHITE);
            cell.setTextSize(12);
            cell.setGravity(android.view.Gravity.CENTER);
            cell.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(color);
            cell.setBackground(bg);

            // Converts 36dp to pixels, e.g. density 3.0 gives 108 px; the margin values are raw
            // pixels.
            int dp36 = (int)(36 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp36, dp36);
            lp.setMargins(4, 4, 4, 4);
            cell.setLayoutParams(lp);

            // Tapping a bubble selects that date and reloads its list; the month does not change,
            // so attendance is not reloaded.
            cell.setOnClickListener(v -> {
                selectedDate = date;
                showDateLabel(date);
                loadDataForDate(date);
            });

            // Row is always set by the first pass, since col starts at 0.
            if (row != null) row.addView(cell);
            col++;
        }
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private void loadDataForDate(String date) {
        executor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(this);
            String currency = PrefsManager.getInstance(this).getCurrency();

            // Passing the same date as both bounds limits both queries to a single day.
            List<Duty>    duties   = db.dutyDao().getByDateRange(date, date);
            List<Expense> expenses = db.expenseDao().getByDateRange(date, date);

            double earned = 0, hours = 0, spent = 0;
            for (Duty d : duties)    { earned += d.getTotalEarning(); hours += d.getTotalHours(); }
            for (Expense e : expenses) spent += e.getAmount();
            // Net is earnings minus expenses, so it is negative on a day when spending exceeds
            // earnings.
            double net = earned - spent;

            // Duties are added before expenses, so a day's list shows all duties first.
            List<CalendarItem> items = new ArrayList<>();
            for (Duty d    : duties)    items.add(new CalendarItem(d));
            for (Expense e : expenses)  items.add(new CalendarItem(e));

            // Capture effectively final copies for lambda
            final double fe = earned, fh = hours, fs = spent;
            runOnUiThread(() -> {
                adapter.setItems(items);
                if (tvSummary != null) {
                    // Only an empty day gets the neutral message and colour; any item switches to
                    // the numbers line.
                    if (items.isEmpty()) {
                        tvSummary.setText("No duties or expenses on this day");
                        tvSummary.setTextColor(getColor(R.color.on_surface_variant));
                    } else {
                        String text = String.format(Locale.US,
                                "%.1f hrs  •  %s earned  •  %s spent  •  Net %s",
                                fh,
                                CurrencyUtils.format(fe, currency),
                                CurrencyUtils.format(fs, currency),
                                CurrencyUtils.format(net, currency));
                        tvSummary.setText(text);
                        // A net of exactly zero is shown in the profit colour.
                        tvSummary.setTextColor(net >= 0
                                ? getColor(R.color.profit_green)
                                : getColor(R.color.loss_red));
                    }
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the first open submits both loads a second
        // time.
        loadDataForDate(selectedDate);
        loadHaziriForMonth(currentYear, currentMonth);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets queued loads finish but accepts no new tasks.
        if (executor != null) executor.shutdown();
    }
}
