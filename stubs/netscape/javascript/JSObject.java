// Stand-in for the web browser's JavaScript bridge (the Java plug-in's JSObject): see the class comment.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

/**
 * Stand-in for the browser's JavaScript bridge (the Java plug-in's JSObject), which can't be had
 * here: the window of the page prints each call it receives, function name and arguments, to
 * standard output.
 */
public class JSObject {

	/**
	 * @param applet the applet on the page
	 * @return the window of the page
	 */
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/**
	 * Calls a JavaScript function of the page.
	 * @param methodName the function
	 * @param args its arguments
	 * @return null, the functions return nothing
	 */
	public Object call(String methodName, Object... args) {
		// Only prints; the real bridge runs the page's function.
		System.out.println(methodName + Arrays.toString(args));
		return null;
	}
}
