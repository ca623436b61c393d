/*
 * Points ReadingInfo's static code tables at this app's string resources, so that the codes a
 * meter reports can be shown as text. MainActivity calls setReadingInfo in onCreate, before its
 * layout is set.
 */
package com.sylavo.app.appaconnect;

import com.sylavo.lib.protocol.ReadingInfo;

/**
 * Fills ReadingInfo's code tables with this app's string resources: the index is the code the
 * meter reports, the value its text (0 where a code has no text).
 */
public class ProtocolString {
    /**
     * Each call replaces the three static arrays with new ones. The position of an entry is the
     * code it stands for, so inserting or removing an entry shifts the meaning of every later
     * code.
     */
    public static void setReadingInfo() {
        // Function code 0 has no text. For example, code 2 is R.string.func_dc_v and code 9 is
        // R.string.func_ac_a, which matches the demo readings' AC A and DC V.
        ReadingInfo.APPACMD_FUNCTION_RESOURCE = new int[]{
            0, R.string.func_ac_v, R.string.func_dc_v, R.string.func_ac_mv, R.string.func_dc_mv,
            R.string.func_ohm, R.string.func_continuity, R.string.func_diode,
            R.string.func_capacitance, R.string.func_ac_a, R.string.func_dc_a, R.string.func_ac_ma,
            R.string.func_dc_ma, R.string.func_deg_c, R.string.func_deg_f, R.string.func_frequency,
            R.string.func_duty, R.string.func_hz_v, R.string.func_hz_mv, R.string.func_hz_a,
            R.string.func_hz_ma, R.string.func_ac_dc_v, R.string.func_ac_dc_mv,
            R.string.func_ac_dc_a, R.string.func_ac_dc_ma, R.string.func_lpf_v,
            R.string.func_lpf_mv, R.string.func_lpf_a, R.string.func_lpf_ma, R.string.func_ac_ua,
            R.string.func_dc_ua, R.string.func_dc_a_out, R.string.func_dc_a_out_slow_linear,
            R.string.func_dc_a_out_fast_linear, R.string.func_dc_a_out_slow_step,
            R.string.func_dc_a_out_fast_step, R.string.func_loop_power, R.string.func_250_ohm_hart,
            R.string.func_voltage_sense, R.string.func_peak_hold_v, R.string.func_peak_hold_mv,
            R.string.func_peak_hold_a, R.string.func_peak_hold_ma, R.string.func_loz_ac_v,
            R.string.func_loz_dc_v, R.string.func_loz_ac_dc_v, R.string.func_loz_lpf_v,
            R.string.func_loz_hz_v, R.string.func_loz_peak_hold_v, R.string.func_battery,
            R.string.func_ac_w, R.string.func_dc_w, R.string.func_power_factor,
            R.string.func_flex_ac_a, R.string.func_flex_lpf_a, R.string.func_flex_peak_hold_a,
            R.string.func_flex_hz_a, R.string.func_v_harmonics, R.string.func_inrush,
            R.string.func_a_harmonics, R.string.func_flex_inrush, R.string.func_flex_a_harmonics,
            R.string.func_peak_hold_ua, R.string.func_ac_ua_hfr, R.string.func_ac_v_hfr,
            R.string.func_ac_mv_hfr, R.string.func_ac_a_hfr, R.string.func_ac_ma_hfr,
            R.string.func_ac_ua_hfr2, R.string.func_dc_v_pv, R.string.func_ac_v_pv,
            R.string.func_ac_v_pv_hfr, R.string.func_ac_dc_v_pv
        };
        // Unit codes follow the same scheme. For example, code 1 is R.string.unit_v and code 4 is
        // R.string.unit_ma, the units the demo readings use.
        ReadingInfo.APPACMD_UNIT_RESOURCE = new int[]{
            0, R.string.unit_v, R.string.unit_mv, R.string.unit_a, R.string.unit_ma,
            R.string.unit_db, R.string.unit_dbm, R.string.unit_mf, R.string.unit_uf,
            R.string.unit_nf, R.string.unit_gohm, R.string.unit_mega_ohm, R.string.unit_kohm,
            R.string.unit_ohm, R.string.unit_percent, R.string.unit_mega_hz, R.string.unit_khz,
            R.string.unit_hz, R.string.unit_deg_c, R.string.unit_deg_f, R.string.unit_s,
            R.string.unit_ms, R.string.unit_us, R.string.unit_ns, R.string.unit_ua,
            R.string.unit_min, R.string.unit_kw, R.string.unit_pf
        };
        // These are the words a meter can show in place of a number, indexed by the code it
        // reports. Code 0 has no word.
        ReadingInfo.APPACMD_READING_WORD_RESOURCE = new int[]{
            0, R.string.word_space, R.string.word_full, R.string.word_beep, R.string.word_apo,
            R.string.word_b_lit, R.string.word_haz, R.string.word_on, R.string.word_off,
            R.string.word_reset, R.string.word_start, R.string.word_view, R.string.word_pause,
            R.string.word_fuse, R.string.word_probe, R.string.word_def, R.string.word_clr,
            R.string.word_er, R.string.word_er1, R.string.word_er2, R.string.word_er3,
            R.string.word_dashes5, R.string.word_dash, R.string.word_test, R.string.word_dashes2,
            R.string.word_batt, R.string.word_dislt, R.string.word_noise, R.string.word_filtr,
            R.string.word_pass, R.string.word_null, R.string.word_0_20, R.string.word_4_20,
            R.string.word_rate, R.string.word_save, R.string.word_load, R.string.word_yes,
            R.string.word_send, R.string.word_ahold, R.string.word_auto, R.string.word_cntin,
            R.string.word_cal, R.string.word_version, R.string.word_ol, R.string.word_battery_full,
            R.string.word_battery_half, R.string.word_lo, R.string.word_hi, R.string.word_digit,
            R.string.word_rdy, R.string.word_disc, R.string.word_outf, R.string.word_ola,
            R.string.word_olv, R.string.word_olva, R.string.word_bad, R.string.word_temp
        };
    }
}
