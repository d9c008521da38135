/*
 * Builds a flat list of LayerData items, one per dataset in a project tree, and then copies
 * heights and visibility from the layer view onto them. getList walks the projects recursively
 * through setList, naming each dataset after its title followed by its ancestor project titles.
 * The second setSize pass matches each LayerPlugin component in the view's layer list to an item
 * by dataset equality. Items start with zero size and not visible, so a dataset that has no
 * matching layer stays hidden with zero height.
 */
package jp.dalrivex.gttime.plugin.printer;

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
import jp.dalrivex.gttime.plugin.analyzer.DatasetList;
import jp.dalrivex.gttime.tree.TreeCheckNode;

/**
 * DatasetList for {@link jp.dalrivex.gttime.plugin.ImagePrinterPlugin}.
 */
public class DatasetListForImagePrinter extends DatasetList {

    private static final String NAME_SEPARATOR = " / ";

    /**
     * LayerData for DatasetListForImagePrinter.
     */
    public class Item implements LayerData {

        /**
         * Display name without the group suffix; setList builds it as the dataset title plus the
         * ancestor project titles.
         */
        private String name;
        private String group;
        private String type;
        private DatasetIF dataset;
        private Dimension size;
        /**
         * Starts false and is set only by the layer-matching pass in the outer class.
         */
        private boolean visible;
        /**
         * Backs isDrawTimeAxis; nothing in this class sets it, so it stays false until a caller
         * sets it.
         */
        private boolean scale;

        private Item(DatasetIF dataset, String name, String type, String group) {
            this.dataset = dataset;
            this.name = name;
            this.type = type;
            this.group = group;
            setSize(new Dimension());
        }

        public String getGroup() {
            return group;
        }

        public String getName() {
            // Appends the group in full-width parentheses only when the group is non-empty.
            // setList always passes "", so names built here come back unchanged.
            String n = name;
            String g = getGroup();
            if (g != null && g.length() > 0) {
                n += "（" + g + "）";
            }
            return n;
        }

        public String getType() {
            return type;
        }

        public DatasetIF getDataset() {
            return dataset;
        }

        public Dimension getSize() {
            return size;
        }

        /**
         * A null argument is replaced by an empty Dimension so that the width and height accessors
         * never dereference null. The object passed in is kept as is, not copied.
         */
        public void setSize(Dimension d) {
            size = d != null ? d : new Dimension();
        }

        public int getWidth() {
            return size.width;
        }

        public void setWidth(int width) {
            size.width = width;
        }

        public int getHeight() {
            return size.height;
        }

        public void setHeight(int height) {
            size.height = height;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean b) {
            visible = b;
        }

        public boolean isDrawTimeAxis() {
            return scale;
        }

        public void setDrawTimeAxis(boolean b) {
            scale = b;
        }

        public String toString() {
            return getName();
        }
    }

    /**
     * Create LayerData List.
     * 
     * @param p ProjectIF
     * @return List<LayerData>
     */
    public static List<LayerData> getList(ProjectIF p) {
        return getList(p, null);
    }

    /**
     * Create LayerData List.
     * 
     * @param p ProjectIF
     * @param part LayerViewPart
     * @return List<LayerData>
     */
    public static List<LayerData> getList(ProjectIF p, LayerViewPart part) {
        List<LayerData> list = new ArrayList<LayerData>();
        DatasetListForImagePrinter dl = new DatasetListForImagePrinter();
        // The root is given no name, so datasets directly in the root project get only their own
        // title and the root's title never appears.
        dl.setList(list, p, null);
        // A null part skips sizing entirely, leaving every item at zero height and not visible.
        dl.setSize(list, part);
        return list;
    }

    /**
     * For a child, the name is its title plus the parent's suffix, so the innermost project comes
     * first. Dataset D in project C, which is under the root, becomes "D / C". D in grandchild G
     * under C becomes "D / G / C".
     */
    private void setList(List<LayerData> list, ProjectIF p, String name) {
        if (p != null) {
            DatasetIF[] datas = p.getDatasets();
            ProjectIF[] childs = p.getProjects();
            StringBuffer buf = new StringBuffer();
            if (name != null) {
                buf.append(NAME_SEPARATOR).append(name);
            }
            if (datas != null) {
                for (DatasetIF d : datas) {
                    // buf holds either nothing (root) or " / " plus the accumulated project names.
                    String s = d.getTitle() + buf.toString();
                    list.add(new Item(d, s, d.getLayerType(), ""));
                }
            }
            if (childs != null) {
                for (ProjectIF c : childs) {
                    setList(list, c, c.getTitle() + buf.toString());
                }
            }
        }
    }

    private void setSize(List<LayerData> list, LayerViewPart part) {
        if (part != null) {
            if (part.getLayerList().getComponentCount() > 0) {
                Component parent = part.getLayerList();
                for (Component c : ((Container) parent).getComponents()) {
                    // Only components that are LayerPlugin instances contribute sizes; any other
                    // child component of the layer list is ignored.
                    if (c instanceof LayerPlugin) {
                        setSize(list, (LayerPlugin) c);
                    }
                }
            }
        }
    }

    private void setSize(List<LayerData> list, LayerPlugin layer) {
        TreeCheckNode node = layer.getTreeCheckNode();
        if (node != null) {
            Object o = node.getUserObject();
            if (o instanceof DatasetIF) {
                for (LayerData d : list) {
                    // Only the first item with an equal dataset is updated, because of the break.
                    // A dataset listed twice therefore has only its first item sized.
                    if (d.getDataset().equals((DatasetIF) o)) {
                        // Height is the larger of the on-screen layer height and the dataset's
                        // configured layer height. For example, a layer 40 px high with a
                        // configured 60 gives 60. Width is never set here and stays 0.
                        d.setHeight(Math.max(layer.getHeight(), d.getDataset().getProperties().getLayerHeight().intValue()));
                        d.setVisible(layer.isVisible());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Create LayerData Array.
     * 
     * @param p ProjectIF
     * @param part LayerViewPart
     * @return LayerData[]
     */
    public static LayerData[] getArray(ProjectIF p, LayerViewPart part) {
        // The array's runtime type is Item[], which works because every element added by setList
        // is an Item.
        return getList(p, part).toArray(new Item[0]);
    }
}
