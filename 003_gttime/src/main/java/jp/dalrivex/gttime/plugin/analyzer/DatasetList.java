/*
 * Flattens a project tree into LayerData items, one per dataset group. It can then overlay heights
 * and visibility from a layer panel. setList walks the tree depth-first: a project's own datasets
 * come first, then its child projects. Titles get the chain of child project titles as a suffix.
 * setSize then checks each LayerPlugin directly under the panel's layer list. It finds the first
 * item whose dataset equals that plugin's tree node object and copies height and visibility onto
 * it.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.layer.LayerViewPart;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.tree.TreeCheckNode;

/**
 * データセットリスト取得
 * 
 */
public class DatasetList {

    private static final String NAME_SEPARATOR = " / ";

    /**
     * A non-static inner class with a private constructor, so only a DatasetList instance creates
     * Items.
     */
    public class Item implements LayerData {
        private String name;
        private String group;
        private String type;
        private DatasetIF dataset;
        /**
         * Never null: the constructor and setSize both replace null with an empty Dimension.
         * setSize stores the caller's object itself, and the width and height setters change it in
         * place.
         */
        private Dimension size;
        private boolean visible;
        private boolean scale;

        private Item(DatasetIF dataset, String name, String type, String group) {
            super();
            this.dataset = dataset;
            this.name = name;
            this.type = type;
            this.group = group;
            this.setSize(new Dimension());
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getGroup()
         */
        @Override
        public String getGroup() {
            return this.group;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getName()
         */
        @Override
        public String getName() {
            String n = this.name;
            String g = this.getGroup();

            // nameにgroupを追加する
            if ((g != null) && (g.length() > 0)) {
                // Example: name "Rain / P1" with group "A" gives "Rain / P1（A）" with full-width
                // parentheses. A null or empty group leaves the name unchanged.
                n = n + "（" + g + "）";
            }
            return n;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getType()
         */
        @Override
        public String getType() {
            return this.type;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getDataset()
         */
        @Override
        public DatasetIF getDataset() {
            return this.dataset;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getSize()
         */
        @Override
        public Dimension getSize() {
            return this.size;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#setSize(java.awt.Dimension)
         */
        @Override
        public void setSize(Dimension size) {
            this.size = (size != null) ? size : new Dimension();
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getWidth()
         */
        @Override
        public int getWidth() {
            return this.size.width;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#setWidth(int)
         */
        @Override
        public void setWidth(int width) {
            this.size.width = width;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#getHeight()
         */
        @Override
        public int getHeight() {
            return this.size.height;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#setHeight(int)
         */
        @Override
        public void setHeight(int height) {
            this.size.height = height;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#isVisible()
         */
        @Override
        public boolean isVisible() {
            return this.visible;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#setVisible(boolean)
         */
        @Override
        public void setVisible(boolean b) {
            this.visible = b;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#isDrawTimeAxis()
         */
        @Override
        public boolean isDrawTimeAxis() {
            // The scale field backs the time-axis flag and defaults to false.
            return this.scale;
        }

        /* (非 Javadoc)
         * @see jp.dalrivex.gttime.plugin.LayerData#setDrawTimeAxis(boolean)
         */
        @Override
        public void setDrawTimeAxis(boolean b) {
            this.scale = b;
        }

        @Override
        public String toString() {
            return this.getName();
        }
    }

    public static List<LayerData> getList(ProjectIF p) {
        return getList(p, null);
    }

    public static List<LayerData> getList(ProjectIF p, LayerViewPart part) {
        List<LayerData> list = new ArrayList<LayerData>();
        DatasetList dl = new DatasetList();

        // The root gets a null name, so its own title is never appended to its datasets.
        dl.setList(list, p, null);

        // レイヤパネルのデータを反映
        dl.setSize(list, part);

        return list;
    }

    private void setList(List<LayerData> list, ProjectIF p, String name) {
        if (p != null) {
            DatasetIF[] datas = p.getDatasets();
            ProjectIF[] childs = p.getProjects();
            // buf holds this level's suffix. Example: root → P1 → P2. In P1 the suffix is " / P1",
            // giving "Title / P1". P2 is called with name "P2 / P1", so its datasets become "Title
            // / P2 / P1", innermost project first.
            StringBuffer buf = new StringBuffer();

            if (name != null) {
                buf.append(NAME_SEPARATOR).append(name);
            }
            if (datas != null) {

                // データセットのグループごとに項目を追加
                for (DatasetIF d : datas) {
                    // A dataset whose group list is empty adds no items at all.
                    List<String> groups = d.getGroups();

                    for (String group : groups) {
                        String s = d.getTitle() + buf.toString();
                        list.add(new Item(d, s, d.getLayerType(), group));
                    }
                }
            }
            if (childs != null) {
                for (ProjectIF c : childs) {
                    this.setList(list, c, c.getTitle() + buf.toString());
                }
            }
        }
    }

    /**
     * リストの項目を再設定する。
     * 
     * @param list レイヤデータリスト
     * @param part レイヤパネル
     */
    private void setSize(List<LayerData> list, LayerViewPart part) {
        // Only components directly under the layer list are checked. LayerPlugins nested deeper
        // are not found.
        if ((part != null) && (part.getLayerList().getComponentCount() > 0)) {
            Component parent = part.getLayerList();

            // 子コンポーネントを検査
            for (Component c : ((Container) parent).getComponents()) {
                if (c instanceof LayerPlugin) {
                    this.setSize(list, (LayerPlugin) c);
                }
            }
        }
    }

    private void setSize(List<LayerData> list, LayerPlugin layer) {

        // datasetが合致すればサイズを再設定
        TreeCheckNode node = layer.getTreeCheckNode();

        if (node != null) {
            Object o = node.getUserObject();

            if (o instanceof DatasetIF) {
                for (LayerData d : list) {
                    // Matching uses the dataset's equals, and the break updates only the first
                    // match. For a dataset with several groups, only its first group's item gets
                    // the panel values. Unmatched items keep height 0 and visible false.
                    if (d.getDataset().equals((DatasetIF) o)) {
                        int h1 = layer.getHeight();
                        int h2 = d.getDataset().getProperties().getLayerHeight().intValue();
                        // The larger value wins. Example: panel height 80 and property height 120
                        // give 120.
                        d.setHeight(Math.max(h1, h2));
                        d.setVisible(layer.isVisible());
                        break;
                    }
                }
            }
        }
    }

    public static LayerData[] getArray(ProjectIF p) {
        return getArray(p, null);
    }

    public static LayerData[] getArray(ProjectIF p, LayerViewPart part) {
        // The array's runtime type is Item[], which is fine because setList only adds Items.
        return getList(p, part).toArray(new Item[0]);
    }
}
