/*
 * Base for plugins that analyse a project and add the datasets they return to it. init stores the
 * window, then clears hit flags across the whole project tree through removeHit, then hands the
 * project to the subclass's analize. Each returned dataset is added to the project and the window
 * is told to update. When nothing comes back, the window is instead forced to repaint and rebuild
 * its layer list. removeHit reads the t2map field, so init must assign it before calling
 * removeHit.
 */
package jp.dalrivex.gttime.plugin;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プロジェクトを解析し新しいデータセットを生成する機能により継承される
 * 抽象クラスです。
 *
 */
public abstract class AnalizePlugin implements Plugin {
    private static Log log = LogFactory.getLog(AnalizePlugin.class);
    /**
     * 親となっているウィンドウへの参照です。
     */
    private T2Map t2map;

    /**
     * プロジェクト、親ウィンドウの参照をこのプラグインに設定し、プラグイン
     * オブジェクトの初期化を行います。
     * @param t2map エントリポイントもしくは自身を起動している親ウィンドウ
     * @param project 解析対象となるプロジェクト
     */
    public void init(T2Map t2map, ProjectIF project) {
        this.t2map = t2map;
        // removeHit runs before analize, so the subclass sees a project in which no record is
        // flagged as hit.
        DatasetIF[] ds = analize(removeHit(project));
        // A null result or a null first element counts as no change and takes the repaint branch.
        if (ds != null && ds[0] != null) {
            for (int i = 0; i < ds.length; i++) {
                try {
                    project.addDataset(ds[i]);
                } catch (ProjectException e) {
                    // A dataset the project refuses is logged and skipped; the remaining datasets
                    // are still added and updateProject still runs.
                    log.fatal(e.getMessage(), e);
                }
            }
            getT2Map().updateProject(project);
        } else {
            // 変更が無い場合の描画強制
            if (t2map != null && getT2Map().getTree() != null) {
                t2map.setForcePaint();
                t2map.getTree().rebuildLayerList();
            }
        }
    }

    /**
     * 親となっているメインウィンドウを返します。
     * @return 親となっているメインウィンドウ
     */
    protected T2Map getT2Map() {
        return this.t2map;
    }

    /**
     * インストールされている全てのプラグインを管理しているマネージャです。
     * @return プラグインマネージャ
     */
    protected PluginManager getPluins() {
        return T2Map.getPluginManager();
    }

    /**
     * プロジェクトに含まれる全てのレコードのヒットフラグを消去し、同時に
     * プロジェクトの参照を返します。
     * @param project プロジェクト
     * @return マスク部分の無いプロジェクト
     */
    protected ProjectIF removeHit(ProjectIF project) {
        log.debug("Remove hit flags.");
        // A null project is returned as is, which also ends the recursion on null child entries.
        if (project == null) {
            return project;
        }
        t2map.getTimeAxisData();
        DatasetIF[] ds = project.getDatasets();
        for (int i = 0; i < ds.length; i++) {
            // Only records currently flagged as hit are fetched and cleared, one dataset at a
            // time.
            Record[] recors = ds[i].getHitRecords();
            for (int j = 0; j < recors.length; j++) {
                recors[j].setHit(false);
            }
        }
        // Child projects are cleared recursively, so the whole tree ends up with no hit records; a
        // null child array is skipped.
        ProjectIF[] projects = project.getProjects();
        if (projects != null) {
            for (int i = 0; i < projects.length; i++) {
                removeHit(projects[i]);
            }
        }
        return project;
    }

    /**
     * 解析を行い、新しいデータセットを返します。
     * @param project 解析対象のプロジェクト
     * @return 新しいデータセット
     */
    abstract protected DatasetIF[] analize(ProjectIF project);
}
