/*
 * Binds a list of Duty records to item_duty cards in a RecyclerView and passes card taps to a
 * caller-supplied listener. setDuties replaces the list as a whole and triggers a full redraw.
 * onBindViewHolder then fills each recycled ViewHolder: it picks a work-day label or a start–end
 * time by duty type, chooses a badge colour by status, parses the colour tag with a fallback, and
 * builds an optional footer. The currency code is read from preferences once, in the constructor,
 * so a later preference change does not reach an existing adapter.
 */
package com.dalvorix.dutytracker.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.dutytracker.R;
import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * DutyAdapter — RecyclerView adapter for duty cards.
 *  - Time shown in 12-hour format
 *  - Daily duties show work day type
 *  - Contractor name + Notes shown in footer
 */
public class DutyAdapter extends RecyclerView.Adapter<DutyAdapter.ViewHolder> {

    /**
     * Never null, because setDuties swaps in an empty list when given null, so getItemCount and
     * onBindViewHolder use it without checks. The caller's list is held by reference.
     */
    private List<Duty>   duties   = new ArrayList<>();
    private final OnDutyClickListener listener;
    /**
     * Currency code captured once at construction and passed to CurrencyUtils.format for every
     * card.
     */
    private final String             currency;

    public interface OnDutyClickListener {
        void onDutyClick(Duty duty);
    }

    public DutyAdapter(Context context, OnDutyClickListener listener) {
        this.listener = listener;
        this.currency = PrefsManager.getInstance(context).getCurrency();
    }

    /**
     * Replaces the whole list and calls notifyDataSetChanged, so every visible card is rebound; no
     * per-item change events are sent. Passing null clears the list.
     */
    public void setDuties(List<Duty> duties) {
        this.duties = duties != null ? duties : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; passing parent
        // still lets the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_duty, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Duty    duty = duties.get(position);
        Context ctx  = holder.itemView.getContext();

        holder.tvTitle.setText(
                duty.getTitle() != null ? duty.getTitle() : "Untitled");
        holder.tvDate.setText(DateUtils.getRelativeDate(duty.getDutyDate()));

        // ── Time / Work Day display ───────────────────────
        String dutyType = duty.getDutyType() != null ? duty.getDutyType() : "shift";
        // Daily duties show the work-day label instead of times; any other type, including a
        // missing one defaulted to "shift", shows a 12-hour time. With both times present the two
        // formatted values are joined by an en dash; a null or empty end time shows the start
        // alone.
        if ("daily".equals(dutyType)) {
            holder.tvTime.setText(duty.getFormattedWorkDayType());
        } else {
            String startFmt = DateUtils.formatTime12h(duty.getStartTime());
            String timeLabel;
            if (duty.getEndTime() != null && !duty.getEndTime().isEmpty()) {
                timeLabel = startFmt + " – " + DateUtils.formatTime12h(duty.getEndTime());
            } else {
                timeLabel = startFmt;
            }
            holder.tvTime.setText(timeLabel);
        }

        // ── Hours & earnings ─────────────────────────────
        holder.tvHours.setText(String.format("%.1f hrs", duty.getTotalHours()));
        // The currency code stored at construction is used, not one read at bind time.
        holder.tvEarning.setText(CurrencyUtils.format(duty.getTotalEarning(), currency));

        // ── Type icon ────────────────────────────────────
        holder.tvTypeIcon.setText(getDutyTypeIcon(dutyType));

        // ── Status badge ─────────────────────────────────
        String status = duty.getStatus() != null ? duty.getStatus() : "scheduled";
        // A null status is shown and coloured as "scheduled"; for example "in_progress" is shown
        // as "In progress".
        holder.tvStatus.setText(capitalizeStatus(status));
        int badgeColor;
        // Only completed and in_progress have their own colours; scheduled and any unrecognised
        // status share status_scheduled.
        switch (status) {
            case "completed":   badgeColor = ctx.getColor(R.color.status_completed);   break;
            case "in_progress": badgeColor = ctx.getColor(R.color.status_in_progress); break;
            default:            badgeColor = ctx.getColor(R.color.status_scheduled);   break;
        }
        holder.tvStatus.setTextColor(badgeColor);

        // ── Color indicator ───────────────────────────────
        try {
            // Color.parseColor throws on a tag it cannot parse; the catch falls back to the
            // primary colour so a bad tag never stops the card from binding.
            holder.colorIndicator.setBackgroundColor(
                    Color.parseColor(duty.getColorTag()));
        } catch (Exception e) {
            holder.colorIndicator.setBackgroundColor(ctx.getColor(R.color.primary));
        }

        // ── Footer: Contractor + Notes ────────────────────────────────────
        String contractor = duty.getContractorName();
        String notes      = duty.getNotes();

        // Contractor first, then notes, each trimmed, with the bullet separator added only when
        // both are present. Example: contractor "Site crew " and notes " late start" give the
        // worker prefix, "Site crew", the separator, then "late start". Blank-only values count as
        // absent.
        StringBuilder footer = new StringBuilder();
        if (contractor != null && !contractor.trim().isEmpty())
            footer.append("👷 ").append(contractor.trim());
        if (notes != null && !notes.trim().isEmpty()) {
            if (footer.length() > 0) footer.append("  •  ");
            footer.append(notes.trim());
        }

        // Visibility is set in both branches because views are recycled; a card reused from one
        // that had a footer would otherwise keep showing stale text.
        if (footer.length() > 0) {
            holder.tvNotes.setText(footer.toString());
            holder.tvNotes.setVisibility(View.VISIBLE);
        } else {
            holder.tvNotes.setVisibility(View.GONE);
        }

        // A new click listener is set on every bind so it captures the duty at this position; with
        // a null listener taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onDutyClick(duty);
        });
    }

    @Override
    public int getItemCount() { return duties.size(); }

    /**
     * Maps the duty type to an icon name string; null and unrecognised types, including "shift",
     * fall back to "work".
     */
    private String getDutyTypeIcon(String type) {
        if (type == null) return "work";
        switch (type) {
            case "hourly": return "timer";
            case "daily":  return "engineering";
            case "custom": return "tune";
            default:       return "work";
        }
    }

    /**
     * Uppercases only the first character and turns underscores in the rest into spaces, so
     * "in_progress" becomes "In progress"; later words stay lower case.
     */
    private String capitalizeStatus(String status) {
        if (status == null || status.isEmpty()) return "";
        return status.substring(0, 1).toUpperCase() + status.substring(1).replace('_', ' ');
    }

    /**
     * Looks up each child view once per inflated card, so binding does not repeat findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDate, tvTime, tvHours, tvEarning, tvStatus, tvTypeIcon, tvNotes;
        View colorIndicator;

        ViewHolder(@NonNull View v) {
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
}
