/*
 * Gson target for the dashboard's data object. When parsed with ApiClient's snake_case Gson,
 * dutySummary reads from "duty_summary", weekChart from "week_chart" and expenseCategories from
 * "expense_categories". The nested classes are plain holders with public fields. Any key the
 * server leaves out stays null for objects and lists and 0 for numbers.
 */
package com.dalvorix.dutytracker.models;

import java.util.List;

/**
 * The data of GET /dashboard: today's figures, the month's summaries and the charts' series.
 */
public class DashboardData {

    private Today today;
    private DutySummary dutySummary;
    private ExpenseSummary expenseSummary;
    private double profitLoss;
    private List<WeekDay> weekChart;
    private List<CategoryData> expenseCategories;

    public Today getToday() { return today; }
    public DutySummary getDutySummary() { return dutySummary; }
    public ExpenseSummary getExpenseSummary() { return expenseSummary; }
    public double getProfitLoss() { return profitLoss; }
    public List<WeekDay> getWeekChart() { return weekChart; }
    public List<CategoryData> getExpenseCategories() { return expenseCategories; }

    /**
     * Today's hours, earning and spending as three plain numbers.
     */
    public static class Today { public double hours, earning, spent; }

    public static class DutySummary { public double totalEarning, totalHours; public int dutyCount; }

    public static class ExpenseSummary { public double totalExpenses; public int expenseCount; }

    /**
     * One point of the week chart: the day label as the server sends it, plus that day's earning
     * and expense.
     */
    public static class WeekDay { public String day; public double earning, expense; }

    /**
     * One slice of the expense breakdown: a category key and its total.
     */
    public static class CategoryData { public String category; public double total; }
}
