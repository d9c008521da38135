/*
 * Builds and runs the main application window. The constructor applies the look and feel, loads
 * the properties, locale, resource strings and plugins, sizes the frame, and builds the menu bar
 * and a split pane that holds the tree, the layer view and the time axis. A project path from the
 * command line or from setLProjectPath is handled by readProjectFile. That method opens the file
 * with the file-open plugin or falls back to an empty GTS project, and setProject then copies the
 * project's time range into the time-axis data and loads the views. The project, properties,
 * plugin manager, locale and file are static fields shared with the rest of the program.
 */
package jp.dalrivex.gttime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.layer.LayerViewPart;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginPreferences;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.io.FileOpenPlugin;
import jp.dalrivex.gttime.plugin.io.ProjectSave;
import jp.dalrivex.gttime.preferences.GeneralPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.TimeLineData;
import jp.dalrivex.gttime.time.TimeSquarePart;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.tree.TreeViewPart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seldenex.launcher.IGtLauncher;

/**
 * クラス名： T2Map
 * 
 * <p>
 * クラス概要： T2Mapの主なクラス。 プラグインファイルの読み込み ユーザー環境を保存
 * </p>
 */
public class T2Map extends JFrame implements ClipboardOwner, IGtLauncher {

	/**
	 * Log for output
	 */
	private final static Log log = LogFactory.getLog(T2Map.class);

	/**
	 * アプリケーションの名前 プロダクトに使用した場合は名前を変更する
	 */
	public static String APPLICATION_NAME = "GT-Time(dev)";

	/**
	 * アプリケーションのバージョン
	 */
	public static String APPLICATION_VERSION = "20150831";

	/**
	 * 著作権のついての情報
	 */
	public static String APPLICATION_COPY = "2015";

	/**
	 * アプリケーションアイコンのファイル名
	 */
	private static String APPLICATION_ICON_FILE_NAME = "marksmall.gif";

	/**
	 * To check Project type
	 */
	private static int projectType = -1;

	/**
	 * To get project type (GTTIME or HuTime )
	 * 
	 * @return int the projectType
	 */
	public static int getProjectType() {
		return projectType;
	}

	/**
	 * To set project type
	 * 
	 * @param _projectType
	 *            the projectType to set
	 */
	public static void setProjectType(int _projectType) {
		projectType = _projectType;
	}

	/**
	 * 多言語対応のためのリソースマネージャー
	 */
	private static PluginResourceManager rmgr = null;

	private static final long serialVersionUID = 1L;

	/**
	 * 時間軸データコンポーネント
	 */
	private TimeSquarePart timeAxis = null;

	/**
	 * レイヤー表示部分のコンポーネント
	 */
	private LayerViewPart layerPanel = null;

	/**
	 * 階層構造を表示するコンポーネント
	 */
	private TreeViewPart tree = null;

	/**
	 * 
	 * プログラムのプロパティクラス
	 */
	public static T2MapProperties properties = null;

	/**
	 * 各プラグインのプロパティクラス
	 */
	public static ArrayList<PluginPreferences> preferences = new ArrayList<PluginPreferences>();

	/**
	 * 
	 * エラー表示用クラス
	 */
	private ErrorDialog error = null;

	/**
	 * 
	 * プラグインのマネージャー
	 */
	public static PluginManager pluginManager = null;

	/**
	 * プロジェクト単位でいろいろなデータを保持しているクラス
	 */
	private static ProjectIF project = null;

	/**
	 * 時間軸情報を保持するクラス
	 */
	private TimeAxisIF data = null;

	private T2MapMenuBar menuBar;

	/**
	 * プラグインを保存するディレクトリ配列
	 */
	private static String[] PLUGIN_DIRS = null;

	/**
	 * アプリケーションのデフォルト幅 properties に保存される
	 */
	private static int FRAME_WIDTH = 0;

	/**
	 * アプリケーションのデフォルト高さ properties に保存される
	 */
	private static int FRAME_HEIGHT = 0;

	/**
	 * 現在の言語環境
	 */
	public static Locale LOCALE = null;

	/**
	 * プラグインマネージャーを取得
	 * 
	 * @return PluginManager
	 */
	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * 時間軸情報を保持しているクラスを取得
	 * 
	 * @return TimeAxisIF
	 */
	public TimeAxisIF getTimeAxisData() {
		return data;
	}

	/**
	 * 
	 * レイヤー表示部分のコンポーネントを取得
	 * 
	 * @return LayerViewPart
	 */
	public LayerViewPart getLayerPanel() {
		return layerPanel;
	}

	/**
	 * プロジェクトを更新
	 * 
	 * @param project
	 */
	public void updateProject(ProjectIF project) {
		// Accepts the project only when it has at least one child project or dataset. Otherwise it
		// shows an error dialog and keeps the current project. Unlike setProject, it neither
		// resets the time axis nor touches the menus; it only rebuilds the tree's layer list.
		ProjectIF[] projects = project.getProjects();
		DatasetIF[] datasets = project.getDatasets();
		if ((projects != null && projects.length > 0)
				|| (datasets != null && datasets.length > 0)) {
			T2Map.project = project;
			T2Map.project.setRoot(true);
			tree.rebuildLayerList(project);
			this.setTitle(APPLICATION_NAME + " : " //$NON-NLS-1$
					+ project.getPath());
		} else {
			StringBuffer sb = new StringBuffer(rmgr.getString("project.error.message")); //$NON-NLS-1$
			JOptionPane.showConfirmDialog(this, sb.toString(),
					rmgr.getString("error"), //$NON-NLS-1$
					JOptionPane.DEFAULT_OPTION);
		}
	}

	/**
	 * レイヤーを更新
	 * 
	 */
	public void updateView() {
		// Reloads the tree from the static project; the time axis and layer panel are not reloaded
		// here.
		tree.load(project);
	}

	/**
	 * 
	 * プロジェクトデータをセット
	 * 
	 * @param project
	 */
	public void setProject(ProjectIF project) {

		// Rebuilds the whole content pane. This creates a new TimeLineData, LayerViewPart,
		// TimeSquarePart and TreeViewPart, so references obtained earlier from getTree,
		// getLayerPanel or getTimeAxisData no longer refer to what is on screen.
		getJSplitPane();

		T2Map.project = null;
		T2Map.project = project;
		T2Map.project.setRoot(true);

		// プロジェクトの時間軸情報を時間軸クラスに反映
		try {
			// If reading either datetime throws, the error is logged and shown, the setters after
			// the failing call are skipped, and display still continues with the freshly created
			// axis data.
			BigDecimal sdate = project.getStartDatetime();
			BigDecimal edate = project.getEndDatetime();

			// ここで、時間軸計算用のデータを初期化
			data.setApplicationMin(sdate.subtract(BigDecimal
					.valueOf(1E11 * 2)));
			// The application bounds extend the project range by 2E11 in the datetime's own units
			// on each side. For example, a start S and end E give application limits of S -
			// 200000000000 and E + 200000000000.
			data.setApplicationMax(edate.add(BigDecimal.valueOf(1E11 * 2)));

			// The plain, initial, current and initial-current bounds all start at the project's
			// own range, so the first view shows exactly the project span.
			data.setMin(sdate);
			data.setMax(edate);

			data.setInitialMin(sdate);
			data.setInitialMax(edate);

			data.setCurrentMin(sdate);
			data.setCurrentMax(edate);

			data.setInitialCurrentMin(sdate);
			data.setInitialCurrentMax(edate);
		} catch (DatasetException e) {
			log.fatal(e);
			procError(e);
		} catch (ISO8601Exception e) {
			log.fatal(e);
			procError(e);
		}

		// The frame is made visible before the time axis and tree are loaded.
		this.setVisible(true);
		// 表示開始
		timeAxis.load(data);
		tree.load(project);

		// プロジェクトパスをTitleに反映
		this.setTitle(APPLICATION_NAME + " : " + project.getPath()); //$NON-NLS-1$

		// メニューを有効にする。
		int menuCount = menuBar.getMenuCount();
		// Enables every menu and every menu item. getItem returns null for entries that are not
		// JMenuItems, such as separators, so those are skipped.
		for (int i = 0; i < menuCount; i++) {
			JMenu menu = menuBar.getMenu(i);
			menu.setEnabled(true);

			int itemCount = menu.getItemCount();
			for (int j = 0; j < itemCount; j++) {
				JMenuItem item = menu.getItem(j);
				if (item != null)
					item.setEnabled(true);
			}
		}
	}

	/**
	 * プロジェクトデータを取得
	 * 
	 * @return ProjectIF 現在表示されているプロジェクト
	 */
	public static ProjectIF getProject() {
		return project;
	}

	/**
	 * エラー表示
	 * 
	 * @param e
	 *            エラー
	 */
	public void procError(Exception e) {
		// A single modal ErrorDialog is created on first use and reused for later errors.
		if (error == null) {
			error = new ErrorDialog(this, true);
		}
		error.show(e);
	}

	/**
	 * Look and Feelを設定
	 */
	private void setLookAndFeel() {
		// Every look-and-feel default whose key ends in "font" (lower-cased with the default
		// locale) is replaced by plain 12-point Dialog, and the three option-pane fonts are then
		// set explicitly.
		Font font = new Font("Dialog", Font.PLAIN, 12); //$NON-NLS-1$

		final UIDefaults defaultTable = UIManager.getLookAndFeelDefaults();

		for (Object o : defaultTable.keySet()) {
			if (o.toString().toLowerCase(Locale.getDefault()).endsWith("font")) //$NON-NLS-1$
				UIManager.put(o, font);
		}

		UIManager.put("OptionPane.messageFont", font); //$NON-NLS-1$
		UIManager.put("OptionPane.buttonFont", font); //$NON-NLS-1$
		UIManager.put("OptionPane.titleFont", font); //$NON-NLS-1$

		try {
			// The fonts were put into UIManager's developer defaults, which keep taking precedence
			// after the system look and feel is installed.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exc) {
			// When the first window is built, rmgr is still null because initialize runs after
			// this method, so only the exception text is printed.
			System.err.println((rmgr != null ? rmgr.getString("lookAndFeel.error") : "") + exc); //$NON-NLS-1$
		}
	}

	/**
	 * プロパティを設定
	 */
	private void setProperties() {
		// プラグインのディレクトリを設定
		PLUGIN_DIRS = properties
				.getProperties("jp.dalrivex.gttime.T2Map.PLUGIN_DIR");

		// フレーム属性を設定
		FRAME_WIDTH = Integer.valueOf(properties
				.getProperty("jp.dalrivex.gttime.T2Map.FRAME_WIDTH")).intValue();
		// A missing or non-numeric width or height makes Integer.valueOf throw
		// NumberFormatException, which the catches in initialize do not handle.
		FRAME_HEIGHT = Integer.valueOf(properties
				.getProperty("jp.dalrivex.gttime.T2Map.FRAME_HEIGHT")).intValue();

		// Localeを設定
		String locStr = properties.getProperty("jp.dalrivex.gttime.T2Map.LOCALE");
		// For example, "ja_JP" gives new Locale("ja", "JP") and "en" gives a language-only locale.
		// Only the first two parts of the split are used.
		if (locStr != null) {
			log.debug("setting locale.");
			System.out.println(locStr);

			if (locStr.contains("_")) {
				String[] parts = locStr.split("_");
				LOCALE = new Locale(parts[0], parts[1]);
			} else {
				LOCALE = new Locale(locStr);
			}
		} else {
			// With no configured locale, the system default is kept only when its language is
			// Japanese; any other system, French for example, gets Locale.ENGLISH.
			log.debug("default locale.");
			if (Locale.getDefault().getLanguage().equals("ja"))
				LOCALE = Locale.getDefault();
			else
				LOCALE = Locale.ENGLISH;
		}
		// The frame's locale set here is read back by initialize through getLocale when it creates
		// the resource manager.
		this.setLocale(LOCALE);
		properties.setLocale(LOCALE);
		
		log.debug("locale: " + LOCALE.getLanguage());

		// ダイアログの言語を設定
		JOptionPane.setDefaultLocale(LOCALE);
	}

	/**
	 * 初期化処理 プロパティやプラグインの設定処理
	 * 
	 */
	private void initialize() {

		try {
			// Order matters here. The properties must load before setProperties, which sets LOCALE
			// for the resource manager and the time axis, and rmgr must exist before
			// getLeftTopPane reads its labels. If a properties or plugin-manager exception occurs,
			// it is shown and the remaining steps are skipped.
			properties = new T2MapProperties();
			setProperties();

			// resource manager instance generation
			rmgr = PluginResourceManager.getManager(T2Map.class, this
					.getLocale());
			// The resource strings overwrite the initial static application name and icon file
			// name.
			APPLICATION_NAME = rmgr.getString("application.name");
			APPLICATION_ICON_FILE_NAME = rmgr.getString("application.icon");

			preferences.add(new GeneralPreferences());

			// プラグインの読み込み
			pluginManager = new PluginManager(PLUGIN_DIRS);

			// 画面サイズを設定
			Dimension screenSize = java.awt.Toolkit.getDefaultToolkit()
					.getScreenSize();

			// Setting frame size automatic
			if (screenSize.width < T2Map.FRAME_WIDTH)
				T2Map.FRAME_WIDTH = screenSize.width;
			// The frame is clamped to the screen. For example, a configured width of 1600 on a
			// screen 1366 pixels wide becomes 1366.
			if (screenSize.height < T2Map.FRAME_HEIGHT)
				T2Map.FRAME_HEIGHT = screenSize.height;

			setSize(T2Map.FRAME_WIDTH, T2Map.FRAME_HEIGHT);

			setTitle(APPLICATION_NAME);
			ImageIcon icon = new ImageIcon(getClass().getClassLoader()
					.getResource(APPLICATION_ICON_FILE_NAME));
			// When the localized name is "HuTime", an icon with the same base name but a ".png"
			// suffix replaces the ".gif" one.
			if (APPLICATION_NAME.equals("HuTime")) {
				icon = new ImageIcon(getClass().getClassLoader().getResource(
						APPLICATION_ICON_FILE_NAME.replace(".gif", ".png")));
			}
			this.setIconImage(icon.getImage());

			// メニューを設定
			menuBar = new T2MapMenuBar(this);
			// The menu bar must exist before setProject, which enables its menus.
			this.setJMenuBar(menuBar);

			// スプリットペインの中に、ツリーとレイヤーパネルを表示
			getJSplitPane();

		} catch (T2MapPropertiesException e) {
			procError(e);
		} catch (PluginManagerException e) {
			procError(e);
		}
	}

	/**
	 * スプリットペインをセット
	 * 
	 */
	public void getJSplitPane() 
	{
		// 画面を水平に分割
		JSplitPane jSplitPane = new JSplitPane(1, false);
		// Each call replaces the frame's content pane with a new split pane.
		setContentPane(jSplitPane);

		// layer-time
		JPanel rightComponent = getLayerTimePanel();
		// getLayerTimePanel reassigns the data, layerPanel and timeAxis fields to new instances.
		jSplitPane.setRightComponent(rightComponent);

		// tree
		JPanel leftComponent = new JPanel();
		jSplitPane.setLeftComponent(leftComponent);
		leftComponent.setLayout(new BorderLayout());

		// show/hide
		JPanel leftTop = getLeftTopPane();
		// getLeftTopPane caches its panel, so the same label and button panel is moved into each
		// new split pane.
		leftComponent.add(leftTop, BorderLayout.NORTH);

		tree = new TreeViewPart();
		leftComponent.add(tree, BorderLayout.CENTER);

		jSplitPane.setOneTouchExpandable(true);
		// The divider starts at the button panel's preferred width, so the tree column is just
		// wide enough for the label and the two buttons.
		jSplitPane.setDividerLocation(leftTop.getPreferredSize().width);
	}


	/**
	 * モデルツリーを表示するコンポーネントを取得
	 * 
	 * @return TreeViewPart
	 */
	public TreeViewPart getTree() {
		return tree;
	}

	/**
	 * レイヤーと時間軸を表示するパネルを取得
	 * 
	 * @return JPanel
	 */
	private JPanel getLayerTimePanel() {
		JPanel layerTimePanel = new JPanel();
		layerTimePanel.setLayout(new BorderLayout());
		// A new time-axis data object is created on every rebuild and shared by the time axis
		// component and the setProject code.
		data = new TimeLineData();

		// レイヤー表示
		layerPanel = new LayerViewPart();
		layerTimePanel.add(layerPanel, BorderLayout.CENTER);

		// 時間軸
		timeAxis = new TimeSquarePart(data, LOCALE);

		layerTimePanel.add(timeAxis, BorderLayout.SOUTH);

		return layerTimePanel;
	}

	/**
	 * 持続時間をセットしているレイヤー情報を取得
	 * 
	 * @return 結果
	 */
	public BigDecimal[][] getDurations() {
		return layerPanel.getDurations();
	}

	/**
	 * 強制的に再描画をする
	 * 
	 */
	public void setForcePaint() {
		this.layerPanel.setForcePaint();
	}

	/**
	 * 実行メソッド
	 * 
	 * @param args
	 *            プロジェクトファイルのパス
	 */
	public static void main(String[] args) {

		// The path is only stored here; readProjectFile later checks that it exists and has a
		// valid suffix. Construction, reading and display all run on the event dispatch thread.
		if (args.length > 0 && args[0] != null && args[0].length() > 0) {
			file = new File(args[0]);
		}

		// start gui
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				T2Map p2t = new T2Map();
				p2t.isStandAlone = true;
				p2t.readProjectFile();
				p2t.setVisible(true);
			}
		});

	}

	public T2Map() {
		super();

		// Look and Feel: UIManagerバージョン
		setLookAndFeel();

		// Init program
		initialize();
		
		// T2Map内での権限を与えるポリシーの設定（プラグインなど他のコードは元のポリシーに従う）
		final Policy policy = Policy.getPolicy();
		// Installs a JVM-wide policy. Code from T2Map's own code source gets AllPermission, and
		// every other code source gets whatever the previously installed policy returns. The
		// refresh method does nothing.
		final CodeSource own = T2Map.class.getProtectionDomain().getCodeSource();
		Policy.setPolicy(new Policy() {
			public PermissionCollection getPermissions(CodeSource codesource) {
				if (!own.equals(codesource)) {
					return policy.getPermissions(codesource);
				}
				Permissions perms = new Permissions();
				perms.add(new AllPermission());
				return perms;
			}

			public void refresh() {
			}
		});

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// This is called after initialize has sized the frame, so the centering uses the final
		// size.
		this.setLocationRelativeTo(null); // 絶対位置(中央に表示)
		// JFrame notifies window listeners before applying EXIT_ON_CLOSE, so CloseListener's save
		// prompt appears before the JVM exits.
		this.addWindowListener(new CloseListener());
	}

	/**
	 * getLProjectPath return the file path set by setLProjectPath(String )
	 * 
	 * @return String
	 */
	public String getLProjectPath() {
		// Returns null when no path was given, or when the file was cleared after a failed or
		// rejected read.
		if (null != file)
			return file.getAbsolutePath();
		return null;
	}

	private boolean isStandAlone = true;

	/**
	 * setLProjectPath
	 * 
	 * @param projectPath
	 */
	public void setLProjectPath(String projectPath) {
		log.debug("setLProjectPath: " + projectPath);
		// Marks host-launched mode, so closing the window offers to save. A null or empty path
		// leaves any previously stored file in place before reading.
		isStandAlone = false;

		if (projectPath != null && projectPath.length() > 0) {
			log.debug("set to file");
			file = new File(projectPath);
		}

		readProjectFile();
	}

	/**
	 * exit時に保存するかを確認する
	 * 
	 */
	private void saveOnExit() {

		// Only the host-launched mode prompts. In stand-alone mode the project is never saved
		// here.
		if (!isStandAlone) {
			log.debug("Save Project");

			int selectVal = JOptionPane.showConfirmDialog(this, rmgr
					.getString("save.on.exit"), "", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null);

			if (selectVal == JOptionPane.YES_OPTION) {
				// A new unsaved project has no file yet, so the user picks where to save it.
				File target = file;
				if (target == null) {
					JFileChooser chooser = new JFileChooser();
					if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
						target = chooser.getSelectedFile();
				}
				if (target != null) {
					ProjectSave save = new ProjectSave();
					// The target is split into directory and name. For example, /data/a.gts is
					// saved as a.gts in /data. If the user answers no, or cancels the chooser,
					// nothing is saved and the window still closes.
					save.saveProject(project, target.getParentFile(), target.getName());
				}
			}
		} else {
			log.debug("Without Save Project");
		}
	}

	/**
	 * class closeの時、プロジェクトの保存有無をチェック
	 * 
	 */
	public class CloseListener extends WindowAdapter {
		/**
		 * closingの時、確認
		 * 
		 * @param e
		 *            WindowEvent
		 */
		public void windowClosing(WindowEvent e) {
			log.debug("Window closing");
			// This runs before the default close operation exits, so the dialog is shown while the
			// window is still up.
			saveOnExit();

			super.windowClosing(e);
		}
	}

	/**
	 * exit processing
	 * 
	 */
	public void quit() {
		log.info("exit");
		// Stand-alone mode exits the JVM directly. Otherwise a WINDOW_CLOSING event is posted, so
		// CloseListener and the default close operation run just as for a click on the close
		// button.
		if (isStandAlone) {
			saveOnExit();
			System.exit(0);
		} else {
			WindowEvent closingEvent = new WindowEvent(this,
					WindowEvent.WINDOW_CLOSING);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
					closingEvent);
		}
	}

	/**
	 * <p>
	 * tms,gtsが選択されていればProject Loading, 選択されていなければ新しいGTSプロジェクトを作成する
	 * </p>
	 */
	public void readProjectFile() {
		log.info("Start t2map");

		// check file
		if (null != file && (!file.exists()
				|| (!file.getPath().endsWith(".tms") && !file.getPath().endsWith(".gts")))) {
			// A file that does not exist, or whose path ends in neither ".tms" nor ".gts", is
			// dropped with a message, and an empty GTS project is created below. The suffix check
			// is case-sensitive, so "a.GTS" is rejected.
			file = null;
			JOptionPane.showMessageDialog(this, rmgr.format(
					"read.file.error", "tms, gts"));
		}
		if (null != file) {
			try {
				// プロジェクトパスからプロジェクトを読み込み
				FileOpenPlugin open = new FileOpenPlugin();
				// The plugin is given this frame and the plugin manager before open is called.
				open.init(this, pluginManager);
				log
						.debug("Open project: " + file.getAbsolutePath()); //$NON-NLS-1$

				ProjectIF p = open.open(file);

				setProject(p);

				getLayerPanel().repaint();
				log.debug("Display project"); //$NON-NLS-1$
			} catch (OpenPluginException e) {
				log.error(e.getMessage(), e); //$NON-NLS-1$
				procError(e);
				// Clearing the file makes saveOnExit ask for a location, and an empty project
				// replaces the one that failed to load.
				file = null;
				setProject(new ProjectGts(null));
			}

		} else {
			ProjectIF p = new ProjectGts(null);
			setProject(p);
		}
	}

	/**
	 * Shared by main, setLProjectPath, readProjectFile, saveOnExit and getLProjectPath; it is null
	 * when no valid project file is set.
	 */
	static File file = null;

	/**
	 * Implement the java.awt.datatransfer.ClipboardOwner interface
	 * 
	 * @param clipboard
	 * @param contents
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// do nothing
	}

	private JPanel jPanel = null;

	private JButton jButton = null;

	private JButton jButton1 = null;

	private JLabel jLabel = null;

	/**
	 * JPanelを取得 *
	 * 
	 * @return javax.swing.JPanel *
	 */
	private JPanel getLeftTopPane() {
		// Built once and returned unchanged on later calls. It needs rmgr to be loaded for its
		// label texts.
		if (jPanel == null) {
			jLabel = new JLabel();
			jLabel.setText(rmgr.getString("jlabel.select"));
			jPanel = new JPanel();
			jPanel.setLayout(new FlowLayout());
			jPanel.add(jLabel, null);
			jPanel.add(getJButton(), null);
			jPanel.add(getJButton1(), null);
		}
		return jPanel;
	}

	/**
	 * JButtonを取得 *
	 * 
	 * @return javax.swing.JButton *
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText(rmgr.getString("jlabel.all"));
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// The tree field is read when the button is clicked, so the button acts on the
					// current tree even after getJSplitPane has replaced it.
					tree.checkAll();
				}
			});
		}
		return jButton;
	}

	/**
	 * JButtonを取得 *
	 * 
	 * @return javax.swing.JButton *
	 */
	private JButton getJButton1() {
		if (jButton1 == null) {
			jButton1 = new JButton();
			jButton1.setText(rmgr.getString("jlabel.none"));
			jButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					tree.uncheckAll();
				}
			});

		}
		return jButton1;
	}

	/**
	 * profileの最小最大値更新のため、記録配列から時間値だけ抜き出す。
	 * 
	 * @param records
	 *            Record[]
	 */
	public void changeInitialMinMax(Record[] records) {
		// Only widens the initial range: each record's start can lower the minimum and each end
		// can raise the maximum, and null dates are skipped. For example, an initial range of
		// 10..20 with records 5..15 and 12..30 becomes 5..30. An empty array leaves the range
		// unchanged, and the current bounds are not touched.
		TimeAxisIF data = this.getTimeAxisData();
		BigDecimal min = data.getInitialMin();
		BigDecimal max = data.getInitialMax();
		BigDecimal rmin, rmax;
		JulianDate startDate, endDate;
		for (int i = 0; i < records.length; i++) {
			startDate = records[i].getStartDatetime();
			if (startDate != null) {
				rmin = startDate.getDatetime();
				if (rmin != null && rmin.compareTo(min) < 0) {
					min = rmin;
				}
			}
			endDate = records[i].getEndDatetime();
			if (endDate != null) {
				rmax = endDate.getDatetime();
				if (rmax != null && rmax.compareTo(max) > 0) {
					max = rmax;
				}
			}
		} 
		data.setInitialMin(min);
		data.setInitialMax(max);
	} 
}
