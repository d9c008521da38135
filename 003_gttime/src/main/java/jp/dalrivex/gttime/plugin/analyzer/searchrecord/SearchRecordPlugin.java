/*
 * Opens the record search dialog for the loaded project and returns the result datasets. analize
 * clears the result field, builds a SearchRecordDialog that receives this plugin, and returns that
 * field afterwards. The field is the only state shared with other callers: setResult fills it, and
 * it stays null when no project is open or nothing was set.
 */
package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import javax.swing.JOptionPane;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.AnalizePlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * データセットのレコードを検索する解析プラグインです.
 */
public class SearchRecordPlugin extends AnalizePlugin{
	private static Log logger = LogFactory.getLog(SearchRecordPlugin.class);
	/** リソースマネージャ. */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	/** 結果データセット. */
	private DatasetIF[] result = null;

	/**
	 * 結果データセットを設定します.
	 * @param result 結果データセット
	 */
	public void setResult(DatasetIF[] result) {
		this.result = result;
	}

	/**
	 * T2Mapインスタンスを取得します.
	 * @return T2Mapインスタンス
	 */
	@Override
	public T2Map getT2Map(){
		return super.getT2Map();
	}

	/**
	 * プラグインマネージャーオブジェクトを取得します.
	 * @return PluginManagerオブジェクト
	 */
	public PluginManager getPluginManager(){
		// Makes the inherited plugin manager public; SearchService.getLayerNames uses it to list
		// the registered layer plugins.
		return super.getPluins();
	}

	/**
	 * 検索ダイアログを表示し、結果データセットを返します.
	 * @param project 解析プロジェクト
	 * @return 結果データセット
	 */
	@Override
	public DatasetIF[] analize(ProjectIF project) {
		logger.debug("start");
		// Clear the field first, so a result left from an earlier call is not returned when this
		// call sets nothing.
		setResult(null);
		if(T2Map.getProject() != null){
			new SearchRecordDialog(getT2Map(), true, this, getT2Map().getDurations());
		}else{
			// With no project, only a warning is shown and null is returned.
			JOptionPane.showMessageDialog(getT2Map()
					, rmgr.getString("warn.output.message"), rmgr.getString("function.title"), JOptionPane.WARNING_MESSAGE);
		}
		return result;
	}

}
