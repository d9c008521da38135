/*
 * Fills a ResourceBundle from an XML properties file on the class path, picked by locale. The
 * constructor gets one stream from getInputStream and reads it into a Properties object, which
 * later key lookups use. getInputStream tries the language_country directory, then the language
 * directory, then the same search for the default locale, and finally the file with no prefix. The
 * static getXMLBundle methods create and load a new bundle on each call.
 */
package jp.dalrivex.gttime.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * リソース読み込みクラス. XMLファイルからのプロパティの読み込みに対応します.
 * Properties file.
 */
public class XMLResourceBundle extends ResourceBundle {

	private static final Log log = LogFactory.getLog(XMLResourceBundle.class);

	/**
	 * プロパティ.
	 */
	private Properties properties = null;

	/**
	 * コンストラクタ.
	 * @param baseName ファイル名(基本形).
	 * @param locale ロケール.
	 */
	public XMLResourceBundle(String baseName, Locale locale) {
		InputStream in = getInputStream(baseName, locale);

		properties = new Properties();
		try {
			properties.loadFromXML(in);
		} catch (IOException e) {
			// Read or parse errors are only logged, not rethrown, so the bundle then lacks those
			// entries.
			log.fatal(baseName + "\n" + e.getMessage(), e);
		}
	}

	/**
	 * 入力ストリームを得る.
	 * ロケールに補足のない場合は、デフォルトの入力ストリームが得られます。
	 * さらにデフォルトがない場合はベース名のデフォルトを探します
	 * @param baseName ベース名
	 * @param locale ロケール.
	 * @return 入力ストリーム.
	 */
	private InputStream getInputStream(String baseName, Locale locale) {
		String resourceName = null;
		InputStream in = null;
		if (locale != null) {
			// Locale.getCountry returns an empty string rather than null when there is no country,
			// so for a plain "ja" locale this first name starts with "ja_/" and the lookup falls
			// through to the language-only name.
			resourceName = getResourceName(baseName, locale.getLanguage(), locale.getCountry());
			in = getClass().getClassLoader().getResourceAsStream(resourceName);
			if (in == null) {
				resourceName = getResourceName(baseName, locale.getLanguage(), null);
				in = getClass().getClassLoader().getResourceAsStream(resourceName);
			}
		} else {
			resourceName = getResourceName(baseName, null, null);
			in = getClass().getClassLoader().getResourceAsStream(resourceName);
		}

		// デフォルトを探す
		if (in == null) {
			// The recursion stops at the default locale, because on that call this test is false
			// and the file with no prefix is tried; e.g. ja_JP with default en_US tries ja_JP, ja,
			// en_US, en, then no prefix.
			if (!locale.equals(Locale.getDefault())) {
				in = getInputStream(baseName, Locale.getDefault());
			} else {
				resourceName = getResourceName(baseName, null, null);
				in = getClass().getClassLoader().getResourceAsStream(resourceName);
			}
		}
		return in;
	}

	/**
	 * ロケールに対応したファイル名を見つける.
	 * 例：Not Locale:      org/engine/message.xml
	 *     Locale (ja):     ja/org/engine/message.xml
	 *     Locale (ja, JP): ja_JP/org/engine/message.xml
	 * @param baseName ベース名
	 * @param language 言語
	 * @param country 国
	 * @return リソースファイル名
	 */
	private String getResourceName(String baseName, String language, String country) {
		// Dots become slashes, so "a.b.msg" maps to "a/b/msg.xml".
		String resourceName = baseName.replaceAll("\\.", "/");
		if ((language != null) && (country != null)) { // ja_JP
			resourceName = language + "_" + country + "/" + resourceName;
		} else if (language != null) { // ja
			resourceName = language + "/" + resourceName;
		}
		resourceName = resourceName + ".xml";
		return resourceName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getKeys() {
		return (Enumeration<String>)properties.propertyNames();
	}

	@Override
	protected Object handleGetObject(String key) {
		if (key == null) throw new NullPointerException();
		// An unknown key returns null, which ResourceBundle.getObject turns into a
		// MissingResourceException, since no parent bundle is set.
		return properties.get(key);
	}

	/**
	 * デフォルトロケールのリソースバンドルを取得します.
	 * @param baseName ベース名
	 * @return リソースバンドル
	 */
	public final static ResourceBundle getXMLBundle(String baseName) {
		return getXMLBundle(baseName, Locale.getDefault());
	}

	/**
	 * ロケールを指定したリソースバンドルを取得します.
	 * @param baseName ベース名
	 * @param locale ロケール
	 * @return リソースバンドル
	 */
	public final static ResourceBundle getXMLBundle(String baseName, Locale locale) {
		XMLResourceBundle bundle = null;
		bundle = new XMLResourceBundle(baseName, locale);
		return bundle;
	}
}
