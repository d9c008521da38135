/*
 * Measures numeric records: for each record it takes the first event named "number", and if the
 * record's time midpoint falls inside a range it updates a maximum, a minimum, a running sum and a
 * count, then shows them in a dialog. Two parallel sets of fields are kept: numberNum, average,
 * selectMax and selectMin for the timeline selection, and the a-prefixed ones for the duration
 * ranges. Each measure overload calls init, accumulates, then calls setResultToPanel, which picks
 * panels by onlyAll and by whether the two counts differ; the panel builders turn each sum and
 * count into an average.
 */
package jp.dalrivex.gttime.plugin.measure;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.NumericMeasurePlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * 最大値、最小値、平均値、レコード数を計測するクラスです。
 */
public class MaxMinAveNum extends NumericMeasurePlugin
{

    /**
     * Looked up with MaxMinAveNum.class; Max declares its own manager with the same key names.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager( MaxMinAveNum.class,
            T2Map.LOCALE );

    /**
     * 大区間範囲のみでの計測処理
     * 
     * @param records 選択されたレコード群
     * @param duration 大区間範囲
     */
    @Override
    protected void measure( Record[] records, BigDecimal[][] duration )
    {

        // This overload fills only the duration-range fields; the selection fields are left as
        // they are.
        init();

        for ( int i = 0; i < records.length; i++ )
        {

            Event[] events = records[i].getEvents();

            for ( int j = 0; j < events.length; j++ )
            {

                // Only the first event named "number" in a record is used, because both outcomes
                // below end with break.
                if ( events[j].getName().equals( "number" ) )
                {
                    // A value that is not a plain number, such as an empty one, is not measured.
                    if ( !events[j].getData().matches( "^-?[0-9]+([.][0-9]+)?$" ) ) break;
                    // 選択範囲内にレコードがあるかどうかの判定処理を行う
                    for ( int k = 0; k < duration.length; k++ )
                    {
                        // A record whose midpoint lies in more than one range is added once for
                        // each such range.
                        if ( isContain( records[i], duration[k][0], duration[k][1] ) )
                        {
                            // The regex check above means Float.valueOf only gets a plain decimal
                            // such as "-3.25", so it does not throw here; after adding, the sum is
                            // rounded to three decimals, e.g. 2.5004 becomes 2.5.
                            float cnum = Float.valueOf( events[j].getData() );
                            // 現在の最大値、最小値を比べて求め出す。
                            setASelectMaxMinH( anumberNum, cnum );
                            // aaverage 対応するデータの総和を求める
                            aaverage += cnum;
                            // 四捨五入のための手執り(小数点第３位まで算出)
                            aaverage = Math.round( aaverage * 1000.0 );
                            // 元の桁に戻す
                            aaverage /= 1000.0f;
                            // 対応するレコードの件数を増やす
                            anumberNum++;
                        }
                    }
                    // Leaves the event loop after the first "number" event, whether or not it was
                    // counted.
                    break;
                }
            }
        }

        // Runs even when no record matched; the panels then show the minimum in place of the
        // average.
        setResultToPanel();
    }

    /**
     * タイムライン選択範囲と大区間範囲での計測処理
     * 
     * @param records 選択されたレコード群
     * @param start タイムライン選択範囲
     * @param end タイムライン選択範囲
     * @param duration 大区間範囲
     */
    @Override
    public void measure( Record[] records, BigDecimal start, BigDecimal end, BigDecimal[][] duration )
    {
        // Unlike the other overload, each record is tested against the timeline selection and
        // against every duration range independently, so one record can add to both sets of
        // fields.
        init();
        for ( int i = 0; i < records.length; i++ )
        {
            Event[] events = records[i].getEvents();
            
            for ( int j = 0; j < events.length; j++ )
            {
                if ( events[j].getName().equals( "number" ) )
                {
                    // A non-numeric value ends the scan of this record, so none of its later
                    // events are examined.
                    if ( !events[j].getData().matches( "^-?[0-9]+([.][0-9]+)?$" ) ) break;
                    // 選択範囲内にレコードがあるかどうかの判定処理を行う
                    if ( isContain( records[i], start, end ) )
                    {
                        // The count before incrementing is passed, so numberNum == 0 marks the
                        // first value, which seeds both the maximum and the minimum.
                        float cnum = Float.valueOf( events[j].getData() );
                        // 現在の最大値、最小値を比べて求め出す。
                        setSelectMaxMinH( numberNum, cnum );
                        // average 対応するデータの総和を求める
                        average += cnum;
                        // 四捨五入のための手執り(小数点第３位まで算出)
                        average = Math.round( average * 1000.0 );
                        // 元の桁に戻す
                        average /= 1000.0f;
                        numberNum++;
                    }

                    // 選択範囲内にレコードがあるかどうかの判定処理を行う
                    for ( int k = 0; k < duration.length; k++ )
                    {
                        // Same per-range accumulation as in the duration-only overload.
                        if ( isContain( records[i], duration[k][0], duration[k][1] ) )
                        {
                            float cnum = Float.valueOf( events[j].getData() );
                            // 現在の最大値、最小値を比べて求め出す。
                            setASelectMaxMinH( anumberNum, cnum );
                            // aaverage 対応するデータの総和を求める
                            aaverage += cnum;
                            // 四捨五入のための手執り(小数点第３位まで算出)
                            aaverage = Math.round( aaverage * 1000.0 );
                            // 元の桁に戻す
                            aaverage /= 1000.0f;
                            // 対応するレコードの件数を増やす
                            anumberNum++;
                        }
                    }
                    break;
                }
            }
        }

        setResultToPanel(); // 計測結果を表示する
    }

    /**
     * タイトルバーの設定を行います。
     */
    protected void init()
    {
        // Called at the start of each measure run, before any result panel is added.
        dialog.setResizable( false );
        dialog.setTitle( rmgr.getString( "measure.title" ) );
    }

    /**
     * 計測結果をパネルに表示します。
     */
    protected void setResultToPanel()
    {
        // When onlyAll is set, only the duration-range panel (part2) is built, in a 200 by 170
        // dialog.
        if ( onlyAll )
        {
            dialog.setSize( 200, 170 );
            setResultToPanel2( rmgr.getString( "measure.title.part2" ) );
            return;
        }
        // Differing counts show the selection panel and the range panel in a 200 by 270 dialog;
        // equal counts show only the selection panel.
        if ( numberNum != anumberNum )
        {
            dialog.setSize( 200, 270 );
            setResultToPanel1( rmgr.getString( "measure.title.part1" ) );
            setResultToPanel2( rmgr.getString( "measure.title.part2" ) );
        }
        else
        {
            dialog.setSize( 200, 170 );
            setResultToPanel1( rmgr.getString( "measure.title.part1" ) );
        }
    }

    /**
     * 計測結果をパネルに表示します。
     * 
     * @param title
     *            表示するタイトル
     */
    private void setResultToPanel1( String title )
    {
        // Builds four left-aligned rows in one column: maximum, minimum, average and record count.
        JPanel p = new JPanel();
        p.setLayout( new GridBagLayout() );

        GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
        gridBagConstraints0.gridx = 0;
        gridBagConstraints0.gridy = 0;
        gridBagConstraints0.anchor = GridBagConstraints.WEST;
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;

        p.setBorder( new TitledBorder( title ) );
        JLabel maxName = new JLabel( rmgr.getString( "max.value" ) + selectMax );
        p.add( maxName, gridBagConstraints0 );

        JLabel minName = new JLabel( rmgr.getString( "min.value" ) + selectMin );
        p.add( minName, gridBagConstraints1 );

        // 四捨五入のための手執り(小数点第３位まで算出)
        average = Math.round( average * 1000 );
        // 平均値を計算するための値を取り出す
        numberNum *= 1000;
        // 計算用の準備
        JLabel aveName = null;
        // 平均値を求める
        if ( numberNum != 0 )
        {
            // The average comes from scaling both sides by 1000: with a sum of 7.5 over 3 records,
            // average becomes 7500 and numberNum 3000, and the float division 7500 / 3000 gives
            // 2.5.
            aveName = new JLabel( rmgr.getString( "ave.value" ) + average / numberNum );
        }
        else
        {
            // With no counted records the minimum is shown in place of the average, so no division
            // by zero occurs.
            aveName = new JLabel( rmgr.getString( "ave.value" ) + selectMin );
        }
        p.add( aveName, gridBagConstraints2 );

        // 件数を元に戻す
        numberNum /= 1000;

        // numberNum has been divided back by 1000 just above, so this label shows the real record
        // count.
        JLabel num = new JLabel( rmgr.getString( "record.count" ) + numberNum );
        p.add( num, gridBagConstraints3 );

        p.setPreferredSize( new Dimension( dialog.getWidth() - 20, 100 ) );
        // Each panel is 180 pixels wide (dialog width minus 20) and 100 high, enough for the four
        // rows.
        resultPanel.add( p, 0.5f );
    }

    /**
     * 計測結果をパネルに表示します。
     * 
     * @param title
     *            表示するタイトル
     */
    private void setResultToPanel2( String title )
    {
        JPanel p = new JPanel();
        p.setLayout( new GridBagLayout() );
        
        GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
        gridBagConstraints0.gridx = 0;
        gridBagConstraints0.gridy = 0;
        gridBagConstraints0.anchor = GridBagConstraints.WEST;
        
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;

        p.setBorder( new TitledBorder( title ) );
        // Same layout as setResultToPanel1, but fed from the duration-range fields aselectMax,
        // aselectMin, aaverage and anumberNum.
        JLabel maxName = new JLabel( rmgr.getString( "max.value" ) + aselectMax );
        p.add( maxName, gridBagConstraints0 );

        JLabel minName = new JLabel( rmgr.getString( "min.value" ) + aselectMin );
        p.add( minName, gridBagConstraints1 );

        // 四捨五入のための手執り(小数点第３位まで算出)
        aaverage = Math.round( aaverage * 1000 );
        // 平均値を計算するための値を取り出す
        anumberNum *= 1000;
        // 計算用の準備
        JLabel aveName = null;
        // 平均値を求める
        if ( anumberNum != 0 )
        {
            // Same scaled division as the selection panel, e.g. a sum of 4.2 over 2 records gives
            // 4200 / 2000 = 2.1.
            aveName = new JLabel( rmgr.getString( "ave.value" ) + aaverage / anumberNum );
        }
        else
        {
            aveName = new JLabel( rmgr.getString( "ave.value" ) + aselectMin );
        }
        p.add( aveName, gridBagConstraints2 );

        // 件数を元に戻す
        anumberNum /= 1000;

        JLabel num = new JLabel( rmgr.getString( "record.count" ) + anumberNum );
        p.add( num, gridBagConstraints3 );

        p.setPreferredSize( new Dimension( dialog.getWidth() - 20, 100 ) );
        resultPanel.add( p, 0.5f );
    }

    /**
     * 指定したレコードがdurationに挟まれているかどうかを判定するメソッドです。
     * 
     * @param record
     *            対象となるレコード
     * @param start
     *            始点duration
     * @param end
     *            終点duration
     * 
     * @return durationに挟まれていればtrueを返します。
     */
    protected boolean isContain( Record record, BigDecimal start, BigDecimal end )
    {
        JulianDate jdStart = record.getStartDatetime();
        JulianDate jdEnd = record.getEndDatetime();
        
        // Start and end are BigDecimal values; halving their sum always gives a terminating
        // decimal, so the divide call below needs no rounding mode and does not throw.
        BigDecimal sdpoint = jdStart.getDatetime();
        BigDecimal edpoint = jdEnd.getDatetime();

        // The record's midpoint is (start + end) / 2, and only that
        // point is tested. For example, 10.0 to 13.0 gives 11.5.
        BigDecimal plotPoint = edpoint.add( sdpoint ).divide( new BigDecimal( 2.0 ) );
        
        // Both bounds are exclusive, so a midpoint equal
        // to start or end is not counted.
        if ( start.compareTo(plotPoint) < 0 && end.compareTo(plotPoint) > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 番号のカウント
     */
    protected int numberNum = 0;

    /**
     * 累加用の変数
     */
    protected float average = 0.0f;

    /**
     * 最大値を記録する
     */
    protected float selectMax = 0.0f;

    /**
     * 最小値を記録する
     */
    protected float selectMin = 0.0f;

    /**
     * 暫定最大値、最小値を指定されたdurationに挟まれている1つのデータを処理する <br>
     * 第1回計測した時直接する。 <br>
     * 最大値、最小値を比べて大小値を取り出す。
     * 
     * @param numberPos
     *            計測回数
     * @param value
     *            対象の数値
     */

    public void setSelectMaxMinH( int numberPos, float value )
    {
        // Callers pass the count before incrementing it, so 0 means the first value of a run,
        // which sets both bounds; for the values 5, 3, 8 this ends with a minimum of 3 and a
        // maximum of 8.
        if ( numberPos == 0 )
        {
            selectMin = value;
            selectMax = value;
        }
        else if ( value > selectMax )
        {
            // A value above the maximum cannot also be below the minimum, so at most one bound
            // changes per call.
            selectMax = value;
        }
        else if ( value < selectMin )
        {
            selectMin = value;
        }
        else
        {
            if ( value == selectMax && value == selectMin )
            {
                selectMin = value;
                selectMax = selectMin;
            }
        }
    }

    /**
     * <br>
     * 対応するレコードの件数 <br>
     */
    protected int anumberNum = 0;

    /**
     * 対応するレコードの累加用の変数 <br>
     * 最後該当レコードの平均値を求めるのに用いる。
     */
    protected float aaverage = 0.0f;

    /**
     * 対応するレコードの最大値を記録する
     */
    protected float aselectMax = 0.0f;

    /**
     * 対応するレコードの最小値を記録する
     */
    protected float aselectMin = 0.0f;

    /**
     * 暫定の対応するレコードの最大値、最小値を指定されたdurationに 挟まっている1つのデータを処理する <br>
     * 第1回計測した時直接する。 <br>
     * 最大値、最小値を比べて大小値を取り出す。
     * 
     * @param numberPos
     *            計測回数
     * @param value
     *            対象の数値
     */
    public void setASelectMaxMinH( int numberPos, float value )
    {
        // Range counterpart of setSelectMaxMinH, given anumberNum before its increment by both
        // measure overloads.
        if ( numberPos == 0 )
        {
            aselectMin = value;
            aselectMax = value;
        }
        else if ( value > aselectMax )
        {
            aselectMax = value;
        }
        else if ( value < aselectMin )
        {
            aselectMin = value;
        }
        else
        {
            if ( value == aselectMax && value == aselectMin )
            {
                aselectMin = value;
                aselectMax = aselectMin;
            }
        }
    }

}
