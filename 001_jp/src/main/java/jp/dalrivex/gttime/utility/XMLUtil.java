/*
 * XML helpers: XPath lookups for a string, one element or a node set, and serializing a DOM
 * Document to a file, a byte array or an input stream through the DOM Load and Save API. A fixed
 * namespace context maps XPath prefixes, and getElement and getElements resolve their prefixes
 * through it, while getValue uses the context it is given. The link path walks child nodes
 * recursively and escapes CDATA text. It then links each URL inside that text while stepping
 * around the escaped entities, and wraps a result in one anchor only when it is a lone URL.
 */
package jp.dalrivex.gttime.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLUtil {
	
	//XPathで使用する名前空間の定義
	private static final GtsNamespaceContext gtsNs = new GtsNamespaceContext();
	
	public static String getValue(Object doc, String pathExpr, NamespaceContext context) throws XPathExpressionException{
	    XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		if(context != null){
			xpath.setNamespaceContext(context);
		}
		XPathExpression expr = xpath.compile(pathExpr);

		// STRING evaluation gives the text of the first match, or an empty string when nothing
		// matches; with a null context the expression can use no prefixes.
		return (String) expr.evaluate(doc, XPathConstants.STRING); 
	}
	
	/**
	* docからパスを指定して要素を取得
	* @param doc
	* @param xpathStr
	* @param context
	* @return
	* @throws XPathExpressionException
	*/
	public static Element getElement(Object doc, String xpathStr, NamespaceContext context) throws XPathExpressionException{
		Element elem = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
		XPathExpression expr = xpath.compile(xpathStr);
		// NODE evaluation returns the first match in document order, or null when nothing matches;
		// a match that is not an element, such as an attribute, makes the cast throw.
		elem = (Element)expr.evaluate(doc, XPathConstants.NODE);
		
		return elem;
	}
	
	/**
	* docから複数の値が見つかるパスを指定して要素を取得
	* @param doc
	* @param xpathStr
	* @param context
	* @return
	* @throws XPathExpressionException
	*/
	public static NodeList getElements(Object doc, String xpathStr, NamespaceContext context) throws XPathExpressionException{
		NodeList elems = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
		XPathExpression expr = xpath.compile(xpathStr);
		elems = (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
		
		return elems;
	}
	
	/**
	 * docをファイルに保存する
	 * @param doc
	 * @param file
	 * @throws IOException
	 */
	public static void saveXml(Document doc, File file) throws IOException{
		// 保存先ディレクトリの存在チェック
		File parent = file.getParentFile();
		// A missing parent directory is created; if that fails, the method returns without writing
		// anything. A bare file name has no parent and skips the check.
		if(parent != null && !(parent.exists() || parent.mkdirs()))
			return;

		//XMLファイルの作成
		DOMImplementation domImpl = new DOMImplementationImpl();
		DOMImplementationLS domImplLS = (DOMImplementationLS)domImpl.getFeature("LS", "3.0");
		LSOutput lsOutput = domImplLS.createLSOutput();
		LSSerializer lsSerializer = domImplLS.createLSSerializer();
		
		//バイトストリーム形式でファイルを保存
		FileOutputStream fos = new FileOutputStream(file); 
		lsOutput.setByteStream(fos);
		lsSerializer.write(doc, lsOutput);
		
		fos.close();
	}
	
	/**
	 * byte配列形式でdocumentを取得します。
	 * XMLファイルの作成と同じ処理を行いますがファイルとして保存しない
	 */
	public static byte[] getByteXml(Document doc) throws IOException{
		
		//XMLファイルの作成
		DOMImplementation domImpl = new DOMImplementationImpl();
		DOMImplementationLS domImplLS = (DOMImplementationLS)domImpl.getFeature("LS", "3.0");
		LSOutput lsOutput = domImplLS.createLSOutput();
		LSSerializer lsSerializer = domImplLS.createLSSerializer();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		lsOutput.setByteStream(out);
		lsSerializer.write(doc, lsOutput);
		// The bytes are read after write completes; closing a ByteArrayOutputStream has no effect
		// on them.
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}
	
	/**
	 * 入力ストリーム形式でdocumentを取得します。
	 * XMLファイルの作成と同じ処理を行いますがファイルとして保存しない
	 */
	public static ByteArrayInputStream getByteInputStream(Document doc) throws IOException{
		
		//XMLファイルの作成
		DOMImplementation domImpl = new DOMImplementationImpl();
		DOMImplementationLS domImplLS = (DOMImplementationLS)domImpl.getFeature("LS", "3.0");
		LSOutput lsOutput = domImplLS.createLSOutput();
		LSSerializer lsSerializer = domImplLS.createLSSerializer();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		lsOutput.setByteStream(out);
		lsSerializer.write(doc, lsOutput);
		byte[] bytes = out.toByteArray();
		out.close();
		// Same serialization as getByteXml, wrapped so the caller reads it from the start.
		return new ByteArrayInputStream(bytes);
	}
	
	/**
	 * 何も行わない
	 */
	public static void printXml(Document doc) throws IOException{
	}
	
	public static GtsNamespaceContext getGtsNsContext(){
		return gtsNs;
	}
	
	/**
	 * GTNSの名前空間
	 *
	 */
	private static class GtsNamespaceContext implements NamespaceContext{

		public String getNamespaceURI(String prefix) {
			//prefixがnullの場合エラーを投げる
	        if (prefix == null) throw new NullPointerException("Null prefix");
	        if ("hgis".equals(prefix)) return "http://www.h-gis.org/hgis";
	        if ("gt".equals(prefix)) return "http://www.h-gis.org/gt";
	        if ("xml".equals(prefix)) return XMLConstants.XML_NS_URI;
	        if ("xsi".equals(prefix)) return "http://www.w3.org/2001/XMLSchema-instance";
	        // Any other prefix, the empty one included, maps to no namespace.
	        return XMLConstants.NULL_NS_URI;
		}

		public String getPrefix(String namespaceURI) {
			// Reverse lookups are not supported; only getNamespaceURI answers.
			throw new UnsupportedOperationException();
		}

		public Iterator<String> getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	//////////////////////////// テキストのURLリンク化 /////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * ノード下の内容を文字列にし、URL文字列にリンクタグを振ります。<br/>
	 * CDATA内の文字はエスケープした上でURLをリンク化します。
	 * @param e ノード
	 * @return テキスト内のurl文字列をリンク化するノード下のテキスト文字列
	 */
	public static String getElementContentsAsString(Node e){
		// Rebuilds each child element as a start tag with its attributes, then its contents via
		// recursion, then an end tag. Whitespace-only text is dropped, other text is trimmed, and
		// comments or processing instructions are left out, so <p a="1"> hi </p> becomes <p
		// a="1">hi</p>. Attribute values are written as the DOM holds them.
		StringBuilder sb = new StringBuilder();

		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				sb.append("<").append(node.getNodeName());

				//属性のノードの取得
				NamedNodeMap attrs = node.getAttributes();
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					sb.append(" ").append(attr.getNodeName()).append("=\"").append(attr.getNodeValue()).append("\"");
				}

				sb.append(">");

				sb.append(getElementContentsAsString(node));

				sb.append("</").append(node.getNodeName()).append(">");
			} else if(node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() > 0){
				String text = node.getNodeValue().trim();
				sb.append(text);
				
			} else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
				//CDATA内の文字参照と記号をエスケープした後、URLをリンクタグに変換する
				String text = node.getNodeValue().trim();
				// Order matters: existing entity text is first made literal ("&lt;" becomes
				// "&amp;lt;") so it shows as written. Only then are raw < > " escaped, so the new
				// entities are not escaped twice.
				text = text.replaceAll("&lt;", "&amp;lt;").replaceAll("&gt;", "&amp;gt;").replaceAll("&quot;", "&amp;quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");

				// Linking runs after escaping, so the quotes and brackets are now entities that
				// the splitter can step around.
				text = replaceUrlToLinkInCdata(text);

				sb.append(text);
			}
		}
		
		// Each recursive call ends here too, so a child element whose content is only a URL gets
		// its link inside its own tags.
		return replaceUrlToLink(sb.toString());
	}
	
	/**
	 * テキスドのurlをリンクタグに変換する
	 */
	private static String regex = "https?://[\\w!/:;%#\\$&\\?\\(\\)~\\.=\\+\\-@,]+";
	private static String replaceUrlToLink(String val){
		
		//文字列全体がURLの場合のみリンク化
		if(val.trim().matches("^"+regex+"$")){
			return "<a href=\"" + val + "\">" + val + "</a>";
			
		}
		else{
			return val;
		}
	}
	
	/**
	 * CDATA内のURLをリンクタグに置換します。<br/>
	 * 1.&amp;quot;でtext分解 <br/>
	 * 2.&amp;lt;でtext分解 <br/>
	 * 3.&amp;gt;でtext分解 <br/>
	 * 4.正規表現に一致する部分をリンクタグに置換 <br/>
	 * 5.分解した区切り文字を戻しながら連結 <br/>
	 */
	private static String replaceUrlToLinkInCdata(String val){
		// The URL pattern allows & and ;, so an entity written straight after a URL would become
		// part of the link; splitting on the three entities first keeps them out of every match.
		String[] parts = val.split("&quot;");
		
		//エスケープの末端がquotで終わっていた場合、splitだとquotエスケープが無視されて最後の"&quot;"が消えてしまうので後につけ足す
		boolean endsWith_quot = val.endsWith("&quot;");
		val = "";
		for(int i = 0; i < parts.length; i++){
			String[] subParts = parts[i].split("&lt;");
			
			//エスケープの末端がltで終わっていた場合、splitだとlt始まりエスケープ部分が無視されて最後の"&lt;"が消えてしまうので後につけ足す
			boolean endsWith_lt = parts[i].endsWith("&lt;");
			parts[i] = ""; //String joinをするときには空にする
			for(int j = 0; j < subParts.length; j++){
				String[] subSubParts = subParts[j].split("&gt;");
				
				//エスケープの末端がgtで終わっていた場合、splitだとgt始まりエスケープ部分が無視されて最後の"&gt;"が消えてしまうので後につけ足す
				boolean endsWith_gt = subParts[j].endsWith("&gt;");
				subParts[j] = ""; //String joinをするときには空にする
				for(int k = 0; k < subSubParts.length; k++){
					Pattern pattern =Pattern.compile(regex);
					Matcher matcher = pattern.matcher(subSubParts[k]);
					// $0 is the whole match, so it fills both the href and the link text.
					subSubParts[k] = matcher.replaceAll("<a href=\"$0\">$0</a>");
					// Separators are put back only between pieces, restoring them where split
					// removed them.
					if(k != 0){
						subParts[j] += "&gt;";
					}
					subParts[j] += subSubParts[k];
				}
				
				//エスケープの末端がgtで終わっていた場合、splitだとgt始まりエスケープ部分が無視されて最後の"&gt;"が消えてしまうので後につけ足す
				if(endsWith_gt){
					subParts[j] += "&gt;";
				}
				if(j != 0){
					parts[i] += "&lt;";
				}
				parts[i] += subParts[j];
			}

			//エスケープの末端がltで終わっていた場合、splitだとlt始まりエスケープ部分が無視されて最後の"&lt;"が消えてしまうので後につけ足す
			if(endsWith_lt){
				parts[i] += "&lt;";
			}
			if(i != 0){
				val += "&quot;";
			}
			val += parts[i];
		}

		//エスケープの末端がquotで終わっていた場合、splitだとquotエスケープが無視されて最後の"&quot;"が消えてしまうので後につけ足す
		if(endsWith_quot){
			val += "&quot;";
		}

		return val;
	}
}
