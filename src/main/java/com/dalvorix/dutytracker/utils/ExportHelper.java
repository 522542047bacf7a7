/*
 * Builds report files from Duty and Expense lists. Each export method turns the records into rows
 * whose first row holds column heads; the PDF variants also add a totals row last. writeCsv or
 * writePdf then writes the rows into the exports directory under the app's files directory,
 * replacing any file of the same name, and returns the File, which shareFile can hand to other
 * apps. Amounts are plain two-decimal numbers, with the currency code only in the PDF column head.
 * The PDF writer lays rows out in fixed x columns on A4 pages and starts a new page when the line
 * position nears the bottom.
 */
package com.dalvorix.dutytracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dalvorix.dutytracker.models.Duty;
import com.dalvorix.dutytracker.models.Expense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes duty and expense reports (PDF, CSV) under files/exports and shares them through the
 * FileProvider. The PDF is written byte by byte: text pages in Helvetica, one line per record.
 */
public class ExportHelper {

    /**
     * Left x of each column in PDF points, one entry per head cell; e.g. the date column spans 105
     * - 40 = 65 points, and the last column runs to x 560.
     */
    private static final float[] DUTY_COLS    = {40, 105, 265, 315, 365, 440};
    private static final float[] EXPENSE_COLS = {40, 105, 300, 385, 455};

    public static File exportDutiesPdf(Context ctx, List<Duty> duties, String title, String fileName) throws IOException {
        String cur = PrefsManager.getInstance(ctx).getCurrency();
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Date", "Title", "Type", "Hours", "Status", "Earning (" + cur + ")"});
        double hours = 0, earning = 0;
        for (Duty d : duties) {
            rows.add(new String[]{d.getDutyDate(), d.getTitle(), d.getDutyType(),
                    String.format(Locale.US, "%.1f", d.getTotalHours()), d.getStatus(), money(d.getTotalEarning())});
            hours += d.getTotalHours();
            earning += d.getTotalEarning();
        }
        // writePdf treats this totals row like any data row, so it can open a new page of its own
        // under repeated heads.
        rows.add(new String[]{"Total", duties.size() + " duties", "",
                String.format(Locale.US, "%.1f", hours), "", money(earning)});
        return writePdf(ctx, title, DUTY_COLS, rows, fileName);
    }

    public static File exportExpensesPdf(Context ctx, List<Expense> expenses, String title, String fileName) throws IOException {
        String cur = PrefsManager.getInstance(ctx).getCurrency();
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Date", "Title", "Category", "Payment", "Amount (" + cur + ")"});
        double total = 0;
        for (Expense e : expenses) {
            rows.add(new String[]{e.getExpenseDate(), e.getTitle(), e.getCategory(), e.getPaymentMethod(), money(e.getAmount())});
            total += e.getAmount();
        }
        rows.add(new String[]{"Total", expenses.size() + " expenses", "", "", money(total)});
        return writePdf(ctx, title, EXPENSE_COLS, rows, fileName);
    }

    public static File exportDutiesCsv(Context ctx, List<Duty> duties, String fileName) throws IOException {
        // Object cells let the integer break minutes reach writeCsv unformatted, where
        // String.valueOf turns them into text.
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"Date", "Title", "Type", "Start", "End", "Break (min)", "Hourly Rate",
                "Daily Rate", "Day Type", "Hours", "Earning", "Status", "Contractor", "Description", "Notes"});
        for (Duty d : duties) {
            rows.add(new Object[]{d.getDutyDate(), d.getTitle(), d.getDutyType(), d.getStartTime(), d.getEndTime(),
                    d.getBreakMinutes(), money(d.getHourlyRate()), money(d.getDailyRate()), d.getWorkDayType(),
                    String.format(Locale.US, "%.2f", d.getTotalHours()), money(d.getTotalEarning()), d.getStatus(),
                    d.getContractorName(), d.getDescription(), d.getNotes()});
        }
        return writeCsv(ctx, rows, fileName);
    }

    public static File exportExpensesCsv(Context ctx, List<Expense> expenses, String fileName) throws IOException {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"Date", "Title", "Category", "Amount", "Payment Method", "Description", "Notes"});
        for (Expense e : expenses) {
            rows.add(new Object[]{e.getExpenseDate(), e.getTitle(), e.getCategory(), money(e.getAmount()),
                    e.getPaymentMethod(), e.getDescription(), e.getNotes()});
        }
        return writeCsv(ctx, rows, fileName);
    }

    /** Offers the file through the share sheet with a read grant on its FileProvider URI. */
    public static void shareFile(Context ctx, File file, String mime) {
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, "Share " + file.getName());
        // A non-Activity context has no task to launch the chooser in, so Android requires
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }

    /**
     * Locale.US and no grouping give a dot decimal and no thousands comma, e.g. 1234.5 gives
     * "1234.50", so amounts never need CSV quoting.
     */
    private static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    private static File exportFile(Context ctx, String name) {
        File dir = new File(ctx.getFilesDir(), "exports");
        dir.mkdirs();
        return new File(dir, name);
    }

    private static File writeCsv(Context ctx, List<Object[]> rows, String fileName) throws IOException {
        File file = exportFile(ctx, fileName + ".csv");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    String s = row[i] == null ? "" : String.valueOf(row[i]);
                    // A cell holding a comma, quote or line break is quoted with inner quotes
                    // doubled, e.g. He said "hi", ok becomes "He said ""hi"", ok"; rows end in
                    // CRLF.
                    if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r"))
                        s = "\"" + s.replace("\"", "\"\"") + "\"";
                    w.write(i == 0 ? s : "," + s);
                }
                w.write("\r\n");
            }
        }
        return file;
    }

    /**
     * A4 pages; the title on the first page, the first row (column heads) on every page, then one
     * row per line. Each cell starts at its column's x and is cut to fit.
     */
    private static File writePdf(Context ctx, String title, float[] cols, List<String[]> rows, String fileName) throws IOException {
        List<String> pages = new ArrayList<>();
        StringBuilder page = null;
        float y = 0;
        // Row 0 holds the heads, written at the top of each page, so data starts at 1. Page one
        // has the title at 800, heads at 770 and data rows from 749 down by 15, giving 47 rows
        // until y falls to 44. Later pages have heads at 800 and rows from 779, giving 49 rows
        // each.
        for (int r = 1; r < rows.size(); r++) {
            if (page == null || y < 50) {
                if (page != null) pages.add(page.append("ET\n").toString());
                page = new StringBuilder("BT\n");
                y = 800;
                if (pages.isEmpty()) {
                    page.append("/F1 16 Tf 1 0 0 1 40 ").append(y).append(" Tm (").append(pdfText(title)).append(") Tj\n");
                    y -= 30;
                }
                page.append("/F1 10 Tf\n");
                y = cells(page, cols, rows.get(0), y) - 6;
            }
            y = cells(page, cols, rows.get(r), y);
        }
        // Both callers add a totals row after the heads, so the loop ran at least once and page is
        // set here.
        pages.add(page.append("ET\n").toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        // Objects are numbered 1 catalog, 2 page tree, 3 font, then page i at 4 + 2i with its
        // content stream at 5 + 2i, matching the order of the obj calls below; e.g. two pages give
        // kids "4 0 R 6 0 R".
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(out, "%PDF-1.4\n");
        obj(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(out, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        obj(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            obj(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            String content = pages.get(i);
            // /Length counts chars, which equals bytes because write encodes ISO-8859-1 at one
            // byte per char and pdfText keeps cell text within that range.
            obj(out, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        }
        // startxref must give the byte offset of the xref keyword, which is the buffer size before
        // the table is written; the table has one entry per object plus the free entry 0, hence
        // the size offsets + 1.
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes as the PDF cross-reference format requires: ten-digit
        // offset, generation, n flag and a space-newline end.
        for (int off : offsets) sb.append(String.format(Locale.US, "%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
          .append(xref).append("\n%%EOF\n");
        write(out, sb.toString());

        File file = exportFile(ctx, fileName + ".pdf");
        try (FileOutputStream fos = new FileOutputStream(file)) { out.writeTo(fos); }
        return file;
    }

    /** Writes one row of cells at height y and returns the next line's y. */
    private static float cells(StringBuilder page, float[] cols, String[] row, float y) {
        for (int c = 0; c < row.length; c++) {
            // A column's width runs to the next column's x, or to 560 for the last. At 5.6 points
            // per character, the 50-point Type column fits 8 characters, so "Overtime shift"
            // becomes "Overti..". Math.max keeps the cut from going negative when a column fits
            // fewer than 2 characters.
            float width = (c + 1 < cols.length ? cols[c + 1] : 560) - cols[c];
            String s = row[c] == null ? "" : row[c];
            int max = (int) (width / 5.6f);
            if (s.length() > max) s = s.substring(0, Math.max(0, max - 2)) + "..";
            page.append("1 0 0 1 ").append(cols[c]).append(' ').append(y).append(" Tm (").append(pdfText(s)).append(") Tj\n");
        }
        // 15 points is the line step that writePdf's bottom check of 50 counts against.
        return y - 15;
    }

    /** Escapes a string for a PDF literal; characters outside Latin-1 become '?'. */
    private static String pdfText(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // Parentheses and backslash delimit PDF literal strings and so are escaped; control
            // characters and 127 to 159 also become '?'.
            if (ch == '(' || ch == ')' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 32 || (ch >= 127 && ch < 160) || ch > 255) sb.append('?');
            else sb.append(ch);
        }
        return sb.toString();
    }

    private static void obj(ByteArrayOutputStream out, List<Integer> offsets, String body) {
        // The offset is taken before writing, so it points at the "N 0 obj" line. The object
        // number is the new list size, so objects are numbered from 1 in call order.
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
