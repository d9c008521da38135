/*
 * Shows a time-axis range widget in an applet and keeps it in step with the hosting web page
 * through JavaScript. init builds a TimeLineData whose full range comes from this class's resource
 * bundle. It then narrows the full and current ranges from applet parameters, padded to full
 * timestamps by formatDatetimeStr, and places a TimeSquarePart together with a combo box of preset
 * ranges. Range changes come back through valueChanged, which sends the current dates to the
 * page's cif_setTimeToForm and stores the full range and preset index with cif_setCookie. The
 * state flag is set to 1 around programmatic updates, so the form is not written back and the
 * combo listener does not reapply a preset; avmin/avmax hold the last accepted full range, so a
 * user change can drop the preset selection.
 */
package jp.dalrivex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jp.dalrivex.gttime.TimeValueChangeListener;
import jp.dalrivex.gttime.time.TimeAxisException;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.TimeLineData;
import jp.dalrivex.gttime.time.TimeSquarePart;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import netscape.javascript.JSObject;

public class TimeAxisApplet extends JApplet implements TimeValueChangeListener {

    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger(TimeAxisApplet.class.getName());

    private static final ResourceBundle resources = ResourceBundle
            .getBundle(TimeAxisApplet.class.getName());

    /**
     * 現在の時間軸範囲を保持するTimeAxisIFインタフェースのデータ
     */
    private TimeAxisIF data = null;

    /**
     * 初期状態で選択されている範囲のインデックス
     */
    private int idefRange = 1;

    /**
     * 現在のステータス
     */
    private int state = 0;

    /**
     * Converts the current maximum Julian value to a Gregorian string in zone Z and keeps only the
     * text before 'T', so the page receives a date without its time part.
     */
    private String getValueMax() {
        String max = JulianGregorianDate.toGregorian(data.getCurrentMax(), "Z");
        max = max.substring(0, max.indexOf('T'));
        return max;
    }

    /**
     * Same conversion as getValueMax, applied to the current minimum.
     */
    private String getValueMin() {
        String min = JulianGregorianDate.toGregorian(data.getCurrentMin(), "Z");
        min = min.substring(0, min.indexOf('T'));
        return min;
    }

    /**
     * Select the padding used by formatDatetimeStr: MIN_TYPE pads to the first instant of the
     * period, MAX_TYPE to the last.
     */
    static private final int MIN_TYPE = 0;
    static private final int MAX_TYPE = 1;

    /**
     * 日時データを、時間軸に設定できる形に変更する
     * @param val 日時データ
     * @param type MIN_TYPE・MAX_TYPE
     * @return 変換後の日時データ
     */
    private String formatDatetimeStr(String val, int type) {
        // Example: "2005" with MIN_TYPE has no '-' after index 0, so it becomes "2005-01-01" and
        // then "2005-01-01T00:00:00.000Z"; with MAX_TYPE it becomes "2005-12-31T23:59:59.000Z". A
        // value that already has a time part passes through unchanged.
        String append_d = "-01-01";
        if (type == MAX_TYPE) {
            append_d = "-12-31";
        }
        String append_t = "T00:00:00.000Z";
        if (type == MAX_TYPE) {
            append_t = "T23:59:59.000Z";
        }
        // The search starts at index 1, so a leading minus sign on a year such as "-0500" is not
        // mistaken for a date separator.
        if (val.indexOf('-', 1) < 0) {
            val += append_d;
        }
        if (val.indexOf('T') < 0) {
            val += append_t;
        }
        return val;
    }

    @Override
    public void init() {
        // The page window is kept for reset and valueChanged; both skip every JavaScript call
        // while it is null.
        win = JSObject.getWindow(this);
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            log.warning("Error loading L&F: " + exc);
        }

        try {
            String lang = getParameter("LANG");
            // Japanese is the default, and only the exact value "eng" switches to US. The locale
            // is passed to TimeSquarePart and picks the date_range bundle used for the presets.
            setLocale(Locale.JAPAN);
            if ((lang != null && lang.length() > 0) && lang.equals("eng")) {
                setLocale(Locale.US);
            }

            // 時間軸範囲を表すTimeAxisIFインターフェースオブジェクト "data"を生成する
            //   時間軸の最小値"min" および 最大値"max" を設定可能な時間軸範囲の全幅(time axis range)とする
            BigDecimal minbd = JulianGregorianDate.toJulian(resources
                    .getString("min"));
            // The bundle keys "min" and "max" give the widest full range before any parameter
            // narrows it.
            BigDecimal maxbd = JulianGregorianDate.toJulian(resources
                    .getString("max"));
            data = new TimeLineData(minbd, maxbd);

            //----- 描画時間軸範囲を見た目上のデフォルト値を設定する
            boolean noData = true;
            // 描画時間軸範囲の最大値をセットする
            String maxd = getParameter("CIF_DEF_END_DATE");
            // maxd is replaced by its padded form here, so the fallback branch for the current
            // maximum further down converts the padded string.
            if (maxd != null && maxd.length() > 0) {
                //yyyy-mm-dd, yyyyなどに対応するため
                maxd = formatDatetimeStr(maxd, MAX_TYPE);

                BigDecimal maxdbd = JulianGregorianDate.toJulian(maxd);
                //----- 時間軸範囲(全幅)の設定
                data.setMax(maxdbd);
                //----- 時間軸範囲(全幅)の表示上のデフォルト値を設定: 現在の時間軸範囲が変更されてもこのデフォルト値は変更されない
                data.setInitialMax(maxdbd);
            }
            // 描画時間軸範囲の最小値をセットする
            String mind = getParameter("CIF_DEF_STA_DATE");
            if (mind != null && mind.length() > 0) {

                //yyyy-mm-dd, yyyyなどに対応するため
                mind = formatDatetimeStr(mind, MIN_TYPE);

                BigDecimal mindbd = JulianGregorianDate.toJulian(mind);
                //----- 時間軸範囲(全幅)の設定
                data.setMin(mindbd);
                //----- 時間軸範囲(全幅)の表示上のデフォルト値を設定: 現在の時間軸範囲が変更されてもこのデフォルト値は変更されない
                data.setInitialMin(mindbd);
            }

            //----- 現在の時間軸範囲に適当な初期値を設定する
            // 現在の時間軸範囲の最大値をセットする
            String max = getParameter("CIF_END_DATE");
            // The current maximum comes from CIF_END_DATE if given, otherwise from the full-range
            // default. noData is cleared only by an explicit current value, which later decides
            // whether the default preset is applied.
            if (max != null && max.length() > 0) {
                //yyyy-mm-dd, yyyyなどに対応するため
                max = formatDatetimeStr(max, MAX_TYPE);

                BigDecimal maxcbd = JulianGregorianDate.toJulian(max);
                //----- 現在の時間軸範囲の設定
                data.setCurrentMax(maxcbd);
                //----- 現在の時間軸範囲の表示上のデフォルト値を設定: 現在の時間軸範囲が変更されてもこのデフォルト値は変更されない
                data.setInitialCurrentMax(maxcbd);
                noData = false;
            } else if (maxd != null && maxd.length() > 0) {
                // デフォルト値が無い場合には、時間軸範囲(全幅)の最大値/最小値で初期化する
                BigDecimal maxdbd = JulianGregorianDate.toJulian(maxd);
                //----- 現在の時間軸範囲の設定
                data.setCurrentMax(maxdbd);
                data.setInitialCurrentMax(maxdbd);
            }
            String min = getParameter("CIF_STA_DATE");
            if (min != null && min.length() > 0) {
                //yyyy-mm-dd, yyyyなどに対応するため
                min = formatDatetimeStr(min, MIN_TYPE);

                BigDecimal mincbd = JulianGregorianDate.toJulian(min);
                //----- 現在の時間軸範囲の設定
                data.setCurrentMin(mincbd);
                //----- 現在の時間軸範囲の表示上のデフォルト値を設定: 現在の時間軸範囲が変更されてもこのデフォルト値は変更されない
                data.setInitialCurrentMin(mincbd);

                noData = false;
            } else if (mind != null && mind.length() > 0) {
                // デフォルト値が無い場合には、時間軸範囲(全幅)の最大値/最小値で初期化する
                BigDecimal mindbd = JulianGregorianDate.toJulian(mind);
                //----- 現在の時間軸範囲の設定
                data.setCurrentMin(mindbd);
                data.setInitialCurrentMin(mindbd);
            }

            //----- 現在の時間軸範囲が時間軸範囲(全幅)からはみ出している場合にはリサイズする
            if (data.getCurrentMax().compareTo(data.getMax()) > 0) {
                data.setMax(data.getCurrentMax());
            }
            if (data.getCurrentMin().compareTo(data.getMin()) < 0) {
                data.setMin(data.getCurrentMin());
            }

            //----- valueChanged で比較に使うので保存する
            avmax = data.getMax();
            avmin = data.getMin();

            // Registered only after avmin/avmax are set, because valueChanged compares against
            // them.
            data.addTimeValueChangeListener(this);

            Container cont = getContentPane();

            // getComboBox also assigns the list field, so it must run before the
            // CIF_DEF_DATE_RANGE and noData code below reads list.
            TimeSquarePart timeAxis = new TimeSquarePart(data, false, false,
                    false, false, bgcolor, getLocale(), getComboBox());
            timeAxis.setInsets(0, 0);
            cont.add(timeAxis, BorderLayout.CENTER);

            String selRange = getParameter("CIF_DEF_DATE_RANGE");
            if (selRange != null && selRange.length() > 0) {
                // state is 1 while selecting, so the combo listener does not apply the preset's
                // range. The index is also kept in idefRange for reset.
                state = 1;
                int range = Integer.parseInt(selRange);
                list.setSelectedIndex(range);
                idefRange = range;
                state = 0;
            }
            if (noData) {
                // idefRange is the stored preset, or item 1, the first preset after the blank
                // entry at index 0. Its title decides whether a preset exists, and its bounds are
                // applied below.
                RangeItem item = (RangeItem) list.getItemAt(idefRange);
                if (item.getTitle() != null && item.getTitle().length() > 0) {
                    state = 1;
                    list.setSelectedIndex(idefRange);
                    // Sets the full and current range to the preset and fires a change while state
                    // is 1, so the page form is not written but cookies are. The preset bounds
                    // then become the initial values.
                    setAvarableValues(item.getStart(), item.getEnd());
                    BigDecimal start = JulianGregorianDate.toJulian(item
                            .getStart());
                    BigDecimal end = JulianGregorianDate.toJulian(item.getEnd());
                    data.setInitialMinMax(start, end);
                    data.setInitialCurrentMinMax(start, end);
                    state = 0;
                }
            }

            //----- 拡大縮小時の変化率を設定する
            String rratio = getParameter("CIF_CHANGE_RRATIO");
            if (rratio != null && rratio.length() > 0) {
                // changeRatio is static, so this value applies to every TimeSquarePart instance.
                TimeSquarePart.changeRatio = Integer.parseInt(rratio);
            }

        } catch (ISO8601Exception e) {
            // An ISO 8601 parse error or axis error ends init early and skips the remaining setup
            // steps after the failing one; the message is shown in a dialog.
            e.printStackTrace();
            JOptionPane
                    .showMessageDialog(this, e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
        } catch (TimeAxisException e) {
            e.printStackTrace();
            JOptionPane
                    .showMessageDialog(this, e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Background colour handed to TimeSquarePart; field initializers run at construction, before
     * init reads it.
     */
    private final Color bgcolor = new Color(236, 233, 216);

    private JSObject win = null;

    // リセット時の処理
    public void reset() {
        // Reselects the initial preset with state 1 so the listener does not apply it. It then
        // sends the raw CIF_STA_DATE/CIF_END_DATE parameters to the page; these are not padded and
        // are null if the parameter is absent.
        state = 1;
        if (win != null) {
            list.setSelectedIndex(idefRange);
            Object[] pram = new Object[2];
            pram[0] = getParameter("CIF_STA_DATE");
            pram[1] = getParameter("CIF_END_DATE");
            win.call("cif_setTimeToForm", pram);
        }
        state = 0;
    }

    // TimeValueChangeListener の実装
    // 時間軸範囲の変更があったときの処理
    public void valueChanged() {
        if (win != null) {
            // Only user-driven changes (state 0) are echoed to the form; programmatic updates
            // still reach the preset check and cookies below.
            if (state == 0) {
                Object[] pram = new Object[2];
                pram[0] = getValueMin();
                pram[1] = getValueMax();
                win.call("cif_setTimeToForm", pram);
            }
            // Example: a preset set the full range to avmin..avmax and the user then zooms out.
            // The full range no longer matches, so item 0 is selected and the new range becomes
            // the baseline. Selecting item 0 does fire the listener, but its empty title stops it
            // from applying anything.
            if (!(avmin.compareTo(data.getMin()) == 0 && avmax
                    .compareTo(data.getMax()) == 0)) {
                if (list.getSelectedIndex() != 0) {
                    list.setSelectedIndex(0);
                    avmin = data.getMin();
                    avmax = data.getMax();
                }
            }
            // The full range is stored with its time part under the same names that init reads as
            // parameters, followed by the selected preset index.
            Object[] startCookie = new Object[2];
            startCookie[0] = "CIF_DEF_STA_DATE";
            startCookie[1] = JulianGregorianDate.toGregorian(data.getMin(), "Z");
            win.call("cif_setCookie", startCookie);
            Object[] endCookie = new Object[2];
            endCookie[0] = "CIF_DEF_END_DATE";
            endCookie[1] = JulianGregorianDate.toGregorian(data.getMax(), "Z");
            win.call("cif_setCookie", endCookie);
            Object[] rangeCookie = new Object[2];
            rangeCookie[0] = "CIF_DEF_DATE_RANGE";
            rangeCookie[1] = list.getSelectedIndex();
            win.call("cif_setCookie", rangeCookie);
        }
    }

    private BigDecimal avmin = null;

    private BigDecimal avmax = null;

    /**
     * Example with full range 100..200 and current range 150..180: a minimum of 190 keeps the full
     * range, raises the current maximum to 190+10=200 because 190 > 180, and then sets the current
     * minimum to 190. The maximum branch mirrors this downward.
     */
    public void setSelectedValues(String minv, String maxv) {
        try {
            state = 1;
            if (minv != null && minv.length() > 0) {
                //yyyy-mm-dd, yyyyなどに対応するため
                minv = formatDatetimeStr(minv, MIN_TYPE);

                BigDecimal min = JulianGregorianDate.toJulian(minv);
                if (min.compareTo(data.getMin()) == -1) {
                    data.setMin(min);
                }
                if (min.compareTo(data.getMax()) == 1) {
                    data.setMax(min.add(BigDecimal.valueOf(10)));
                }
                if (min.compareTo(data.getCurrentMax()) == 1) {
                    data.setCurrentMax(min.add(BigDecimal.valueOf(10)));
                }
                data.setCurrentMin(min);
            }
            if (maxv != null && maxv.length() > 0) {
                //yyyy-mm-dd, yyyyなどに対応するため
                maxv = formatDatetimeStr(maxv, MAX_TYPE);

                BigDecimal max = JulianGregorianDate.toJulian(maxv);
                if (max.compareTo(data.getMax()) == 1) {
                    data.setMax(max);
                }
                if (max.compareTo(data.getMin()) == -1) {
                    data.setMin(max.subtract(BigDecimal.valueOf(10)));
                }
                if (max.compareTo(data.getCurrentMin()) == -1) {
                    data.setCurrentMin(max.subtract(BigDecimal.valueOf(10)));
                }
                data.setCurrentMax(max);
            }
            // Fired while state is still 1, so valueChanged skips writing the form; the catch also
            // resets state after a parse error.
            data.fireValueChanged();
            state = 0;
        } catch (ISO8601Exception e) {
            state = 0;
            e.printStackTrace();
            JOptionPane
                    .showMessageDialog(this, e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sets both the full and current ranges to the given pair and updates avmin/avmax before
     * firing. This makes valueChanged see no change, so the preset stays selected. When it is
     * called from the combo listener, state is 0 and the form is updated.
     */
    public void setAvarableValues(String minv, String maxv) {
        try {
            BigDecimal min = JulianGregorianDate.toJulian(formatDatetimeStr(
                    minv, MIN_TYPE));
            data.setMin(min);
            data.setCurrentMin(min);

            BigDecimal max = JulianGregorianDate.toJulian(formatDatetimeStr(
                    maxv, MAX_TYPE));
            data.setMax(max);
            data.setCurrentMax(max);
            avmax = max;
            avmin = min;
            data.fireValueChanged();
        } catch (ISO8601Exception e) {
            e.printStackTrace();
            JOptionPane
                    .showMessageDialog(this, e.getMessage(), "Error",
                            JOptionPane.ERROR_MESSAGE);
        }
    }

    public JComboBox getComboBox() {
        ArrayList<RangeItem> v = new ArrayList<RangeItem>();
        // Index 0 is a blank entry meaning "no preset"; its empty title makes the listener and
        // init ignore it.
        v.add(new RangeItem("", "", ""));
        ResourceBundle ranges = getResourceBundle();
        Enumeration<String> enu = ranges.getKeys();
        // The TreeSet orders keys as strings, so combo order follows key text, e.g. "10" sorts
        // before "2".
        TreeSet<String> sorted = new TreeSet<String>();
        while (enu.hasMoreElements()) {
            sorted.add(enu.nextElement());
        }
        Iterator<String> it = sorted.iterator();
        while (it.hasNext()) {
            String key = it.next();
            String title = "";
            String start = "";
            String end = "";
            String val = ranges.getString(key);
            // Each bundle value is "title,start,end" and must hold at least two commas; end takes
            // everything after the second one. Example: "A,1603,1868" gives title A, start 1603,
            // end 1868.
            title = val.substring(0, val.indexOf(','));
            val = val.substring(val.indexOf(',') + 1);
            start = val.substring(0, val.indexOf(','));
            val = val.substring(val.indexOf(',') + 1);
            end = val;
            v.add(new RangeItem(title, start, end));
        }
        list = new JComboBox(v.toArray());
        // Widens the combo by 5 pixels beyond its computed preferred width.
        list.setPreferredSize(new Dimension(list.getPreferredSize().width + 5, list.getPreferredSize().height));
        list.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Acts only on a user selection (state 0) of an item with a non-empty title.
                if (e.getSource() == list && state == 0) {
                    RangeItem item = (RangeItem) list.getSelectedItem();
                    if (item.getTitle() != null && item.getTitle().length() > 0) {
                        setAvarableValues(item.getStart(), item.getEnd());
                    }
                }
            }
        });
        return list;
    }

    private JComboBox list = null;

    /**
     * Preset entry; toString returns the title, so the combo box displays titles.
     */
    private static class RangeItem {

        private String title = null;

        private String start = null;

        private String end = null;

        public RangeItem(final String title, final String start,
                final String end) {
            this.title = title;
            this.start = start;
            this.end = end;
        }

        public String getEnd() {
            return end;
        }

        public String getStart() {
            return start;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private ResourceBundle getResourceBundle() {
        // Loads "date_range" for the applet locale, which init sets from LANG before the combo box
        // is built.
        return ResourceBundle.getBundle("date_range", getLocale());
    }
}
