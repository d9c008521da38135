/*
 * Produces a separate METADATA document describing a dataset, as META elements with NAME, optional
 * TMCODE and SCHEMECODE, and CONTENT attributes. For each listed name, create copies the codes
 * from the dataset DOM's META with that NAME via XPath. CONTENT is copied too, except for title,
 * date and format, which come from the arguments or a creation time stamp. The layer type and,
 * when present, the start and end datetimes are written as further entries. The text is assembled
 * in a StringBuffer with escaped attribute values and parsed into a new Document, so the dataset
 * DOM is only read. Any caught exception is logged as fatal and null is returned.
 */
package jp.dalrivex.gttime.utility;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TMM {
	private static Log log = LogFactory.getLog(TMM.class);
	
	//create TMM
	public static Document create(String title , String layertype , DatasetIF dataset, String format){
		StringBuffer sb = new StringBuffer();
		Date date = new Date();
		// This pattern yields a 17-digit local time stamp from year down to milliseconds, used as
		// the dc.date content.
		SimpleDateFormat uniqName = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String sDate = null;
		String eDate = null;
		Document domTmm = null;

		try{
			//get StartDatetime & EndDatetime 
			if(dataset.getStartDatetime() != null){
				sDate = JulianGregorianDate.toGregorian(dataset.getStartDatetime(),"Z");
			}
			if(dataset.getEndDatetime() != null){
				eDate = JulianGregorianDate.toGregorian(dataset.getEndDatetime(),"Z");
			}
			
			//TMM format
			Document mdom = dataset.getDomDataset();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<METADATA>\n");
			sb.append(getMETA(mdom,"dc.title",title));
			sb.append(getMETA(mdom,"dc.description"));
			sb.append(getMETA(mdom,"dc.pulisher"));
			sb.append(getMETA(mdom,"dc.date",uniqName.format(date)));
			sb.append(getMETA(mdom,"dc.type"));
			sb.append(getMETA(mdom,"dc.format",format));
			sb.append(getMETA(mdom,"dc.language"));
			sb.append(getMETA(mdom,"dc.coverage.x.min"));
			sb.append(getMETA(mdom,"dc.coverage.x.max"));
			sb.append(getMETA(mdom,"dc.coverage.y.min"));
			sb.append(getMETA(mdom,"dc.coverage.y.max"));
			sb.append(getMETA(mdom,"dc.coverage.t.early"));
			if(sDate != null){
				sb.append(getMETA(mdom,"dc.coverage.t.early",sDate));
			}
			if(eDate != null){
				sb.append(getMETA(mdom,"dc.coverage.t.late",eDate));
			}
			sb.append(getMETA(mdom,"dc.rights"));
			sb.append(getMETA(mdom,"dc.subject.domain"));
			sb.append(getMETA(mdom,"ecai.team"));
			sb.append(getMETA(mdom,"tm.Server.Type"));
			sb.append(getMETA(mdom,"tm.Spatial.MapObjType"));
			sb.append(getMETA(mdom,"tm.Time.TimeVarying"));
			sb.append(getMETA(mdom,"tm.Filter.AccessibleFields"));
			sb.append(getMETA(mdom,"tm.TableData.TableName"));
			sb.append(getMETA(mdom,"tm.TableData.KeyIDfield"));
			sb.append(getMETA(mdom,"tm.TableData.Labelfield"));
			sb.append(getMETA(mdom,"tm.sys.Local.GISType"));
			// t2map.layertype is not looked up in the dataset DOM, so it never carries TMCODE or
			// SCHEMECODE.
			sb.append(getMETA("t2map.layertype",null,null,layertype));
			sb.append("</METADATA>\n");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Parsing the assembled text yields a new Document independent of the dataset DOM.
			// Escaping in getMETA keeps values containing &, < or quotes from breaking the parse.
			domTmm = db.parse(new InputSource(new StringReader(sb.toString())));

		}catch (DatasetException e) {
			log.fatal(e.getMessage(),e);
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(),e);
		} catch (ParserConfigurationException e) {
			log.fatal(e.getMessage(),e);
		} catch (SAXException e) {
			log.fatal(e.getMessage(),e);
		} catch (IOException e) {
			log.fatal(e.getMessage(),e);
		}
		return domTmm;
	}

	/**
	 * The codes come from the dataset DOM while CONTENT is the given value; for dc.title, the
	 * caller's title replaces the stored one.
	 */
	private static String getMETA(Document mdom,String name,String content) throws XPathExpressionException{
		return getMETA(name,getTMCODE(mdom,name),getSCHEMECODE(mdom,name),content);
	}
	
	/**
	 * Copies all three attributes for the name from the dataset DOM.
	 */
	private static String getMETA(Document mdom,String name) throws XPathExpressionException{
		return getMETA(name,getTMCODE(mdom,name),getSCHEMECODE(mdom,name),getCONTENT(mdom,name));
	}

	/**
	 * Emits one self-closing META line and leaves out TMCODE or SCHEMECODE when null. CONTENT is
	 * always written, and StringBuffer appends a null value as the text null. For example, ("a",
	 * "x", null, "A&B") gives <META NAME="a" TMCODE="x" CONTENT="A&amp;B"/>.
	 */
	private static String getMETA(String name,String tmcode,String schemecode,String content){
		StringBuffer sb = new StringBuffer();
		sb.append("<META NAME=\"").append(escapeXml(name)).append("\" ");
		if(tmcode != null){
			sb.append("TMCODE=\"").append(escapeXml(tmcode)).append("\" ");
		}
		if(schemecode != null){
			sb.append("SCHEMECODE=\"").append(escapeXml(schemecode)).append("\" ");
		}
		sb.append("CONTENT=\"").append(escapeXml(content)).append("\"/>\n");
		return sb.toString();
	}

	// escape a value for use inside a double-quoted XML attribute; null stays null
	private static String escapeXml(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			// Each of the five markup characters maps to its predefined entity and every other
			// character is copied unchanged, so "a<b" becomes "a&lt;b".
			switch(c){
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String getTMCODE(Document mdom,String name) throws XPathExpressionException{
		// The name sits inside a single-quoted XPath literal, so it must not contain an
		// apostrophe; every name passed in this class meets that.
		return XMLUtil.getValue(mdom,new StringBuilder("/METADATA/META[@NAME='").append(name).append("']/@TMCODE").toString(),null);
	}

	private static String getSCHEMECODE(Document mdom,String name) throws XPathExpressionException{
		return XMLUtil.getValue(mdom,new StringBuilder("/METADATA/META[@NAME='").append(name).append("']/@SCHEMECODE").toString(),null);
	}

	private static String getCONTENT(Document mdom,String name) throws XPathExpressionException{
		return XMLUtil.getValue(mdom,new StringBuilder("/METADATA/META[@NAME='").append(name).append("']/@CONTENT").toString(),null);
	}
}
