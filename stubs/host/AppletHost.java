// Stand-in for the web browser with its Java plug-in, the host of TimeAxisApplet: see the class comment.
package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import jp.dalrivex.TimeAxisApplet;

/**
 * Stand-in for the web browser and its Java plug-in: shows TimeAxisApplet in a window and serves
 * its applet parameters from name=value arguments, e.g. LANG=eng CIF_STA_DATE=1600 CIF_END_DATE=1700.
 */
public class AppletHost {

	public static void main(String[] args) {
		show(args);
	}

	/**
	 * Starts the applet in a window, as the browser does on a page.
	 * @param args the applet parameters, name=value
	 * @return the started applet
	 */
	public static TimeAxisApplet show(String... args) {
		final Map<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		TimeAxisApplet applet = new TimeAxisApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			// These give null here, whereas a browser gives the page's and code's URLs.
			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		JFrame frame = new JFrame("TimeAxisApplet");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(700, 140);
		frame.setVisible(true);
		return applet;
	}
}
