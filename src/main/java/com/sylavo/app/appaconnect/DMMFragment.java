/*
 * Shows one connected meter's live reading and a scrolling line chart of recent values, and turns
 * the same screen into a progress display while data is downloaded from the instrument. The
 * hosting code pushes data in through setMainReading, setHarmonics, setDownloadProgress and the
 * two mode switches. The fragment sends the user's pop-up menu choices back through
 * OnDMMFragmentInteractionListener, keyed by the device address. Readings feed a fixed-length y
 * series paired with a fixed x series, and setSuitableLineChartYRange rescales the y axis only
 * when values leave a band inside the current limits. Series, axis limits and mode flags are
 * written to the saved-state Bundle and read back in onCreateView, before onActivityCreated
 * decides which mode to draw.
 */
package com.sylavo.app.appaconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sylavo.lib.chart.LineChart;
import com.sylavo.lib.protocol.APPAProtocol;
import com.sylavo.lib.protocol.ReadingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Once attached to an activity this fragment must be hosted by MainActivity, because onCreateView
 * casts the activity to fetch its listener.
 */
public class DMMFragment extends Fragment {

    /**
     * Number of labels requested along the x axis of the live chart; the labels themselves are
     * hidden by showXLabel(false).
     */
    private static final int LINE_CHART_X_LABEL_AMOUNT = 20;
    private static final int LINE_CHART_Y_LABEL_AMOUNT = 5;
    /**
     * Chart window lengths, indexed by mLineChartRefreshSpeed. A window holds the chosen amount
     * plus one points, so index 1 gives x values 0 to 70, which is 71 points.
     */
    private static final int[] LINE_CHART_REFRESH_AMOUNT = {150, 70, 30};
    /**
     * Keys under which onSaveInstanceState stores state and onCreateView reads it back; each key
     * must match on both sides or the value restores as its default.
     */
    private static final String VAR_MAX_PLOT_Y = "MaxPlotY";
    private static final String VAR_MIN_PLOT_Y = "MinPlotY";
    private static final String VAR_MAX_Y = "MaxY";
    private static final String VAR_MIN_Y = "MinY";
    private static final String VAR_X_SERIES = "XSeries";
    private static final String VAR_Y_SERIES = "YSeries";
    private static final String VAR_SCALE_INDEX = "ScaleIndex";
    private static final String VAR_MODEL_ID = "ModelID";
    private static final String VAR_PLOT_SCALE = "PlotScale";
    private static final String VAR_ADDRESS = "DeviceAddress";
    private static final String VAR_NAME = "DeviceName";
    private static final String VAR_DOWNLOAD_MODE = "DownloadMode";
    private static final String VAR_LINE_CHART_SHOWN = "LineChartShown";
    private static final String VAR_LINE_CHART_REFRESH_SPEED = "LineChartRefreshSpeed";
    private static final String VAR_RECORDING = "Recording";
    /**
     * Pattern for shared screenshot names: the sanitized device name, an underscore, then the
     * timestamp string.
     */
    private static final String PNG_FILE_NAME_FORMAT = "%s_%s.png";
    private static final String HARMONICS_ORDER_FORMAT = "0;-0";
    private static final String THD_FORMAT = "0.0;-0.0";
    /**
     * Y-axis label patterns indexed by mPlotScale and aligned entry for entry with NUMBER_SCALE.
     * Smaller magnitudes get more decimals, so scale 0, for values up to 0.1, shows three.
     */
    private static final String[] SCALE_TO_FORMAT = {
            "0.000;-0.000",
            "0.00;-0.00",
            "0.0;-0.0",
            "0.0;-0.0",
            "0.0;-0.0",
            "0;-0",
            "0;-0"
    };
    /**
     * Modes for toggleLineChart. TOGGLE flips visibility and records the new choice in
     * mLineChartShown, while SHOW and HIDE force a state without touching that choice.
     */
    private static final int LINECHART_MODE_TOGGLE = -1;
    private static final int LINECHART_MODE_SHOW = 1;
    private static final int LINECHART_MODE_HIDE = 2;
    /**
     * Magnitude steps used by findNumberScale and setSuitableLineChartYRange. An index into this
     * table is also used to index SCALE_TO_FORMAT, so both tables need the same seven entries.
     */
    private static final float[] NUMBER_SCALE = {
            0.01F,
            0.1F,
            1,
            10,
            100,
            1000,
            10000
    };

    /**
     * Receives menu actions. It is set by newInstance, replaced from MainActivity in onCreateView
     * and cleared in onDetach, which is why the menu callbacks check it for null.
     */
    private OnDMMFragmentInteractionListener mListener;

    private String mBTAddress;
    private String mDeviceName;
    /**
     * Chart series kept in step. After resetLineChart both hold one value per x position, and live
     * readings shift the y list without changing its length.
     */
    private ArrayList<Float> mXSeries = new ArrayList<>();
    private ArrayList<Float> mYSeries = new ArrayList<>();
    /**
     * Outer y-axis limits drawn on the chart: one full NUMBER_SCALE step beyond the nearest tick
     * outside the data.
     */
    private float mMaxPlotY, mMinPlotY;
    /**
     * Inner thresholds, half a step beyond the same ticks. setSuitableLineChartYRange compares new
     * data against these to decide whether to rescale.
     */
    private float mMaxY, mMinY;
    private int mScaleIndex;
    /**
     * Index into NUMBER_SCALE and SCALE_TO_FORMAT, chosen from the largest magnitude found in the
     * y series.
     */
    private int mPlotScale;
    /**
     * Function and unit of the last charted reading. Starting both at -1 makes the first available
     * reading rebuild the series.
     */
    private int mFunctionIndex, mUnitIndex;
    private int mModelID;
    private LineChart mLineChart;
    private FrameLayout mChartLayout;
    private ReadingInfo mMainReading = new ReadingInfo();
    /**
     * The user's chart preference, changed only by a TOGGLE, so download mode can hide the chart
     * and reading mode can restore it.
     */
    private boolean mLineChartShown = true;
    private boolean mDownloadMode = true;
    private boolean mRecording = false;
    /**
     * Index into LINE_CHART_REFRESH_AMOUNT, so only 0 to 2 are valid.
     */
    private int mLineChartRefreshSpeed = 1;
    /**
     * Menu actions. createFragmentMenu keeps a list of these parallel to the displayed labels, so
     * a tapped position maps back to an action.
     */
    private enum MENU_ACTION {
        STOP_DOWNLOADING,
        SHOW_LINE_CHART,
        RENAME_DMM,
        RENAME_BLE_MODULE,
        DOWNLOAD_DATA_LOG,
        DOWNLOAD_AUTO_SAVE,
        START_TO_RECORD,
        STOP_RECORDING,
        SHARE,
        DISCONNECT
    }

    /**
     * Callbacks toward the code that owns the connection. Every call passes the device address, so
     * one listener can serve several fragments.
     */
    public interface OnDMMFragmentInteractionListener {
        void stopDownloading(final String deviceAddress);
        void disconnectDMM(final String deviceAddress);
        void stopGettingReading(final String deviceAddress);
        void checkDeviceAvailable(final String deviceAddress);
        void startDownloadDataLog(final String deviceAddress, final String deviceName);
        void startDownloadAutoSave(final String deviceAddress, final String deviceName);
        void startToRecord(final String deviceAddress, final String recordName);
        void stopRecording(final String deviceAddress);
        void updateInstrumentName(final String deviceAddress, final String updatedName);
        void setBluetoothDeviceName(final String deviceAddress, final String updatedName);
    }

    public DMMFragment() {
    }

    /**
     * Creates a fragment with default axis limits 0 to 1 and plot scale 0. The refresh-speed index
     * must be 0 to 2 because it indexes LINE_CHART_REFRESH_AMOUNT when the view is built.
     */
    public static DMMFragment newInstance(String deviceAddress, final String deviceName, OnDMMFragmentInteractionListener listener, int lineChartRefreshSpeedIndex, final boolean isDownloading) {
        DMMFragment fragment = new DMMFragment();
        fragment.mBTAddress = deviceAddress;
        fragment.mDeviceName = deviceName;
        fragment.mModelID = 0;
        fragment.mMaxPlotY = 1;
        fragment.mMinPlotY = 0;
        fragment.mMaxY = 1;
        fragment.mMinY = 0;
        fragment.mPlotScale = 0;
        // Setting function and unit to -1 sends the first live reading through the rebuild branch
        // of setMainReading.
        fragment.mFunctionIndex = -1;
        fragment.mScaleIndex = 3;
        fragment.mUnitIndex = -1;
        fragment.mListener = listener;
        fragment.mLineChartRefreshSpeed = lineChartRefreshSpeedIndex;
        fragment.mDownloadMode = isDownloading;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields such as the listener and the series, across
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Set the event listener from its parent if this fragment is showing on the MainActivity
        if (activity != null) {
            // The cast requires the host to be MainActivity; the listener given to newInstance is
            // overwritten here.
            mListener = ((MainActivity) activity).getDMM_FragController();
        }
        // Restores the fields written by onSaveInstanceState. The series are refilled only when
        // both arrays are present; otherwise they stay empty.
        if (savedInstanceState != null) {
            mMaxPlotY = savedInstanceState.getFloat(VAR_MAX_PLOT_Y);
            mMinPlotY = savedInstanceState.getFloat(VAR_MIN_PLOT_Y);
            mMaxY = savedInstanceState.getFloat(VAR_MAX_Y);
            mMinY = savedInstanceState.getFloat(VAR_MIN_Y);
            mPlotScale = savedInstanceState.getInt(VAR_PLOT_SCALE);
            mScaleIndex = savedInstanceState.getInt(VAR_SCALE_INDEX);
            mModelID = savedInstanceState.getInt(VAR_MODEL_ID);
            mRecording = savedInstanceState.getBoolean(VAR_RECORDING);
            mBTAddress = savedInstanceState.getString(VAR_ADDRESS);
            mDeviceName = savedInstanceState.getString(VAR_NAME);
            mDownloadMode = savedInstanceState.getBoolean(VAR_DOWNLOAD_MODE);
            mLineChartShown = savedInstanceState.getBoolean(VAR_LINE_CHART_SHOWN);
            mLineChartRefreshSpeed = savedInstanceState.getInt(VAR_LINE_CHART_REFRESH_SPEED);
            float[] yData = savedInstanceState.getFloatArray(VAR_Y_SERIES);
            float[] xData = savedInstanceState.getFloatArray(VAR_X_SERIES);
            mYSeries.clear();
            mXSeries.clear();
            if (yData != null && xData != null) {
                for (float value:yData) {
                    mYSeries.add(value);
                }
                for (float value:xData) {
                    mXSeries.add(value);
                }
            }
        }
        // Without an inflater no view is built, and mLineChart stays unset.
        if (inflater == null) {
            return null;
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dmm, container, false);
        view.findViewById(R.id.moreButton).setOnClickListener(moreButton -> createFragmentMenu());
        view.findViewById(R.id.recordingImage).setVisibility(mRecording ? View.VISIBLE : View.INVISIBLE);
        mLineChart = view.findViewById(R.id.DMMchart);
        mChartLayout = view.findViewById(R.id.chartlayout);
        if (activity != null) {
            mLineChart.setXTextSize(activity.getResources().getDimension(R.dimen.linechart_x_label_size));
            mLineChart.setYTextSize(activity.getResources().getDimension(R.dimen.linechart_y_label_size));
        }
        mLineChart.showXLabel(false);
        // The x axis spans the window length, for example 0 to 150 at speed index 0.
        mLineChart.setXLabel(0, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
        // A fresh creation fills the series with the current reading. After a restore,
        // onActivityCreated pushes the saved series to the chart instead.
        if (savedInstanceState == null) {
            resetLineChart();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView is available for the name label and the mode
        // switches.
        setDeviceName(mDeviceName);
        if (mDownloadMode) {
            switchToDownloadMode();
        }
        else {
            switchToReadingMode();
            // A fresh start draws a flat window. A restore hands the saved lists back to the chart
            // so the plotted history survives recreation.
            if (savedInstanceState == null) {
                resetLineChart();
            }
            else {
                // Read series from savedInstanceState
                Float[] xSeries = new Float[mXSeries.size()];
                Float[] ySeries = new Float[mYSeries.size()];
                mXSeries.toArray(xSeries);
                mYSeries.toArray(ySeries);
                // The chart takes boxed Float arrays, so the lists are copied out before they are
                // handed over.
                mLineChart.setDataSeries(xSeries, ySeries);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes menu callbacks skip their calls once the fragment is
        // detached.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the owner to check the device each time the screen returns to the foreground.
        mListener.checkDeviceAvailable(mBTAddress);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(VAR_MAX_PLOT_Y, mMaxPlotY);
        outState.putFloat(VAR_MIN_PLOT_Y, mMinPlotY);
        outState.putInt(VAR_SCALE_INDEX, mScaleIndex);
        outState.putInt(VAR_MODEL_ID, mModelID);
        outState.putBoolean(VAR_RECORDING, mRecording);
        outState.putString(VAR_ADDRESS, mBTAddress);
        outState.putString(VAR_NAME, mDeviceName);
        outState.putBoolean(VAR_DOWNLOAD_MODE, mDownloadMode);
        outState.putBoolean(VAR_LINE_CHART_SHOWN, mLineChartShown);
        outState.putInt(VAR_LINE_CHART_REFRESH_SPEED, mLineChartRefreshSpeed);
        outState.putInt(VAR_PLOT_SCALE, mPlotScale);
        outState.putFloat(VAR_MAX_Y, mMaxY);
        outState.putFloat(VAR_MIN_Y, mMinY);
        // Bundle stores primitive float arrays, so the boxed lists are unboxed element by element;
        // onCreateView reverses this.
        float[] yData = new float[mYSeries.size()];
        for (int i = 0; i < mYSeries.size(); i++) {
            yData[i] = mYSeries.get(i);
        }
        outState.putFloatArray(VAR_Y_SERIES, yData);
        float[] xData = new float[mXSeries.size()];
        for (int i = 0; i < mXSeries.size(); i++) {
            xData[i] = mXSeries.get(i);
        }
        outState.putFloatArray(VAR_X_SERIES, xData);
    }

    /**
     * Builds the pop-up menu from the current mode, recording state and model ID. Labels and
     * actions are appended in pairs, so the index the dialog reports selects the matching action.
     */
    private void createFragmentMenu() {
        Activity parent = getActivity();
        if (parent != null) {
            ArrayList<String> menuItems = new ArrayList<>();
            ArrayList<MENU_ACTION> optionsSequence = new ArrayList<>();

            // While downloading, only the stop and disconnect entries are offered.
            if (this.mDownloadMode) {
                menuItems.add(getString(R.string.stop_downloading));
                optionsSequence.add(MENU_ACTION.STOP_DOWNLOADING);
            }
            else {
                if (!mRecording) {
                    menuItems.add(getString(R.string.start_to_record));
                    optionsSequence.add(MENU_ACTION.START_TO_RECORD);
                }
                else {
                    menuItems.add(getString(R.string.stop_recording));
                    optionsSequence.add(MENU_ACTION.STOP_RECORDING);
                }
                // Download entries are hidden while recording. Model IDs 9 to 20 get no auto-save
                // entry and 16 to 19 get no data-log entry; every other ID gets both.
                if (!mRecording) {
                    switch (mModelID) {
                        case APPAProtocol.MODELID_APPA_AP0011:
                        case APPAProtocol.MODELID_APPA_AP0012:
                        case APPAProtocol.MODELID_APPA_AP0013:
                        case APPAProtocol.MODELID_APPA_AP0021:
                        case APPAProtocol.MODELID_APPA_AP0022:
                        case APPAProtocol.MODELID_APPA_AP0023:
                        case APPAProtocol.MODELID_APPA_AP0024:
                        case APPAProtocol.MODELID_APPA_AP0031:
                        case APPAProtocol.MODELID_APPA_AP0032:
                        case APPAProtocol.MODELID_APPA_AP004:
                        case APPAProtocol.MODELID_APPA_AP006:
                        case APPAProtocol.MODELID_APPA_AP0025:
                            break;
                        default:
                            menuItems.add(getString(R.string.download_auto_save));
                            optionsSequence.add(MENU_ACTION.DOWNLOAD_AUTO_SAVE);
                            break;
                    }
                    switch (mModelID) {
                        case APPAProtocol.MODELID_APPA_AP0031:
                        case APPAProtocol.MODELID_APPA_AP0032:
                        case APPAProtocol.MODELID_APPA_AP004:
                        case APPAProtocol.MODELID_APPA_AP006:
                            break;
                        default:
                            menuItems.add(getString(R.string.download_data_log));
                            optionsSequence.add(MENU_ACTION.DOWNLOAD_DATA_LOG);
                            break;
                    }
                }
                menuItems.add(getString(R.string.share_screen_section));
                optionsSequence.add(MENU_ACTION.SHARE);
                // The label reflects whether the chart is on screen, and the same action toggles
                // it either way.
                if (mLineChart.isShown()) {
                    menuItems.add(getString(R.string.hide_line_chart));
                }
                else {
                    menuItems.add(getString(R.string.show_line_chart));
                }
                optionsSequence.add(MENU_ACTION.SHOW_LINE_CHART);
                menuItems.add(getString(R.string.rename));
                optionsSequence.add(MENU_ACTION.RENAME_DMM);
            }
            menuItems.add(getString(R.string.disconnect));
            optionsSequence.add(MENU_ACTION.DISCONNECT);
            AlertDialog.Builder menu = new AlertDialog.Builder(parent);

            // The dialog reports the tapped position, and optionsSequence turns it into an action.
            menu.setItems(menuItems.toArray(new String[0]), (dialog, index) -> {
                switch (optionsSequence.get(index)) {
                    case STOP_DOWNLOADING:
                        if (mListener != null) {
                            mListener.stopDownloading(mBTAddress);
                        }
                        break;
                    case DISCONNECT:
                        if (mListener != null) {
                            mListener.disconnectDMM(mBTAddress);
                        }
                        break;
                    case DOWNLOAD_AUTO_SAVE:
                        if (mListener != null) {
                            mListener.startDownloadAutoSave(mBTAddress, mDeviceName);
                        }
                        break;
                    case DOWNLOAD_DATA_LOG:
                        if (mListener != null) {
                            mListener.startDownloadDataLog(mBTAddress, mDeviceName);
                        }
                        break;
                    case SHOW_LINE_CHART:
                        toggleLineChart(LINECHART_MODE_TOGGLE);
                        break;
                    case RENAME_DMM:
                        renameDMM();
                        break;
                    case SHARE:
                        shareView();
                        break;
                    case START_TO_RECORD:
                        startToRecord();
                        break;
                    case STOP_RECORDING:
                        stopRecording();
                        break;
                    case RENAME_BLE_MODULE:
                        changeHardwareBluetoothName();
                        break;
                    default:
                }
            });
            menu.show();
        }
    }

    /**
     * Captures the fragment's view as a PNG in the app cache and offers it through a share
     * chooser. It does nothing in download mode or when detached.
     */
    private void shareView() {
        if (isDownloadMode()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Date date = new Date();
        String dateString = (new SimpleDateFormat(SystemReference.SQLITE_FILENAME_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE)).format(date);
        // Replaces the characters \ / : * ? " < > | with underscores, so a name such as a:b/c
        // becomes a_b_c.
        String deviceNameReplaced = mDeviceName.replaceAll("[\\\\/:*?\"<>|]", "_");
        String fileName = String.format(PNG_FILE_NAME_FORMAT, deviceNameReplaced, dateString);
        final String filePath = activity.getCacheDir() + File.separator + fileName;
        File file = new File(filePath);
        // Removes an earlier capture with the same name so that createNewFile below can succeed.
        if (file.exists()) {
            file.delete();
        }
        try {
            View parentView = getView();
            if (parentView == null) {
                return;
            }
            // The bitmap takes the view's current laid-out size.
            Bitmap bmp = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Drawable background = parentView.getRootView().getBackground();
            // Areas the view tree leaves transparent would stay clear in the PNG, so the bitmap is
            // first filled with the root background colour when that background is a plain colour.
            if (background instanceof ColorDrawable) {
                int color = ((ColorDrawable) background).getColor();
                bmp.eraseColor(color);
            }
            parentView.draw(canvas);
            FileOutputStream fos = null;
            // The stream is opened only when a new file was created; otherwise no image is
            // written.
            if (file.createNewFile()) {
                fos = new FileOutputStream(file);
            }
            if (bmp != null && fos != null) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            //Add file as an extra
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + fileName));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
            // createChooser lets the user pick the app that receives the image.
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));

        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void renameDMM() {
        Activity activity = getActivity();
        if (activity != null) {
            EditText editText = new EditText(activity);
            editText.setSingleLine();
            editText.setText(this.mDeviceName);
            new AlertDialog.Builder(activity)
                    .setTitle(mDeviceName)
                    .setMessage(activity.getString(R.string.rename_instrument))
                    .setView(editText)
                    .setPositiveButton(activity.getString(R.string.ok), (dialog, i) -> {
                        setDeviceName(editText.getText().toString());
                        if (mListener != null) {
                            mListener.updateInstrumentName(mBTAddress, editText.getText().toString());
                        }
                    })
                    .show();
        }
    }

    /**
     * Works like renameDMM, but the text is prefilled with a fixed default and the owner is asked
     * to set the Bluetooth device name.
     */
    private void changeHardwareBluetoothName() {
        Activity activity = getActivity();
        if (activity != null) {
            EditText editText = new EditText(activity);
            editText.setSingleLine();
            editText.setText("APPA 506B");
            new AlertDialog.Builder(activity)
                    .setTitle(mDeviceName)
                    .setMessage(activity.getString(R.string.rename_instrument))
                    .setView(editText)
                    .setPositiveButton(activity.getString(R.string.ok), (dialog, i) -> {
                        setDeviceName(editText.getText().toString());
                        if (mListener != null) {
                            mListener.setBluetoothDeviceName(mBTAddress, editText.getText().toString());
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows or hides the chart and resizes its container. Hiding collapses the frame to wrap its
     * contents; showing sets its height from the linechart_height dimension. Only TOGGLE updates
     * mLineChartShown, so the mode switches can hide the chart for a while and later restore the
     * user's choice.
     */
    void toggleLineChart(final int mode) {
        ViewGroup.LayoutParams params = mChartLayout.getLayoutParams();
        // Without layout params the container is not ready, and nothing changes.
        if (params == null) {
            return;
        }
        if ((mode == LINECHART_MODE_TOGGLE && mLineChartShown) || mode == LINECHART_MODE_HIDE) {
            mLineChart.setVisibility(View.GONE);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mChartLayout.setLayoutParams(params);
            if (mode == LINECHART_MODE_TOGGLE) {
                mLineChartShown = false;
            }
        }
        else if (mode == LINECHART_MODE_TOGGLE || mode == LINECHART_MODE_SHOW) {
            mLineChart.setVisibility(View.VISIBLE);
            // Without an activity the chart becomes visible, but the container keeps its previous
            // height.
            Activity activity = getActivity();
            if (activity != null) {
                Resources resources = activity.getResources();
                params.height = (int) resources.getDimension(R.dimen.linechart_height);
                mChartLayout.setLayoutParams(params);
            }
            if (mode == LINECHART_MODE_TOGGLE) {
                mLineChartShown = true;
            }
        }
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void startToRecord() {
        Activity activity = getActivity();
        if (activity != null) {
            EditText editText = new EditText(activity);
            editText.setSingleLine();
            editText.setText(this.mDeviceName + "-" + activity.getString(R.string.recorded_by_app));
            new AlertDialog.Builder(activity)
                .setTitle(mDeviceName)
                .setMessage(activity.getString(R.string.enter_recording_name))
                .setView(editText)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, i) -> {
                    if (mListener != null) {
                        mListener.startToRecord(mBTAddress, editText.getText().toString());
                        setRecordingMode(true);
                        setRecordingImageVisibility(View.VISIBLE);
                    }
                })
                .show();
        }
    }

    /**
     * Does nothing unless recording is active and a listener exists, so setMainReading and
     * setHarmonics can call it on every relevant reading.
     */
    void stopRecording() {
        if (mRecording && mListener != null) {
            mListener.stopRecording(mBTAddress);
            setRecordingMode(false);
            setRecordingImageVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets only the flag; callers pair it with setRecordingImageVisibility.
     */
    void setRecordingMode(final boolean enabled) {
        mRecording = enabled;
    }

    void setRecordingImageVisibility(final int mode) {
        // Skipped when detached or before the view exists. onCreateView applies mRecording to the
        // indicator when it next builds the view.
        if (getActivity() != null && getView() != null) {
            getView().findViewById(R.id.recordingImage).setVisibility(mode);
        }
    }

    /**
     * Rebuilds the window with x values 0 to N and N+1 copies of the current reading, where N
     * comes from the refresh speed, and reapplies the axis labels from the current limits. For
     * example, speed index 2 gives x from 0 to 30 and 31 equal y values, a flat line.
     */
    private void resetLineChart() {
        mLineChart.setXLabel(0, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
        mXSeries.clear();
        mYSeries.clear();
        for (float i = 0; i < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; i++) {
            mXSeries.add(i);
            mYSeries.add(mMainReading.getFloatReading());
        }
        Float[] xSeries = new Float[mXSeries.size()];
        Float[] ySeries = new Float[mYSeries.size()];
        mXSeries.toArray(xSeries);
        mYSeries.toArray(ySeries);
        mLineChart.setDataSeries(xSeries, ySeries);
    }

    /**
     * The index must be 0 to 2. The window is rebuilt at the new length, which discards the
     * plotted history.
     */
    void setLineChartRefreshSpeed(int index) {
        mLineChartRefreshSpeed = index;
        resetLineChart();
    }

    boolean isDownloadMode() {
        return mDownloadMode;
    }

    /**
     * Hides the chart without changing the user's chart preference, shows progress at 0 of 100
     * with a preparing message, and hides the reading texts. If the view or the activity is
     * missing, nothing changes, mDownloadMode included.
     */
    void switchToDownloadMode() {
        View parentView = getView();
        Activity activity = getActivity();
        if (parentView != null && activity != null) {
            toggleLineChart(LINECHART_MODE_HIDE);
            ProgressBar progressBar = parentView.findViewById(R.id.downloadProgressBar);
            TextView textViewDisplayFunction = parentView.findViewById(R.id.textView_MainFunction);
            TextView textViewDisplayReading = parentView.findViewById(R.id.textView_MainReading);
            TextView textViewDisplayUnit = parentView.findViewById(R.id.textView_MainUnit);
            TextView textViewDownloadPercentage = parentView.findViewById(R.id.textView_DownloadStatus);
            textViewDownloadPercentage.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            setDownloadMsg(activity.getString(R.string.prepare_to_download));
            progressBar.setVisibility(View.VISIBLE);
            textViewDisplayReading.setVisibility(View.GONE);
            textViewDisplayUnit.setVisibility(View.GONE);
            textViewDisplayFunction.setVisibility(View.GONE);
            mDownloadMode = true;
        }
    }

    /**
     * Restores the chart according to mLineChartShown and swaps the progress widgets for the
     * reading texts. It needs the view; without it the mode flag stays as it was.
     */
    void switchToReadingMode() {
        View parentView = getView();
        if (parentView != null) {
            if (mLineChartShown) {
                toggleLineChart(LINECHART_MODE_SHOW);
            }
            else {
                toggleLineChart(LINECHART_MODE_HIDE);
            }
            ProgressBar progressBar = parentView.findViewById(R.id.downloadProgressBar);
            TextView textViewDisplayFunction = parentView.findViewById(R.id.textView_MainFunction);
            TextView textViewDisplayReading = parentView.findViewById(R.id.textView_MainReading);
            TextView textViewDisplayUnit = parentView.findViewById(R.id.textView_MainUnit);
            TextView textViewDownloadPercentage = parentView.findViewById(R.id.textView_DownloadStatus);
            textViewDownloadPercentage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            setDownloadMsg("");
            textViewDisplayReading.setVisibility(View.VISIBLE);
            textViewDisplayUnit.setVisibility(View.VISIBLE);
            textViewDisplayFunction.setVisibility(View.VISIBLE);
            mDownloadMode = false;
        }
    }

    /**
     * Stores the name even when no view exists yet; onActivityCreated applies it to the label
     * later.
     */
    void setDeviceName(final String deviceName) {
        mDeviceName = deviceName;
        View parentView = getView();
        if (parentView != null) {
            ((TextView) parentView.findViewById(R.id.textView_DmmName)).setText(mDeviceName);
        }
    }

    /**
     * Only stored here; createFragmentMenu reads it to filter the download entries.
     */
    void setDeviceModel(int modelID) {
        this.mModelID = modelID;
    }

    /**
     * Both values go straight to the progress bar, so 40 of 200 shows one fifth filled.
     */
    void setDownloadProgress(final int maxProgress, final int progress) {
        View parentView = getView();
        if (parentView != null) {
            ProgressBar progressBar = parentView.findViewById(R.id.downloadProgressBar);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Returns the field itself. setMainReading replaces it with a new object on each accepted
     * reading.
     */
    public final ReadingInfo getMainReading() {
        return mMainReading;
    }

    /**
     * Displays a reading and advances the chart. It is ignored in download mode or when detached.
     * A change of function while recording stops the recording first. The chart moves only when
     * isReadingAvailable is true.
     */
    void setMainReading(ReadingInfo readingInfo) {
        if (mDownloadMode) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mRecording && mMainReading.getFunctionIndex() != readingInfo.getFunctionIndex()) {
            stopRecording();
        }
        // Stored as a new ReadingInfo built from the argument; resetLineChart reads it to fill a
        // fresh window.
        mMainReading = new ReadingInfo(readingInfo);
        View parentView = getView();
        if (parentView != null) {
            @SuppressLint("CutPasteId") TextView readingMainText,functionMainText, unitMainText;
            readingMainText = parentView.findViewById(R.id.textView_MainReading);
            functionMainText = parentView.findViewById(R.id.textView_MainFunction);
            unitMainText = parentView.findViewById(R.id.textView_MainUnit);
            // A setup reading shows only the type string, with function and unit cleared.
            if (readingInfo.getReadingType() == ReadingInfo.TYPE_SETUP) {
                readingMainText.setText(readingInfo.getTypeString());
                functionMainText.setText("");
                unitMainText.setText("");
            }
            else {
                String readingString = readingInfo.getReadingString(activity);
                // If the displayed reading is too long
                if (readingString.length() > 10) {
                    // More than 10 characters selects the smaller text size, so an 11-character
                    // reading string shrinks.
                    readingMainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.small_reading_text_size));
                }
                else {
                    readingMainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.reading_text_size));
                }
                readingMainText.setText(readingInfo.getReadingString(activity));
                functionMainText.setText(readingInfo.getFunctionString(activity));
                // The unit is hidden only when isReadingAvailable and isReadingOL are both false.
                if (!readingInfo.isReadingAvailable() && !readingInfo.isReadingOL()) {
                    unitMainText.setVisibility(View.INVISIBLE);
                }
                else {
                    unitMainText.setText(readingInfo.getUnitString(activity));
                    unitMainText.setVisibility(View.VISIBLE);
                }
            }
            if (readingInfo.isReadingAvailable()) {
                // With the same function and unit the window slides: the oldest y value is dropped
                // and the newest appended, so the length stays equal to the x series.
                if (mFunctionIndex == readingInfo.getFunctionIndex()
                        && mUnitIndex == readingInfo.getUnitIndex()) {
                    // The function and unit are not changed
                    mYSeries.remove(0);
                    mYSeries.add(readingInfo.getFloatReading());
                    Float[] xSeries = new Float[mXSeries.size()];
                    Float[] ySeries = new Float[mYSeries.size()];
                    mXSeries.toArray(xSeries);
                    mYSeries.toArray(ySeries);
                    // The y labels and mScaleIndex are refreshed only when the new window crossed
                    // a threshold and the limits moved.
                    if (setSuitableLineChartYRange(false)) {
                        mScaleIndex = readingInfo.getScaleIndex();
                        mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                    }
                    mLineChart.setDataSeries(xSeries, ySeries);

                }
                else {
                    // The function and unit are changed, refresh the line chart
                    mFunctionIndex = readingInfo.getFunctionIndex();
                    // Every position is refilled with the new value, so the chart restarts flat at
                    // that level, and new limits are forced around it. The x axis is the window
                    // again, also after harmonic orders.
                    mLineChart.setXLabel(0, LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed], LINE_CHART_X_LABEL_AMOUNT, new DecimalFormat("0"));
                    mXSeries.clear();
                    mYSeries.clear();
                    for (float i = 0; i < LINE_CHART_REFRESH_AMOUNT[mLineChartRefreshSpeed] + 1; i++) {
                        mXSeries.add(i);
                        mYSeries.add(readingInfo.getFloatReading());
                    }
                    mScaleIndex = readingInfo.getScaleIndex();
                    Float[] xSeries = new Float[mXSeries.size()];
                    Float[] ySeries = new Float[mYSeries.size()];
                    mXSeries.toArray(xSeries);
                    mYSeries.toArray(ySeries);
                    setSuitableLineChartYRange(true);
                    mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
                    mLineChart.setDataSeries(xSeries, ySeries);
                }
                // The unit is recorded after both branches so the next reading compares against
                // it.
                mUnitIndex = readingInfo.getUnitIndex();
            }
        }
    }

    /**
     * Displays total harmonic distortion and plots the harmonic amplitudes. Both arrive as
     * fractions and are shown as percent, so 0.0523 prints as 5.2 with THD_FORMAT. Any active
     * recording is stopped.
     */
    void setHarmonics(float totalHarmonicDistortion, float[] harmonics) {
        if (mDownloadMode) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mRecording) {
            stopRecording();
        }
        View parentView = getView();
        if (parentView != null) {
            @SuppressLint("CutPasteId") TextView readingMainText,functionMainText, unitMainText;
            readingMainText = parentView.findViewById(R.id.textView_MainReading);
            functionMainText = parentView.findViewById(R.id.textView_MainFunction);
            unitMainText = parentView.findViewById(R.id.textView_MainUnit);
            DecimalFormat decimalFormat = new DecimalFormat(THD_FORMAT);
            readingMainText.setText(decimalFormat.format(totalHarmonicDistortion * 100));
            functionMainText.setText("Harmonics");
            unitMainText.setText("%");
            unitMainText.setVisibility(View.VISIBLE);
            // The x series becomes harmonic orders 1 to n, and each y value is that harmonic times
            // 100.
            mXSeries.clear();
            mYSeries.clear();
            for (int i = 0; i < harmonics.length; i++) {
                mXSeries.add((float) i + 1);
                mYSeries.add(harmonics[i] * 100);
            }
            // The harmonics array must not be empty, because setSuitableLineChartYRange reads the
            // first element of mYSeries.
            setSuitableLineChartYRange(true);
            // The x axis runs from order 1 to n with n/2 labels, so 50 orders give 25 labels.
            mLineChart.setXLabel(1, harmonics.length, harmonics.length / 2, new DecimalFormat(HARMONICS_ORDER_FORMAT));
            mLineChart.setYLabel(mMinPlotY, mMaxPlotY, LINE_CHART_Y_LABEL_AMOUNT, new DecimalFormat(SCALE_TO_FORMAT[mPlotScale]));
            Float[] xSeries = new Float[mXSeries.size()];
            Float[] ySeries = new Float[mYSeries.size()];
            mXSeries.toArray(xSeries);
            mYSeries.toArray(ySeries);
            mLineChart.setDataSeries(xSeries, ySeries);
        }
    }

    /**
     * Writes the status text shown under the progress bar; it is cleared when the screen switches
     * back to reading mode.
     */
    void setDownloadMsg(final String message){
        View parentView = getView();
        if (parentView != null) {
            TextView textViewDownloadPercentage = parentView.findViewById(R.id.textView_DownloadStatus);
            textViewDownloadPercentage.setText(message);
        }
    }

    /**
     * Shows the message where the reading goes and hides the unit; the function text keeps its
     * last value.
     */
    void setErrorMsg(final String message) {
        View parentView = getView();
        if (parentView != null) {
            @SuppressLint("CutPasteId") TextView readingMainText, unitMainText;
            readingMainText = parentView.findViewById(R.id.textView_MainReading);
            unitMainText = parentView.findViewById(R.id.textView_MainUnit);
            readingMainText.setText(message);
            unitMainText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the smallest i for which the absolute value is at most NUMBER_SCALE[i+1]. That gives
     * 0 for values up to 0.1, 1 up to 1, 4 for 250 (which is at most 1000), and 6 above 10000.
     * Values up to 0.01 also map to 0, because the search starts at the second entry.
     */
    private int findNumberScale(float number) {
        float numberAbs = Math.abs(number);
        for (int i = 1; i < NUMBER_SCALE.length; i++) {
            if (numberAbs <= NUMBER_SCALE[i]) {
                return i - 1;
            }
        }
        return NUMBER_SCALE.length - 1;
    }

    /**
     * Chooses a plot scale from the larger magnitude of the series extremes and places ticks one
     * step finer. Each limit is recomputed when forced or when the data leaves its band. The
     * method returns whether either limit changed and needs a non-empty mYSeries.
     */
    private boolean setSuitableLineChartYRange(boolean force) {
        boolean changed = false;
        float maxInSeries = mYSeries.get(0);
        float minInSeries = mYSeries.get(0);
        for (float number : mYSeries) {
            if (maxInSeries < number) {
                maxInSeries = number;
            }
            if (minInSeries > number) {
                minInSeries = number;
            }
        }
        // Worked example for a flat series at 5.0: the scale is 2 (step 1) and the tick step is
        // 0.1. maxTick is (ceil(50)+1) times 0.1, which is 5.1, so mMaxY is 5.6 and mMaxPlotY is
        // 6.1. minTick is 4.9, so mMinY is 4.4 and mMinPlotY is 3.9.
        mPlotScale = Math.max(findNumberScale(maxInSeries), findNumberScale(minInSeries));
        int tickScale;
        // The smallest scale has no finer step, so its ticks use the same step.
        if (mPlotScale == 0) {
            tickScale = 0;
        }
        else {
            tickScale = mPlotScale - 1;
        }
        // The top limit has hysteresis. With mMaxY at 5.6 and a step of 1, it stays put until the
        // maximum drops below 4.6 or rises above 5.55.
        if (force || (maxInSeries < mMaxY - NUMBER_SCALE[mPlotScale]
                || maxInSeries > mMaxY - NUMBER_SCALE[mPlotScale] / 20)) {
            float maxTick = (float) (Math.ceil(maxInSeries / NUMBER_SCALE[tickScale]) + 1) * NUMBER_SCALE[tickScale];
            mMaxY = maxTick + NUMBER_SCALE[mPlotScale] / 2;
            mMaxPlotY = maxTick + NUMBER_SCALE[mPlotScale];
            changed = true;
        }
        // The bottom limit mirrors this. With mMinY at 4.4, it moves when the minimum rises above
        // 5.4 or falls below 4.45.
        if (force || (minInSeries > mMinY + NUMBER_SCALE[mPlotScale]
                || minInSeries < mMinY + NUMBER_SCALE[mPlotScale] / 20)) {
            // The minimum is also rounded up before one tick is subtracted, so 4.93 gives
            // ceil(49.3), which is 50, minus 1, a tick of 4.9.
            float minTick = (float) (Math.ceil(minInSeries / NUMBER_SCALE[tickScale]) - 1) * NUMBER_SCALE[tickScale];
            mMinY = minTick - NUMBER_SCALE[mPlotScale] / 2;
            mMinPlotY = minTick - NUMBER_SCALE[mPlotScale];
            changed = true;
        }
        return changed;
    }
}
