/*
 * Shows a dialog with two tabs. Local holds a file chooser limited by ProjectFileFilter to
 * directories and .tms or .gts files, and Remote holds an empty red panel. The chooser's action
 * listener records the picked file's absolute path and hides the dialog. The caller reads getPath
 * afterwards, where an empty string means nothing was chosen.
 */
package jp.dalrivex.gttime.utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

import jp.dalrivex.gttime.T2MapDialog;
import jp.dalrivex.gttime.T2MapFileChooser;

public class RemoteAndLocalFileChooser extends T2MapDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty and is reset to empty on any non-approve action, so a cancelled dialog reports
	 * "".
	 */
	private String path = "";

	public String getPath() {
		return path;
	}

	public RemoteAndLocalFileChooser(Frame owner, boolean modal) {
		super(owner, modal);
		this.setTitle("開く");
		this.setSize(750, 480);
		final JTabbedPane tabbedpane = new JTabbedPane();
		final JFileChooser chooser = new T2MapFileChooser();
		chooser.setFileFilter(new ProjectFileFilter());
		chooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String action = e.getActionCommand();
				if (action.equals(JFileChooser.APPROVE_SELECTION)) {
					// Approving with no selected file leaves the dialog open and the path
					// unchanged.
					if (chooser.getSelectedFile() != null) {
						path = chooser.getSelectedFile().getAbsolutePath();
						setVisible(false);
					}
				} else {
					path = "";
					setVisible(false);
				}
			}
		});
		chooser.setOpaque(true);
		tabbedpane.addTab("Local", chooser);
		final JPanel p = new JPanel();
		p.setBackground(Color.red);
		tabbedpane.addTab("Remote", p);
		this.getContentPane().add(tabbedpane, BorderLayout.CENTER);
	}

	static class ProjectFileFilter extends FileFilter {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				return true;
			}
			String extension = getExtension(file.getName()).toLowerCase();
			if (extension != null) {
				if (extension.equals("tms") == true) {
					return true;
				} else if (extension.equals("gts") == true) {
					return true;
				}
			}
			return false;
		}

		//The description of this filter
		@Override
		public String getDescription() {
			return "GTS / ECAI Project file";
		}

		private String getExtension(String name) {
			// Takes the text after the last dot, or the whole name when there is none, since -1 +
			// 1 is 0. For example, "map.v2.GTS" gives "gts" after lowercasing and is accepted,
			// while "README" gives "readme" and is rejected.
			int x = name.lastIndexOf('.') + 1;
			return name.substring(x);
		}
	}


}
