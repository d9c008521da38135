package jp.dalrivex.gttime.plugin.printer;

import java.awt.Dimension;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.ImageOutputPlugin;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.time.TimeAxisIF;

/**
 * Abstract Image output plugin
 * 
 */
public abstract class AbstractImageOutputPlugin implements ImageOutputPlugin {

    // T2Map instance
    private T2Map t2map;

    /**
     * Initialize plugin
     * 
     * @param t2map
     */
    public void initPlugin(T2Map t2map) {
        // The T2Map is stored before the subclass hook runs, so getT2Map() already works inside
        // initPlugin().
        this.t2map = t2map;
        initPlugin();
    }

    /**
     * Initialize plugin
     */
    protected abstract void initPlugin();

    /**
     * Get T2Map instance
     * 
     * @return
     */
    protected T2Map getT2Map() {
        // Null until initPlugin(T2Map) has been called.
        return t2map;
    }

    /**
     * Output layer displayed image
     */
    public abstract void output();

    /**
     * Get layer datas
     * 
     * @return
     */
    public abstract LayerData[] getLayerDatas();

    /**
     * Get time axis data
     * 
     * @return
     */
    public abstract TimeAxisIF getTimeAxisData();

    /**
     * Get writer file suffixes
     * 
     * @return
     */
    public abstract String[] getWriterFileSuffixes();

    /**
     * Get LayerView size
     * 
     * @return
     */
    public abstract Dimension getLayerViewSize();

    /**
     * Print out Layer image
     * 
     * @param axis
     *            time axis
     * @param data
     *            layer image data
     * @return result
     */
    public abstract boolean printImage(TimeAxisIF axis, LayerData[] data);

    /**
     * Write out
     * 
     * @param axis
     *            time axis
     * @param data
     *            layer image data
     * @param type
     *            file type
     * @return result
     */
    public abstract boolean writeImageFile(TimeAxisIF axis, LayerData[] data, String type);

    /**
     * Copy layer image to clipboard
     * 
     * @param axis
     *            time axis
     * @param data
     *            layer image data
     * @return result
     */
    public abstract boolean copyToClipboard(TimeAxisIF axis, LayerData[] data);

    /**
     * Print preview
     * 
     * @param axis
     *            time axis
     * @param data
     *            layer image data
     */
    public abstract void previewImage(TimeAxisIF axis, LayerData[] data);
}
