/*
 * Turns a stored recording into CSV text. The constructor picks the column separator and the
 * locale used for header and reading strings. getTitle builds the header and prepares the row
 * template, and getFileName builds the file name and loads the record's start time. FormatContent
 * then renders one reading per row. It reads mCSVRowFormat and recordCalendar, which only getTitle
 * and getFileName set, so both should run before any rows are formatted. The column layout depends
 * on the record type: data log, recorded by app, or any other type, which gets four columns.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.content.res.Configuration;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CSVFileContentProvider extends FileContentProvider {
    /*Local Context*/
    private Context mContext;

    /*CSV Setting*/
    private String mCSVSeparator = ",";
    /**
     * These defaults use a fixed comma and four columns; getTitle replaces both with templates
     * that match the record type and the chosen separator.
     */
    private String mCSVColumnTitleFormat = "\"%s\",\"%s\",\"%s\",\"%s\"";
    private String mCSVRowFormat = "\"%d\",\"%s\",\"%s\",\"%s\"";
    /**
     * Two-stage templates: the first String.format turns each %s into the separator and each %%s
     * or %%d into %s or %d. With ';' this one becomes "%s";"%s";"%s";"%s", ready for the header
     * strings.
     */
    private static final String CSV_AUTO_SAVE_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_AUTO_SAVE_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_DATA_LOG_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    /**
     * Data log rows carry a second %d because that column holds elapsed seconds as a number rather
     * than text.
     */
    private static final String CSV_DATA_LOG_ROW_FORMAT = "\"%%d\"%s\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_RECORD_BY_APP_COLUMN_TITLE = "\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_RECORD_BY_APP_ROW_FORMAT = "\"%%d\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"%s\"%%s\"";
    private static final String CSV_FILE_NAME_FORMAT = "%s_%s.csv";

    private DateFormat localeDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
    private DateFormat localeTimeFormat = new SimpleDateFormat(SystemReference.TIME_FORMAT);
    /**
     * Base time for app-recorded rows; it is set only in getFileName, so before that call it holds
     * the time this object was created.
     */
    private Calendar recordCalendar = Calendar.getInstance();
    private Context mDesiredLocaleContext = null;

    public CSVFileContentProvider(SQLiteDAO dao, long id, Context context){
        super(dao, id);
        this.mContext = context;

        // decide whether to use ',' or ';' depending on user locale
        NumberFormat nf = NumberFormat.getInstance();
        // A NumberFormat that is not a DecimalFormat falls back to '.', which keeps the comma
        // separator.
        String decimalPoint = nf instanceof DecimalFormat ? Character.toString(((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator()) : ".";
        // A comma decimal mark, as in 2,5, would clash with comma-separated fields, so such
        // locales get ';'.
        if (decimalPoint.equals(",")) {
            mCSVSeparator = ";";
        } else {
            mCSVSeparator = ",";
        }

        // restrict CSV headers to known languages (english, german, french, italian)
        String langSetting = Locale.getDefault().getLanguage();
        // Any other language gets an English-configured context, so header and reading strings
        // come from the English resources.
        if (!langSetting.equals(Locale.ENGLISH.getLanguage()) && !langSetting.equals(Locale.GERMAN.getLanguage()) && !langSetting.equals(Locale.FRENCH.getLanguage()) && !langSetting.equals(Locale.ITALIAN.getLanguage())) {
            mDesiredLocaleContext = getLocalizedContext(context, Locale.ENGLISH);
        } else {
            mDesiredLocaleContext = context;
        }
    }

    private Context getLocalizedContext(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copying first means setLocale changes only the new context's configuration and leaves
        // the resources' own configuration untouched.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        return context.createConfigurationContext(conf);
    }

    @Override
    public String getFileName() {
        DateFormat stringDateFormat = DateFormat.getDateTimeInstance();
        String dateString;
        try {
            // The stored date is parsed with the default date-time format, so it must have been
            // written in that form. A parse failure leaves dateString empty and the name ends in
            // "_.csv".
            recordCalendar.setTime(stringDateFormat.parse(mRecordInfo.mDate));
            dateString = new SimpleDateFormat(SystemReference.SQLITE_FILENAME_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE).format(recordCalendar.getTime());
        } catch (ParseException e) {
            dateString = "";
        }
        // Characters not allowed in file names (\ / : * ? " < > |) become '_', so a name "A/B"
        // gives "A_B_<date>.csv".
        return String.format(CSV_FILE_NAME_FORMAT, mRecordInfo.mName.replaceAll("[\\\\/:*?\"<>|]", "_"), dateString);
    }

    @Override
    public String FormatContent(int index, ReadingInfo info) {
        if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_DMM_DATA_LOG){
            // Elapsed time is the index times the record's offset in seconds: index 2 with offset
            // 5 gives row "3" and time 10.
            return String.format(Locale.getDefault(), mCSVRowFormat, index + 1, index * mRecordInfo.mTimeOffset, info.getFunctionString(mDesiredLocaleContext), info.getReadingString(mDesiredLocaleContext), info.getUnitString(mDesiredLocaleContext));
        }else if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_APP_RECORDED){
            // A fresh calendar per row keeps the base time in recordCalendar from being advanced
            // by each call.
            Calendar cloneCalendar = Calendar.getInstance();
            cloneCalendar.setTime(recordCalendar.getTime());
            // Row time is the base plus index*offset seconds; with offset 1, row index 60 lands
            // one minute after the start.
            cloneCalendar.add(Calendar.SECOND, index * mRecordInfo.mTimeOffset);
            Date date = new Date(cloneCalendar.getTimeInMillis());
            return String.format(Locale.getDefault(), mCSVRowFormat, index + 1, localeDateFormat.format(date), localeTimeFormat.format(date), info.getFunctionString(mDesiredLocaleContext), info.getReadingString(mDesiredLocaleContext), info.getUnitString(mDesiredLocaleContext));
        }else {
            return String.format(Locale.getDefault(), mCSVRowFormat, index + 1, info.getFunctionString(mDesiredLocaleContext), info.getReadingString(mDesiredLocaleContext), info.getUnitString(mDesiredLocaleContext));
        }
    }

    @Override
    public String getTitle() {
        if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_DMM_DATA_LOG){
            // Five columns need four separators; the app-recorded layout below needs five for six
            // columns, and the fallback needs three for four.
            mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_COLUMN_TITLE, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(), CSV_DATA_LOG_ROW_FORMAT, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            return String.format(Locale.getDefault(), mCSVColumnTitleFormat, mDesiredLocaleContext.getString(R.string.index), mDesiredLocaleContext.getString(R.string.time_second), mDesiredLocaleContext.getString(R.string.function), mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit));
        }else if(mRecordInfo.mType == SQLiteDAO.LIST_TYPE_APP_RECORDED){
            mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_RECORD_BY_APP_COLUMN_TITLE, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(), CSV_RECORD_BY_APP_ROW_FORMAT, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            return String.format(Locale.getDefault(), mCSVColumnTitleFormat, mDesiredLocaleContext.getString(R.string.index), mDesiredLocaleContext.getString(R.string.date), mDesiredLocaleContext.getString(R.string.time), mDesiredLocaleContext.getString(R.string.function), mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit));
        }else {
            mCSVColumnTitleFormat = String.format(Locale.getDefault(), CSV_AUTO_SAVE_COLUMN_TITLE, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            mCSVRowFormat = String.format(Locale.getDefault(), CSV_AUTO_SAVE_ROW_FORMAT, mCSVSeparator, mCSVSeparator, mCSVSeparator);
            return String.format(Locale.getDefault(), mCSVColumnTitleFormat, mDesiredLocaleContext.getString(R.string.index), mDesiredLocaleContext.getString(R.string.function), mDesiredLocaleContext.getString(R.string.reading), mDesiredLocaleContext.getString(R.string.unit));
        }
    }
}
