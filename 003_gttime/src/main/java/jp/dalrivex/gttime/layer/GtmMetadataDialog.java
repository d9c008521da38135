package jp.dalrivex.gttime.layer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapDialog;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows the metadata (gt:metadata) of a GTM layer as a name / value table. Links in the values
 * open in the web browser.
 */
public class GtmMetadataDialog extends T2MapDialog {

	private static final long serialVersionUID = 1L;

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(GtmMetadataDialog.class, T2Map.LOCALE);

	private LayerPlugin layer = null;

	/**
	 * @param owner the main window
	 * @param modal whether the dialog is modal
	 * @param layer the layer of a DatasetGtm
	 */
	public GtmMetadataDialog(T2Map owner, boolean modal, LayerPlugin layer) {
		super(owner, modal);
		this.layer = layer;
		setTitle(rmgr.format("dialog.title", layer.getDataset().getTitle()));
		init();
	}

	private void init() {
		JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.addKeyListener(ka);
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// getDescription gives the href text even where getURL would be null, such as
					// for relative links.
					LayerViewPart.openLink(layer.getBrowser(), e.getDescription());
				}
			}
		});

		StringBuffer sb = new StringBuffer("<html><body><table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">");
		// The dataset of the layer must be a DatasetGtm. Without metadata the table stays empty.
		Element metadata = ((DatasetGtm) layer.getDataset()).getMetadataNode();
		if (metadata != null) {
			appendRows(sb, metadata);
		}
		sb.append("</table></body></html>");
		pane.setText(sb.toString());
		// Moves the caret to the start, so the view opens at the top.
		pane.setCaretPosition(0);

		JButton close = new JButton(rmgr.getString("button.close"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * One row per element without child elements; an element with children becomes a heading row
	 * followed by the rows of its children.
	 */
	private void appendRows(StringBuffer sb, Element parent) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Text and comment nodes are skipped, including the whitespace between elements.
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) n;
			String label = getLabel(e);
			if (hasChildElement(e)) {
				sb.append("<tr><th colspan=\"2\" align=\"left\">").append(label).append("</th></tr>");
				// The nesting depth of the metadata sets the recursion depth.
				appendRows(sb, e);
			} else {
				sb.append("<tr><td valign=\"top\"><b>").append(label).append("</b></td><td>")
					.append(XMLUtil.getElementContentsAsString(e)).append("</td></tr>");
			}
		}
	}

	/**
	 * Text content alone does not count; only element children make a heading row.
	 */
	private boolean hasChildElement(Element e) {
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The text of "label.&lt;local name&gt;" if the bundle has it, else the local name.
	 */
	private String getLabel(Element e) {
		// getLocalName is null for nodes from a parser that is not namespace aware. The node name,
		// with any prefix, is used for both key and label then.
		String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		String key = "label." + name;
		if (rmgr.hasResource(key)) {
			return rmgr.getString(key);
		}
		return name;
	}

	/**
	 * Shows the dialog beside its owner.
	 */
	public void showDialog() {
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
}
