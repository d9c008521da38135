/*
 * Builds the time scale layer's preference panel: it names the panel from a localized string and
 * moves five setting groups (font, main scale, sub scale, background color, data reduction)
 * between the panel and stored values. The global methods pass the key "TimeScaleLayer.type" to
 * inherited helpers, while the per-layer methods pass a PropertiesIF through the same five groups
 * in the same order.
 */
package jp.dalrivex.gttime.plugin.layer;

import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ユーザープリファレンスパネル
 * TimeScaleLayerを一般的設定と個別処理が含まれる
 */
public class TimeScaleLayerPluginPreferences extends BaseLayerPluginPreferences
{

    /**
     * Resource lookup bound to this class and the application locale; it supplies the panel title.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(
             TimeScaleLayerPluginPreferences.class, T2Map.LOCALE );

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog( TimeScaleLayerPluginPreferences.class );

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init()
    {
        super.init();
        // The base setup runs first, and the name set afterwards is the localized "layer.title"
        // string.
        setName( rmgr.getString( "layer.title" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initValue()
    {
        super.initValue();
        // All five steps share one try block, so an XPathExpressionException from any step skips
        // the steps after it and is only logged.
        try
        {
        	String type = "TimeScaleLayer.type";
            initFont( type );
            initScaleMain( type );
            initScaleSub( type );
            initBackgroundColor( type );
            initDataReduction( type );
        }
        catch ( XPathExpressionException e )
        {
            log.fatal( e.getMessage(), e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save()
    {
        // As in initValue, a failure in one save step leaves the later groups unsaved for this
        // call.
        try
        {
        	String type = "TimeScaleLayer.type";
            saveFont( type );
            saveScaleMain( type );
            saveScaleSub( type );
            saveBackgroundColor( type );
            saveDataReduction( type );
        }
        catch ( XPathExpressionException e )
        {
            log.fatal( e.getMessage(), e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initValueForLayer( PropertiesIF properties )
    {
        // No checked exception is handled here; the five groups are read straight from the given
        // properties.
        initFontForLayer( properties );
        initScaleMainForLayer( properties );
        initScaleSubForLayer( properties );
        initBackgroundColorForLayer( properties );
        initDataReductionForLayer( properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveForLayer( PropertiesIF properties )
    {
        saveFontForLayer( properties );
        saveScaleMainForLayer( properties );
        saveScaleSubForLayer( properties );
        saveBackgroundColorForLayer( properties );
        saveDataReductionForLayer( properties );
    }

}
