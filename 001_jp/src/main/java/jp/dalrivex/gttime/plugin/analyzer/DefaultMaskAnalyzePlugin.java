/*
 * Keeps each record of one layer whose time span lies within, or optionally overlaps, some record
 * of a mask layer, and publishes the kept records as a new dataset. analyze checks an untyped
 * argument array and hands over to analyzeMask. analyzeMask sorts both record sets, tests every
 * layer record against the mask records and clones the hits. It then moves their XML nodes into
 * one new records document and passes the result to createDataset. One comparator serves both the
 * sorting and the date tests in contains and intersects.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultMaskAnalyzePlugin extends AbstractMaskAnalyzePlugin {
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultMaskAnalyzePlugin.class, T2Map.LOCALE);

	private RecordComparator comparator = new RecordComparator();	

	@Override
	protected JDialog getDialog() {
		return new MaskAnalyzeDialog(getT2Map(), this, MaskAnalyzeDialog.Type.DEFAULT);
	}

	@Override
	public int analyze(final Object... args) {
		LayerData layer = null;
		LayerData mask = null;
		Boolean b = null;
		if (args.length >= 3) {
			if (args[0] instanceof LayerData) {
				layer = (LayerData)args[0];				
			}
			if (args[1] instanceof LayerData) {
				mask = (LayerData)args[1];				
			}
			if (args[2] instanceof Boolean) {
				b = (Boolean)args[2];				
			}
		}
		if ((layer != null) && (mask != null) && (b != null)) {
			return analyzeMask(layer, mask, b);
		} else {
			throw new IllegalArgumentException("Argument mismatched analyzeMask(LayerData, LayerData, Boolean) .");
		}
	}

	/**
	 * Returns the count of layer records kept, which is 0 when either layer has no records, and in
	 * that case no dataset is made.
	 */
	public int analyzeMask(final LayerData layer, final LayerData mask, final Boolean b) {
		Set<Record> set = new HashSet<Record>();
		Record[] rs1 = null;
		Record[] rs2 = null;
		if ((layer != null) && layer.getDataset().hasRecords()) {
			rs1 = layer.getDataset().getRecords(layer.getGroup());
			Arrays.sort(rs1, comparator);
		}
		if ((mask != null) && mask.getDataset().hasRecords()) {
			rs2 = mask.getDataset().getRecords(mask.getGroup());
			Arrays.sort(rs2, comparator);
		}
		if ((rs1 != null) && (rs2 != null)) {
			String type = layer.getType();
			//maskのlayerのタイプと同じタイプだけの場合
			boolean isMask = getMaskLayerType().equalsIgnoreCase(type);
			for (Record r1: rs1) {
				for (Record r2: rs2) {
					// The mask record is passed first, so this asks whether the mask span holds
					// the layer span.
					boolean judge = contains(r2, r1, !isMask);
					if (!judge && b) {
						judge = intersects(r2, r1);
					}
					if (judge) {
						set.add(r1);
						break;
					}
				}
			}

			if (set.size() > 0) {
				// RecordCloner deep-copies each node, so adopting below moves the copy and leaves
				// the source dataset's document as it was.
				Record[] results = RecordCloner.clone(set);
				if (results.length > 0) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					DocumentBuilder builder = null;
					try {
						builder = dbf.newDocumentBuilder();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					Document doc = builder.newDocument();
					Element root = doc.createElementNS("http://www.dalrivex.jp/ns/spacetime/2006/11", "records");
					doc.appendChild(root);

					for (Record r: results) {
						Node n = r.getNode();
						if (n == null) {
							continue;
						}
						// Root attributes are copied from the source document before adoptNode
						// changes the node's owner.
						Element root0 = n.getOwnerDocument().getDocumentElement();
						r.setAttributeToRootElement(root0, root);
						n = doc.adoptNode(n);
						r.setNode(n);
						root.appendChild(n);
						try {
							String uri = Utilities.getUri(layer.getDataset().getRdfBase());
							r.createRdfSameAsEvent(uri);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}

				createDataset(getTitle(layer, mask, b), type, results);
			}
		}
		return set.size();
	}

	private boolean contains(final Record r1, final Record r2, final boolean b) {
		JulianDate ds1 = r1.getStartDatetime();
		JulianDate de1 = r1.getEndDatetime();
		JulianDate ds2 = r2.getStartDatetime();
		JulianDate de2 = r2.getEndDatetime();

		int c1 = comparator.compare(ds1, ds2);
		int c2 = comparator.compare(de1, de2);

		// Example with mask 10..20: layer 10..15 gives c1 = 0 and c2 > 0, so it passes when
		// inclusive but fails when strict.
		return (b ? ((c1 <= 0) && (c2 >= 0)) : ((c1 < 0) && (c2 > 0)));
	}

	private boolean intersects(final Record r1, final Record r2) {
		boolean b = false;
		JulianDate ds1 = r1.getStartDatetime();
		JulianDate de1 = r1.getEndDatetime();
		JulianDate ds2 = r2.getStartDatetime();
		JulianDate de2 = r2.getEndDatetime();

		// Overlap needs a positive length: mask 5..12 with layer 10..20 overlaps because 12 > 10,
		// but mask 5..10 does not.
		if (comparator.compare(ds1, ds2) > 0) {
			b = comparator.compare(ds1, de2) < 0;
		} else {
			b = comparator.compare(de1, ds2) > 0;
		}
		return b;
	}
	
	private String getTitle(final LayerData layer, final LayerData mask, final Boolean b) {
		String note = (b ? rmgr.getString("title.format.note") : "");
		return rmgr.format("title.format", layer.getName(), mask.getName(), note);
	}
}
