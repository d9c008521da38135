/*
 * Builds a preferences panel for general application settings and writes them back when saved:
 * plugin directories, a web browser executable path, the display locale, JVM heap sizes and three
 * boolean flags. init clears the panel and rebuilds each section from T2Map.properties, except the
 * heap section, which is read from a launch script in the parent of the working directory. Section
 * panels and input widgets are kept in fields so that save can later walk their children and read
 * the edited values. save stores strings and booleans in T2Map.properties and rewrites the
 * -Xms/-Xmx options inside the launch scripts, so init must have run before save.
 */
package jp.dalrivex.gttime.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapMenuBar;
import jp.dalrivex.gttime.plugin.PluginPreferences;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeneralPreferences extends PluginPreferences {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(GeneralPreferences.class);
	/**
	 * rmgr supplies this panel's own strings, while rmgrmb supplies menu bar strings, used here
	 * only for the save section's title.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(GeneralPreferences.class, T2Map.LOCALE);
	private static PluginResourceManager rmgrmb = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);
	
	/**
	 * Keys under which each setting is read from and written to T2Map.properties.
	 */
	private static final String PLUGIN_DIR = "jp.dalrivex.gttime.T2Map.PLUGIN_DIR";
	private static final String WEBBROWSER_PATH = "jp.dalrivex.gttime.plugin.LayerPlugin.WEBBROWSER_PATH";
	private static final String LOCALE = "jp.dalrivex.gttime.T2Map.LOCALE";
	private static final String SHOW_OPEN_CLOSE = "jp.dalrivex.gttime.T2Map.SHOW_OPEN_CLOSE";
	private static final String SHOW_ALERT_ON_SAVE = "jp.dalrivex.gttime.T2Map.SHOW_ALERT_ON_SAVE";
	private static final String SAVE_REMOTE_FILE_ALWAYS = "jp.dalrivex.gttime.T2Map.SAVE_REMOTE_FILE_ALWAYS";
	/**
	 * Plugin directory section, whose last child is always the row holding the plus button.
	 */
	private JPanel panel1;
	private JPanel browserpanel;
	private JPanel localepanel;
	private JPanel memorypanel;
	/**
	 * Both spinners stay null when no heap values were found, and save skips the script rewrite in
	 * that case.
	 */
	private JSpinner minSpinner;
	private JSpinner maxSpinner;
	private JCheckBox showOpenCloseEdgeCheckBox;
	private JCheckBox saveCheckBox;
	private JCheckBox saveRemoteFileCheckBox;
	
	/**
	 * removeAll lets init run again, as initValue does, without stacking duplicate sections;
	 * preferred sizes are set after the getter calls because those calls assign panel1,
	 * browserpanel and localepanel.
	 */
	protected void init ( ) {
		this.removeAll();
		log.debug("Initialize GeneralPreferences. : " + T2Map.LOCALE );
		this.setName(rmgr.getString("title"));
		
		this.add(getPluginDirPropPanel());
		this.add(getBrowserPropPanel());
		this.add(getLocalePropPanel());
		panel1.setPreferredSize(new Dimension(400,88));
		browserpanel.setPreferredSize(new Dimension(400,60));
		localepanel.setPreferredSize(new Dimension(400,60));
		
		String [] vals = getMemorySetting();
		// vals is null when no launch script exists, and an element is null when its -Xms or -Xmx
		// option is missing, so the heap section appears only when both numbers were found.
		if ( vals != null && vals[0] != null && vals[1] != null ) {
			this.add(getMemoryPropPanel(Integer.parseInt(vals[0]),Integer.parseInt(vals[1])));
			memorypanel.setPreferredSize(new Dimension(400,60));
		}
		this.add(getShowOpenCloseEdgePanel());
		this.add(getSavePanel());
	}
	private JPanel getSavePanel () {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
		panel.setBorder(new TitledBorder(rmgrmb.getString("menu.file.save")));
		// Each checkbox starts from its stored boolean, and the matching save method writes its
		// state back as "true" or "false".
		this.saveCheckBox = new JCheckBox(rmgr.getString("not.show.alert.for.save"),
				T2Map.properties.getBoolean(SHOW_ALERT_ON_SAVE));
		panel.add(this.saveCheckBox);
		this.saveRemoteFileCheckBox = new JCheckBox(rmgr.getString("save.remote.faile.always"),
				T2Map.properties.getBoolean(SAVE_REMOTE_FILE_ALWAYS));
		panel.add(this.saveRemoteFileCheckBox);
		panel.setPreferredSize(new Dimension(400,100));
		return panel;
	}
	private JPanel getShowOpenCloseEdgePanel () {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,  javax.swing.BoxLayout.X_AXIS));
		panel.setBorder(new TitledBorder(rmgr.getString("display.setting.name")));
		this.showOpenCloseEdgeCheckBox = new JCheckBox(rmgr.getString("show.open.close.edge"),
				T2Map.properties.getBoolean(SHOW_OPEN_CLOSE));
		panel.add(this.showOpenCloseEdgeCheckBox);
		panel.setPreferredSize(new Dimension(400,60));
		return panel;
	}
	/**
	 * Builds two linked spinners in megabytes with a step of 32. The min spinner ranges from 256
	 * (or the current min, if lower) to the current max, and the max spinner from the current min
	 * to 2048 (or the current max, if higher).
	 */
	private JPanel getMemoryPropPanel ( int min, int max ) {
		this.memorypanel = new JPanel();
		memorypanel.setLayout(new BoxLayout (memorypanel, javax.swing.BoxLayout.X_AXIS));
		memorypanel.setBorder(new TitledBorder(rmgr.getString("memory.name")));
		JLabel minLabel = new JLabel(rmgr.getString("memory.min.name"));
		// Lowering the floor to min keeps the starting value inside the model; for example min 128
		// gives a range of 128 up to max, while min 512 gives 256 up to max.
		minSpinner = new JSpinner(
				new SpinnerNumberModel(min,Math.min(256,min),max,32));
		((JSpinner.NumberEditor)minSpinner.getEditor()).getTextField().setEditable(false);
		JLabel unitLabel1 = new JLabel(rmgr.getString("memory.unit.name")+", ");
		JLabel maxLabel = new JLabel(rmgr.getString("memory.max.name"));
		maxSpinner = new JSpinner(
				new SpinnerNumberModel(max,min,Math.max(2048,max),32));
		((JSpinner.NumberEditor)maxSpinner.getEditor()).getTextField().setEditable(false);
		JLabel unitLabel2 = new JLabel(rmgr.getString("memory.unit.name"));
		// The two listeners keep min no greater than max. Raising min to 512 lifts the max
		// spinner's floor to 512, and lowering max to 1024 caps the min spinner at 1024.
		minSpinner.addChangeListener(
			new ChangeListener () {
				public void stateChanged ( ChangeEvent e ) {
					SpinnerNumberModel model = (SpinnerNumberModel) maxSpinner.getModel();
					model.setMinimum((Integer)((JSpinner)e.getSource()).getValue());
				}
			});
		maxSpinner.addChangeListener(
				new ChangeListener () {
					public void stateChanged ( ChangeEvent e ) {
						SpinnerNumberModel model = (SpinnerNumberModel) minSpinner.getModel();
						model.setMaximum((Integer)((JSpinner)e.getSource()).getValue());
					}
				});
		memorypanel.add(minLabel);
		memorypanel.add(minSpinner);
		memorypanel.add(unitLabel1);
		memorypanel.add(maxLabel);
		memorypanel.add(maxSpinner);
		memorypanel.add(unitLabel2);
		
		return this.memorypanel;
	}
	/**
	 * Searches the parent of the working directory for any of four script names and reads only the
	 * first file in listFiles order. A later matching line overwrites an earlier value, so the
	 * last -Xms and -Xmx occurrences win. The result is null when no script is found; after a read
	 * error it is the array as filled so far.
	 */
	private String[] getMemorySetting () {
		String [] vals = null;
		
		File [] execFiles = new File(".")
			.getAbsoluteFile()
			.getParentFile()
			.listFiles(new FilenameFilter () {
					public boolean accept ( File dir, String name ) {
						if ( name.equals("gt-time.cmd") ||
							 name.equals("gt-time.sh") ||
							 name.equals("hutime.cmd") ||
							 name.equals("hutime.sh")) {
							return true;
						}
						return false;
					}
			});
			
		if ( execFiles.length > 0 ) {
			vals = new String [2];
			String regex1 = "-Xms[0-9]+m";
			Pattern p1 = Pattern.compile(regex1);
			String regex2 = "-Xmx[0-9]+m";
			Pattern p2 = Pattern.compile(regex2);
			try {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(execFiles[0])));
				String line;
				while ( (line = in.readLine()) != null ) {
					Matcher m1 = p1.matcher(line);
					if ( m1.find() ) {
						String matchstr = m1.group();
						// substring(4, length-1) strips the "-Xms" prefix and the trailing "m", so
						// "-Xms256m" becomes "256".
						vals[0] = matchstr.substring(4, matchstr.length()-1);
					}
					Matcher m2 = p2.matcher(line);
					if ( m2.find() ) {
						String matchstr = m2.group();
						vals[1] = matchstr.substring(4,matchstr.length()-1);
					}
				}
				in.close();
				return vals;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return vals;
		}

		return vals;
	}
	/**
	 * Rewrites each gt-time.cmd and gt-time.sh found beside the working directory. Each file is
	 * read in full, then overwritten as UTF-8 text whose lines are joined with "\n".
	 */
	private void saveMemorySetting ( String min, String max ) {
		

		File [] execFiles = new File(".")
		.getAbsoluteFile()
		.getParentFile()
		.listFiles(
			new FilenameFilter () {
				public boolean accept ( File dir, String name ) {
					if ( name.equals("gt-time.cmd") ||
						 name.equals("gt-time.sh") ) {
						return true;
					}
					return false;
				}
		});
		for ( int i = 0; i < execFiles.length ; i++ ) {
			try {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(execFiles[i])));
				StringBuffer result = new StringBuffer();
				String line;
				while ( (line = in.readLine()) != null ) {
					// replaceAll changes every occurrence on the line; with min "512" and max
					// "2048", "-Xms256m -Xmx1024m" becomes "-Xms512m -Xmx2048m".
					line = line.replaceAll("-Xms[0-9]+m","-Xms"+min+"m");
					line = line.replaceAll("-Xmx[0-9]+m","-Xmx"+max+"m");
					result.append(line+"\n");
				}
				in.close();
				OutputStream out = new FileOutputStream(execFiles[i]);
				out.write(result.toString().getBytes("UTF-8"));
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The browser section holds one BrowserFileForm prefilled with the stored path, and
	 * saveBrowserFile reads it back as the first such child.
	 */
	private JPanel getBrowserPropPanel ( ) {
		this.browserpanel = new JPanel();
		this.browserpanel.setLayout(
				new BoxLayout (this.browserpanel, javax.swing.BoxLayout.Y_AXIS));
		this.browserpanel.setBorder(new TitledBorder(rmgr.getString("browser.file.name")));
		String file = T2Map.properties.getProperty(WEBBROWSER_PATH);
		this.browserpanel.add(new BrowserFileForm( file ));
		return this.browserpanel;
	}
	/**
	 * Combo items come out in TreeMap key order, which sorts them by display language name. The
	 * current locale is preselected by looking up its display language in the same map.
	 */
	private JPanel getLocalePropPanel () {
		this.localepanel = new JPanel();
		this.localepanel.setLayout(
				new BoxLayout (this.localepanel, javax.swing.BoxLayout.Y_AXIS));
		this.localepanel.setBorder(new TitledBorder(rmgr.getString("locale.name")));
		ArrayList<LocaleItem> al = new ArrayList<LocaleItem>();
		Map<String,LocaleItem> lv = getLocaleItem();
		al.addAll(lv.values());
		JComboBox localeList = new JComboBox(al.toArray());
		localeList.setSelectedItem(lv.get(T2Map.LOCALE.getDisplayLanguage(T2Map.LOCALE)));
		this.localepanel.add(localeList);
		return this.localepanel;
	}
	
	/**
	 * Maps each display language name, shown in the current locale, to a LocaleItem. The resource
	 * directory is the last classpath entry containing "resource"; failing that, it is
	 * lib/resource beside the last .exe or .jar entry. The map stays empty when that directory
	 * does not exist.
	 */
	private Map<String,LocaleItem> getLocaleItem () {
		Map<String,LocaleItem> lv = new TreeMap<String,LocaleItem>();
		String pp = "";
		log.info("classpath : " + System.getProperty("java.class.path"));
		String[] pss = System.getProperty("java.class.path").split(File.pathSeparator);
		for ( int i = 0; i < pss.length ; i++ ) {
			if ( pss[i].contains("resource") ) {
				pp = pss[i];
			}
		}
		log.info("classpath : " + pp );
		if ( pp.equals("") ) {
			for ( int i = 0; i < pss.length ; i++ ) {
				if ( pss[i].endsWith(".exe") || pss[i].endsWith(".jar") ) {
					log.info(pss[i]+" --> "+File.separator);
					pp = new File(pss[i]).getAbsoluteFile().getParent();
					pp = pp + File.separator + "lib" + File.separator + "resource";
				}
			}
		}
		
		File lib = new File(pp);
		
		if ( lib.exists() ) {
			Locale [] al = Locale.getAvailableLocales();
			List<Locale> all = Arrays.asList(al);
			
			File [] c = lib.listFiles();
			// Each entry name is read as a locale code, so "ja_JP" gives Locale("ja","JP") and
			// "fr" gives Locale("fr"). Only locales the JVM lists as available are kept, and a
			// later entry with the same display language replaces an earlier one.
			for ( int i = 0; i < c.length; i++ ) {
				String p = c[i].getAbsolutePath();
				p = p.substring(p.lastIndexOf(File.separator)+1);
				Locale tl = null;
				if ( p.contains("_") ) {
					String [] ps = p.split("_");
					tl = new Locale(ps[0],ps[1]);
				} else {
					tl = new Locale(p);
				}
				if ( all.contains(tl) ) {
					lv.put(tl.getDisplayLanguage(T2Map.LOCALE), new LocaleItem(tl));
				}
			}
			return lv;
		} else {
			return lv;
		}
	}
	
	/**
	 * Adds one PluginDirForm per stored directory, then the plus-button row, which must stay last
	 * so the plus action can insert above it.
	 */
	private JPanel getPluginDirPropPanel ( ) {
		panel1 = new JPanel();
		panel1.setLayout(new BoxLayout (panel1, javax.swing.BoxLayout.Y_AXIS));
		panel1.setBorder(new TitledBorder(rmgr.getString("plugin.dir.name")));
		String [] dirs = T2Map.properties.getProperties(PLUGIN_DIR);
		if ( dirs != null ) {
			for ( int i = 0; i < dirs.length; i++ ) {
				panel1.add(new PluginDirForm(dirs[i]));
			}
		}
		
		JPanel panel2 = new JPanel();
		panel2.setLayout(new BoxLayout (panel2, javax.swing.BoxLayout.X_AXIS));
		JButton jButton0 = new JButton(rmgr.getString("plus.button"));
		jButton0.addActionListener (
			new AbstractAction () {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(java.awt.event.ActionEvent e) {
					int num = panel1.getComponentCount();
						// Inserting at num-1 puts the new empty form just above the plus row; each
						// added row grows the preferred height by 30, and removePluginDir shrinks
						// it by the same amount.
						panel1.add(new PluginDirForm(""),num-1);
					panel1.setPreferredSize(
							new Dimension( 400, panel1.getHeight()+30));
					updateUI();
				}
			});
		
		
		panel2.add(jButton0);
		panel2.add(Box.createHorizontalGlue());
		
		panel1.add(panel2);
		
		return this.panel1;
	}
	/**
	 * Called by a form's minus button to drop that row, then relayout the panel.
	 */
	private void removePluginDir ( JPanel panel ) {
		this.panel1.remove(panel);
		this.panel1.setPreferredSize(
				new Dimension (400,this.panel1.getHeight() - 30 ));
		this.updateUI();
	}

	/**
	 * Writes every section from the widgets built by init. The heap rewrite runs only when the
	 * heap section exists.
	 */
	public void save ( ) {
		this.savePluginDir();
		this.saveBrowserFile();
		this.saveLocale();
		if ( this.minSpinner != null  && this.maxSpinner != null ) {
			this.saveMemorySetting(
					((Integer)minSpinner.getValue()).toString(),
					((Integer)maxSpinner.getValue()).toString());
		}
		this.saveShowOpenCloseEdge();
		saveSaveAlert();
		saveSaveRemoteFileAlert();
	}
	private void saveShowOpenCloseEdge() {
		T2Map.properties.put(SHOW_OPEN_CLOSE, Boolean.toString(this.showOpenCloseEdgeCheckBox.isSelected()));
	}
	private void saveSaveAlert () {
		T2Map.properties.put(SHOW_ALERT_ON_SAVE, Boolean.toString(this.saveCheckBox.isSelected()));
	}
	private void saveSaveRemoteFileAlert () {
		T2Map.properties.put(SAVE_REMOTE_FILE_ALWAYS, Boolean.toString(this.saveRemoteFileCheckBox.isSelected()));
	}
	private void saveBrowserFile () {
		Component [] comps = this.browserpanel.getComponents();
		String browserFile = "";
		for ( int i = 0; i < comps.length; i++ ) {
			if ( comps[i] instanceof BrowserFileForm ) {
				browserFile = ((BrowserFileForm)comps[i]).getText();
				break;
			}
		}
		T2Map.properties.put(WEBBROWSER_PATH, browserFile);
	}
	/**
	 * Builds "language" or "language_country" from the selected item, for example "fr" or "ja_JP".
	 * Returns without writing anything when nothing is selected. The notice appears whenever that
	 * string differs from the current locale's language code.
	 */
	private void saveLocale () {
		Component [] comps = this.localepanel.getComponents();
		String loc = "";
		for ( int i = 0; i < comps.length; i++ ) {
			if ( comps[i] instanceof JComboBox ) {
				Object sel = ((JComboBox)comps[i]).getSelectedItem();
				if ( sel == null ) {
					return;
				}
				Locale l = ((LocaleItem)sel).getLocale();
				String c = l.getCountry();
				if (c == null || c.equals("")) {
					loc = l.getLanguage();
				} else {
					loc = l.getLanguage() + "_" + c;
				}
				break;
			}
		}
		if (!T2Map.LOCALE.getLanguage().equals(loc)) {
			JOptionPane.showMessageDialog(this, rmgr.getString("change.locale.message"));
		}
		T2Map.properties.put(LOCALE, loc);
	}
	/**
	 * Combo entry wrapping a Locale. toString gives the language in its own tongue followed by the
	 * full name in the app locale, for example "français (French (France))" for Locale("fr","FR")
	 * under an English app locale.
	 */
	private class LocaleItem {
		private Locale locale;
		public LocaleItem ( Locale locale ) {
			this.locale = locale;
		}
		public Locale getLocale () {
			return this.locale;
		}
		@Override
		public String toString () {
			return locale.getDisplayLanguage(locale)+" ("+locale.getDisplayName(T2Map.LOCALE)+")";
		}
	}
	/**
	 * Joins the text of every PluginDirForm with ";" in on-screen order. Empty rows still count,
	 * so fields "a", "" and "b" give "a;;b", and no rows at all give "".
	 */
	private void savePluginDir () {
		Component [] comps =  this.panel1.getComponents();
		String pluginDirs = "";
		int n = 0;
		for ( int i = 0; i < comps.length; i++ ) {
			if ( comps[i] instanceof PluginDirForm ) {
				if ( n > 0 ) {
					pluginDirs = pluginDirs + ";";
				}
				pluginDirs = pluginDirs + ((PluginDirForm)comps[i]).getText();
				
				n++;
			}
		}
		T2Map.properties.put(PLUGIN_DIR, pluginDirs);
	}
	
	/**
	 * Path field for the browser executable, despite the pluginDir field name. The reference
	 * button offers only exe files and replaces the text only when the dialog is approved.
	 */
	private class BrowserFileForm extends JPanel {
		private static final long serialVersionUID = 1L;
		private JTextField pluginDir;
		public String getText ( ) {
			return this.pluginDir.getText();
		}
		public BrowserFileForm (
				String dir ) {
			super();
			this.setLayout(new BoxLayout (this, javax.swing.BoxLayout.X_AXIS));
			this.pluginDir = new JTextField();
			pluginDir.setPreferredSize(new Dimension(200,pluginDir.getHeight()));
			this.add(pluginDir);
			if ( dir != null && dir.length() > 0 ) {
				pluginDir.setText(dir);
			}

			JButton jButton1 = new JButton(rmgr.getString("reference.button"));
			jButton1.addActionListener (
					new AbstractAction () {
						private static final long serialVersionUID = 1L;
						public void actionPerformed(java.awt.event.ActionEvent e) {
							JFileChooser chooser = new JFileChooser(new File("."));
							chooser.setFileFilter(new ExtensionFileFilter("exe"));
							chooser.setAcceptAllFileFilterUsed(false);
							chooser.setLocale(T2Map.LOCALE);
							chooser.updateUI();
							chooser.setFileSelectionMode ( JFileChooser.FILES_ONLY );
							int returnVal = chooser.showOpenDialog ( GeneralPreferences.this );
							if ( returnVal == JFileChooser.APPROVE_OPTION ) {
								pluginDir.setText(chooser.getSelectedFile().getAbsolutePath());
							}
						}
					});
			this.add(jButton1);
		}
		
	}
	
	/**
	 * One plugin directory row: a minus button that removes this row, a text field, and a
	 * reference button that picks directories only.
	 */
	class PluginDirForm extends JPanel {
		private static final long serialVersionUID = 1L;
		private JTextField pluginDir;
		public String getText ( ) {
			return this.pluginDir.getText();
		}
		public PluginDirForm (
				String dir ) {
			super();
			this.setLayout(new BoxLayout (this, javax.swing.BoxLayout.X_AXIS));
			JButton jButton0 = new JButton(rmgr.getString("minus.button"));
			jButton0.addActionListener (
					new AbstractAction () {
						private static final long serialVersionUID = 1L;
						public void actionPerformed(java.awt.event.ActionEvent e) {
							removePluginDir(PluginDirForm.this);
						}
					});
			this.add(jButton0);
			
			this.pluginDir = new JTextField();
			pluginDir.setPreferredSize(new Dimension(400,pluginDir.getHeight()));
			this.add(pluginDir);
			if ( dir != null && dir.length() > 0 ) {
				pluginDir.setText(dir);
			}

			JButton jButton1 = new JButton(rmgr.getString("reference.button"));
			jButton1.addActionListener (
					new AbstractAction () {
						private static final long serialVersionUID = 1L;
						public void actionPerformed(java.awt.event.ActionEvent e) {
							JFileChooser chooser = new JFileChooser(new File("."));
							chooser.setLocale(T2Map.LOCALE);
							chooser.updateUI();
							chooser.setFileSelectionMode ( JFileChooser.DIRECTORIES_ONLY );
							int returnVal = chooser.showOpenDialog ( GeneralPreferences.this );
							if ( returnVal == JFileChooser.APPROVE_OPTION ) {
								pluginDir.setText(chooser.getSelectedFile().getAbsolutePath());
							}
						}
					});
			this.add(jButton1);
		}
		
	}

  /**
   * Rebuilds the whole panel from the stored settings and launch scripts, discarding any unsaved
   * edits.
   */
  public void initValue() {
      this.init();
  }
}
