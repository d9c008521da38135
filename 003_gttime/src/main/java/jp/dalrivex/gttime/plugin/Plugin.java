package jp.dalrivex.gttime.plugin;

/**
 * <p>Marker interface for plugins.</p>
 * 
 *
 */
public interface Plugin {

}
