/*
 * Binds Expense records to item_expense cards in a RecyclerView and forwards card taps to an
 * optional listener. setExpenses replaces the list and redraws every card. onBindViewHolder fills
 * the title, category, relative date and amount, prefixing the amount with a dash to mark money
 * out and formatting it in the currency read from preferences at construction. It hides the
 * payment-method and notes rows when they have no content.
 */
package com.dalvorix.dutytracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.dutytracker.R;
import com.dalvorix.dutytracker.models.Expense;
import com.dalvorix.dutytracker.utils.CurrencyUtils;
import com.dalvorix.dutytracker.utils.DateUtils;
import com.dalvorix.dutytracker.utils.PrefsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpenseAdapter — RecyclerView adapter showing expense cards.
 */
public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ViewHolder> {

    /**
     * Never null: setExpenses substitutes an empty list for null, so getItemCount and
     * onBindViewHolder need no checks.
     */
    private List<Expense>         expenses = new ArrayList<>();
    private final OnExpenseClickListener listener;
    private final String          currency;

    public interface OnExpenseClickListener {
        void onExpenseClick(Expense expense);
    }

    public ExpenseAdapter(Context context, OnExpenseClickListener listener) {
        this.listener = listener;
        // Read once here, so a currency change made after this adapter is created is not reflected
        // in its cards.
        this.currency = PrefsManager.getInstance(context).getCurrency();
    }

    /**
     * Swaps the whole list and calls notifyDataSetChanged, rebinding every visible card; null
     * clears the list.
     */
    public void setExpenses(List<Expense> expenses) {
        this.expenses = expenses != null ? expenses : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_expense, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Expense expense = expenses.get(position);

        // Title
        holder.tvTitle.setText(expense.getTitle() != null ? expense.getTitle() : "Untitled");

        // Category icon & name
        holder.tvCategoryIcon.setText(expense.getCategoryIcon());
        // capitalize returns an empty string for a null or empty category, so the view shows blank
        // rather than "null".
        holder.tvCategory.setText(capitalize(expense.getCategory()));

        // Date
        holder.tvDate.setText(DateUtils.getRelativeDate(expense.getExpenseDate()));

        // Amount (money out)
        holder.tvAmount.setText("– " + CurrencyUtils.format(expense.getAmount(), currency));

        // Payment method
        String pm = expense.getPaymentMethod();
        // Shown capitalized, for example "cash" becomes "Cash", and hidden when null or empty.
        // Unlike notes it is not trimmed, so a value of only spaces still shows.
        if (pm != null && !pm.isEmpty()) {
            holder.tvPaymentMethod.setText(capitalize(pm));
            holder.tvPaymentMethod.setVisibility(View.VISIBLE);
        } else {
            holder.tvPaymentMethod.setVisibility(View.GONE);
        }

        // Notes
        String notes = expense.getNotes();
        // Both branches set visibility because cards are recycled; without the GONE branch a
        // reused card would keep an earlier expense's notes.
        if (notes != null && !notes.trim().isEmpty()) {
            holder.tvNotes.setText(notes.trim());
            holder.tvNotes.setVisibility(View.VISIBLE);
        } else {
            holder.tvNotes.setVisibility(View.GONE);
        }

        // The listener is reattached on each bind so the lambda captures this position's expense;
        // a null listener makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onExpenseClick(expense);
        });
    }

    @Override
    public int getItemCount() { return expenses.size(); }

    /**
     * Uppercases only the first character and leaves the rest unchanged, so unlike DutyAdapter's
     * status helper it keeps underscores: "bank_transfer" becomes "Bank_transfer".
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return "";
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Caches the card's child views once per inflation so binding does not repeat lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvCategory, tvDate, tvAmount;
        TextView tvCategoryIcon, tvPaymentMethod, tvNotes;

        ViewHolder(@NonNull View v) {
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
