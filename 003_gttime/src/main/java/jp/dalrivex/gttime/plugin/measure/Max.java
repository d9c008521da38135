/*
 * Shows only the maximum from a measurement whose collection logic is inherited, overriding just
 * the dialog title and the result layout. The parent's measure methods call the overridden
 * setResultToPanel, which builds one-row panels from selectMax for the timeline selection and from
 * aselectMax for the duration ranges.
 */
package jp.dalrivex.gttime.plugin.measure;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * 最大値を計測するクラスです。<br>
 * <br>
 * MaxMinAveNum から最小値、平均値の集計を引いた機能になります。
 */
public class Max extends MaxMinAveNum
{

    /**
     * Keys are looked up through Max.class, so the title and labels come from this class's own
     * resources.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager( Max.class, T2Map.LOCALE );

    /**
     * タイトルバーの設定を行います。
     */
    @Override
    protected void init()
    {
        // Same dialog setup as the parent, but with this class's resource strings.
        dialog.setResizable( false );
        dialog.setTitle( rmgr.getString( "measure.title" ) );
    }

    /**
     * 計測結果をパネルに表示します。
     */
    @Override
    protected void setResultToPanel()
    {
        // With the inherited onlyAll flag set, only the duration-range panel is shown, in a 200 by
        // 120 dialog.
        if ( onlyAll )
        {
            dialog.setSize( 200, 120 );
            setResultToPanel2( rmgr.getString( "measure.title.part2" ) );
            return;
        }
        // Differing counts show both panels in a taller 200 by 170 dialog; equal counts show only
        // the selection panel.
        if ( numberNum != anumberNum )
        {
            dialog.setSize( 200, 170 );
            setResultToPanel1( rmgr.getString( "measure.title.part1" ) );
            setResultToPanel2( rmgr.getString( "measure.title.part2" ) );
        }
        else
        {
            dialog.setSize( 200, 120 );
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
        // This override calls these private one-row helpers rather than the parent's private
        // four-row ones, which a subclass cannot override.
        JPanel p = new JPanel();
        p.setLayout( new GridBagLayout() );

        GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
        gridBagConstraints0.gridx = 0;
        gridBagConstraints0.gridy = 0;
        gridBagConstraints0.anchor = GridBagConstraints.WEST;
        
        p.setBorder( new TitledBorder( title ) );
        JLabel maxName = new JLabel( rmgr.getString( "max.value" ) + selectMax );
        p.add( maxName, gridBagConstraints0 );
        
        // Width follows the dialog size set just before, 200 - 20 = 180 pixels, with height for a
        // single label row.
        p.setPreferredSize( new Dimension( dialog.getWidth() - 20, 45 ) );
        resultPanel.add( p );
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

        p.setBorder( new TitledBorder( title ) );
        // Uses the duration-range maximum, not the selection maximum shown by setResultToPanel1.
        JLabel maxName = new JLabel( rmgr.getString( "max.value" ) + aselectMax );
        p.add( maxName, gridBagConstraints0 );
       
        p.setPreferredSize( new Dimension( dialog.getWidth() - 20, 45 ) );
        resultPanel.add( p );
    }

}
