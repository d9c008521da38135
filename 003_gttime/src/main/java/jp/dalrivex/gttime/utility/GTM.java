/*
 * Fills in save metadata on a dataset's DOM. create writes title, detaDefinition, begin, end and
 * filename into the first matching hgis or gt elements, and layerType if that element exists. It
 * returns the Document that getDomDataset gave. The begin and end text comes from the dataset's
 * start and end datetimes, converted by JulianGregorianDate.toGregorian with "Z". createForSaveAs
 * writes the same fields except layerType. It then swaps the hgis time element for a new one that
 * getHgisTimeXML builds from the dataset's layer type and display properties. Both methods log any
 * caught checked exception as fatal and then return null.
 */
package jp.dalrivex.gttime.utility;

import java.awt.Font;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.property.LineIF;
import jp.dalrivex.gttime.data.property.PolygonIF;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.data.property.SymbolIF;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GTM {
	private static Log log = LogFactory.getLog(GTM.class);

	//version
	public static String getVersion(){
		// Also written as the version attribute of the time element built by getHgisTimeXML, so
		// changing it changes saved output.
		return "1.1";
	}
	
	//create GTM 
	public static Document create(String title , String layertype , DatasetIF dataset, String format, String fileName){
		String sDate = null;
		String eDate = null;
		Document domTmm = null;

		try{
			//get StartDatetime & EndDatetime 
			sDate = JulianGregorianDate.toGregorian(dataset.getStartDatetime(),"Z");
			eDate = JulianGregorianDate.toGregorian(dataset.getEndDatetime(),"Z");

			Document mdom = dataset.getDomDataset();

			Node n = mdom.getElementsByTagNameNS("http://www.h-gis.org/hgis", "title").item(0);
			n.setTextContent(title);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "detaDefinition").item(0);
			n.setTextContent(format);

			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "begin").item(0);
			n.setTextContent(sDate);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "end").item(0);
			n.setTextContent(eDate);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "filename").item(0);
			n.setTextContent(fileName);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/hgis", "layerType").item(0);
			// A missing layerType element is not treated as an error: the other fields stay set,
			// the whole document is logged as XML with a warning, and the document is still
			// returned.
			if(n != null){
				n.setTextContent(layertype);				
			} else {
				log.warn(new StringBuilder("No layerType Element: ").append(Utilities.toXmlString(mdom)).toString());

			}

			// Assigned only after every edit succeeds; if an exception is thrown midway, earlier
			// edits remain in the DOM but null is returned.
			domTmm = mdom;
		}catch (DatasetException e) {
			log.fatal(e.getMessage(),e);
		} catch (IOException e) {
			log.fatal(e.getMessage(),e);
		}
		return domTmm;
	}
	
	//create GTM 
	public static Document createForSaveAs(String title , String layertype , DatasetIF dataset, String format, String fileName){
		String sDate = null;
		String eDate = null;
		Document domTmm = null;

		try{
			//get StartDatetime & EndDatetime 
			sDate = JulianGregorianDate.toGregorian(dataset.getStartDatetime(),"Z");
			eDate = JulianGregorianDate.toGregorian(dataset.getEndDatetime(),"Z");

			Document mdom = dataset.getDomDataset();

			Node n = mdom.getElementsByTagNameNS("http://www.h-gis.org/hgis", "title").item(0);
			n.setTextContent(title);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "detaDefinition").item(0);
			n.setTextContent(format);

			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "begin").item(0);
			n.setTextContent(sDate);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "end").item(0);
			n.setTextContent(eDate);
			
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/gt", "filename").item(0);
			n.setTextContent(fileName);
			
			// replace the existing <time> element with one rebuilt from the dataset properties
			Node ocn = mdom.getElementsByTagNameNS("http://www.h-gis.org/hgis", "time").item(0);
			// The old time element must be a direct child of the first hgisApplications element,
			// or DOM replaceChild throws a DOMException that is not caught here. The new subtree
			// is created by mdom itself, so it can be inserted without importNode.
			n = mdom.getElementsByTagNameNS("http://www.h-gis.org/hgis", "hgisApplications").item(0);
			n.replaceChild(getHgisTimeXML(mdom,dataset),ocn);
			
			domTmm = mdom;
		}catch (DatasetException e) {
			log.fatal(e.getMessage(),e);
		} 
		return domTmm;
	}

	/**
	 * Builds, but does not insert, an hgis time element owned by mdom. It starts with a version
	 * attribute and layerType. When properties exist, it adds one element per key of the line,
	 * polygon, symbol and font maps, in each map's iteration order. The optional colours, layer
	 * height, scale styles, group-name flag, detail font and data-reduction settings follow. With
	 * null properties the element holds only layerType.
	 */
	private static Node getHgisTimeXML(Document mdom, DatasetIF ds){
		Element time = mdom.createElementNS("http://www.h-gis.org/hgis", "time");//<time>
		time.setAttribute("version", GTM.getVersion());
		Element layerType = mdom.createElementNS("http://www.h-gis.org/hgis", "layerType");//<layerType></layerType>
		layerType.setTextContent(ds.getLayerType());
		time.appendChild(layerType);
		PropertiesIF properties = ds.getProperties();
		if(properties != null){
			Map<String,LineIF> lines = properties.getLines();
			if(lines != null){
				Iterator<String> it = lines.keySet().iterator();
				while(it.hasNext()){
					Element line = mdom.createElementNS("http://www.h-gis.org/hgis", "line");
					String group = it.next();			
					// An empty key is written with no group attribute. For example, key "" yields
					// a bare line element and key "roads" yields one with group="roads"; the same
					// rule holds for polygons, symbols and fonts.
					if(!group.equals("")){
						line.setAttribute("group", group);
					}
					LineIF l = properties.getLine(group);
					// Each line carries thin, then lineColor as text from Utilities.getColor.
					Element thin = mdom.createElementNS("http://www.h-gis.org/hgis", "thin");
					thin.setTextContent(Integer.toString(l.getThin()));
					line.appendChild(thin);
					Element lineColor = mdom.createElementNS("http://www.h-gis.org/hgis", "lineColor");
					lineColor.setTextContent(Utilities.getColor((l.getLineColor())));
					line.appendChild(lineColor);
					time.appendChild(line);
				}
			}
			Map<String,PolygonIF> polygons = properties.getPolygons();
			if(polygons != null){
				Iterator<String> it = polygons.keySet().iterator();
				while(it.hasNext()){
					Element polygon = mdom.createElementNS("http://www.h-gis.org/hgis", "polygon");
					String group = it.next();					
					if(!group.equals("")){
						polygon.setAttribute("group", group);
					}
					PolygonIF p = properties.getPolygon(group);
					// Each polygon carries fillColor, thin and lineColor, in that order.
					Element fillColor = mdom.createElementNS("http://www.h-gis.org/hgis", "fillColor");
					fillColor.setTextContent(Utilities.getColor(p.getFillColor()));
					polygon.appendChild(fillColor);
					Element thin = mdom.createElementNS("http://www.h-gis.org/hgis", "thin");
					thin.setTextContent(Integer.toString(p.getThin()));
					polygon.appendChild(thin);
					Element lineColor = mdom.createElementNS("http://www.h-gis.org/hgis", "lineColor");
					lineColor.setTextContent(Utilities.getColor(p.getLineColor()));
					polygon.appendChild(lineColor);
					time.appendChild(polygon);
				}
			}
			Map<String,SymbolIF> symbols = properties.getSymbols();
			if(symbols != null){
				Iterator<String> it = symbols.keySet().iterator();
				while(it.hasNext()){
					Element symbol = mdom.createElementNS("http://www.h-gis.org/hgis", "symbol");
					String group = it.next();					
					if(!group.equals("")){
						symbol.setAttribute("group", group);
					}
					SymbolIF s = properties.getSymbol(group);
					// The inner element has the same name, symbol, as its parent, so the symbol
					// text sits in a symbol child nested inside the group's symbol element.
					// Readers must tell the two apart by depth.
					Element symbola = mdom.createElementNS("http://www.h-gis.org/hgis", "symbol");
					symbola.setTextContent(s.getSymbol());
					symbol.appendChild(symbola);
					// After the symbol text come size, fillColor, thin and lineColor.
					Element size = mdom.createElementNS("http://www.h-gis.org/hgis", "size");
					size.setTextContent(Integer.toString(s.getSize()));
					symbol.appendChild(size);
					Element fillColor = mdom.createElementNS("http://www.h-gis.org/hgis", "fillColor");
					fillColor.setTextContent(Utilities.getColor(s.getFillColor()));
					symbol.appendChild(fillColor);
					Element thin = mdom.createElementNS("http://www.h-gis.org/hgis", "thin");
					thin.setTextContent(Integer.toString(s.getThin()));
					symbol.appendChild(thin);
					Element lineColor = mdom.createElementNS("http://www.h-gis.org/hgis", "lineColor");
					lineColor.setTextContent(Utilities.getColor(s.getLineColor()));
					symbol.appendChild(lineColor);
					time.appendChild(symbol);
				}
			}
			Map<String,Font> fonts = properties.getFonts();
			if(fonts != null){
				Iterator<String> it = fonts.keySet().iterator();
				while(it.hasNext()){
					Element font = mdom.createElementNS("http://www.h-gis.org/hgis", "font");
					String group = it.next();					
					if(!group.equals("")){
						font.setAttribute("group", group);
					}
					Font f = properties.getFont(group);
					// A key whose font is null produces no font element at all, since the built
					// element is only appended inside this branch.
					if(f != null){
						Element fontFamily = mdom.createElementNS("http://www.h-gis.org/hgis", "font-family");
						fontFamily.setTextContent(f.getFamily());
						font.appendChild(fontFamily);
						Element fontName = mdom.createElementNS("http://www.h-gis.org/hgis", "font-name");
						fontName.setTextContent(f.getName()); 
						font.appendChild(fontName);
						Element fontSize = mdom.createElementNS("http://www.h-gis.org/hgis", "font-size");
						// Font.getSize is whole points, so a 12-point font gives "12pt".
						fontSize.setTextContent(new StringBuilder(String.valueOf(f.getSize())).append("pt").toString());
						font.appendChild(fontSize);
						// font-color appears only when a colour is set for this group; otherwise
						// font-style directly follows font-size.
						if(properties.getFontColor(group)!= null){
							Element fontColor = mdom.createElementNS("http://www.h-gis.org/hgis", "font-color");
							fontColor.setTextContent(Utilities.getColor(properties.getFontColor(group)));
							font.appendChild(fontColor);
						}
						Element fontStyle = mdom.createElementNS("http://www.h-gis.org/hgis", "font-style");
						fontStyle.setTextContent(Utilities.getFontStyle(f.getStyle())); 
						font.appendChild(fontStyle);
						time.appendChild(font);
					}
				}
			}
			// Selected and background colours are each written only when set.
			if(properties.getSelectedColor() != null){
				Element selectedColor = mdom.createElementNS("http://www.h-gis.org/hgis", "selectedColor");
				selectedColor.setTextContent(Utilities.getColor(properties.getSelectedColor()));
				time.appendChild(selectedColor);
			}
			if(properties.getBackgroundColor() != null){
				Element backgroundColor = mdom.createElementNS("http://www.h-gis.org/hgis", "backgroundColor");
				backgroundColor.setTextContent(Utilities.getColor(properties.getBackgroundColor()));
				time.appendChild(backgroundColor);
			}
			// Heights above 70 are kept; null or any value up to 70 is written as 100. For
			// example, 71 stays "71" while 70 and 40 both become "100", so layerHight is always
			// present.
			if(properties.getLayerHeight() != null&&properties.getLayerHeight()>70){
				Element layerHight = mdom.createElementNS("http://www.h-gis.org/hgis", "layerHight");
				layerHight.setTextContent(properties.getLayerHeight().toString());
				time.appendChild(layerHight);					
			} else {
				Element layerHight = mdom.createElementNS("http://www.h-gis.org/hgis", "layerHight");
				layerHight.setTextContent("100");
				time.appendChild(layerHight);					
			}
			// scaleMain and scaleSub carry the same fillColor, thin, lineColor triple as a
			// polygon, each only when that scale style is set.
			if(properties.getScaleMain() != null){
				Element scaleMain = mdom.createElementNS("http://www.h-gis.org/hgis", "scaleMain");
				Element fillColor = mdom.createElementNS("http://www.h-gis.org/hgis", "fillColor");
				fillColor.setTextContent(Utilities.getColor(properties.getScaleMain().getFillColor()));
				scaleMain.appendChild(fillColor);
				Element thin = mdom.createElementNS("http://www.h-gis.org/hgis", "thin");
				thin.setTextContent(Integer.toString(properties.getScaleMain().getThin()));
				scaleMain.appendChild(thin);
				Element lineColor = mdom.createElementNS("http://www.h-gis.org/hgis", "lineColor");
				lineColor.setTextContent(Utilities.getColor(properties.getScaleMain().getLineColor()));
				scaleMain.appendChild(lineColor);
				time.appendChild(scaleMain);
			}
			if(properties.getScaleSub() != null){
				Element scaleSub = mdom.createElementNS("http://www.h-gis.org/hgis", "scaleSub");
				Element fillColor = mdom.createElementNS("http://www.h-gis.org/hgis", "fillColor");
				fillColor.setTextContent(Utilities.getColor(properties.getScaleSub().getFillColor()));
				scaleSub.appendChild(fillColor);
				Element thin = mdom.createElementNS("http://www.h-gis.org/hgis", "thin");
				thin.setTextContent(Integer.toString(properties.getScaleSub().getThin()));
				scaleSub.appendChild(thin);
				Element lineColor = mdom.createElementNS("http://www.h-gis.org/hgis", "lineColor");
				lineColor.setTextContent(Utilities.getColor(properties.getScaleSub().getLineColor()));
				scaleSub.appendChild(lineColor);
				time.appendChild(scaleSub);
			}
			// showGroupName is written only when at least one of the four group maps is non-null;
			// a null flag defaults to true.
			if(lines != null || polygons != null || symbols != null || fonts != null){
				Element showGroupName = mdom.createElementNS("http://www.h-gis.org/hgis", "showGroupName");			
				Boolean b = properties.isShowGroupName();
				if(b==null) b = Boolean.valueOf(true);
				showGroupName.setTextContent(b.toString());
				time.appendChild(showGroupName);
			}
			if(properties.getDetailFontName() != null){
				Element detailFontName = mdom.createElementNS("http://www.h-gis.org/hgis", "detailFontName");
				detailFontName.setTextContent(properties.getDetailFontName());
				time.appendChild(detailFontName);
			}
			if(properties.getDataReductionNum() != null){
				Element dataReductionEnableRecordNum = mdom.createElementNS("http://www.h-gis.org/hgis", "dataReductionEnableRecordNum");
				dataReductionEnableRecordNum.setTextContent(properties.getDataReductionNum().toString());
				time.appendChild(dataReductionEnableRecordNum);
			}
			Element dataReduction = mdom.createElementNS("http://www.h-gis.org/hgis", "dataReduction");
			// dataReduction is written whenever properties exist, as the text of isDataReduction's
			// value.
			dataReduction.setTextContent(properties.isDataReduction().toString());
			time.appendChild(dataReduction);				
		}
		return time;
	}
}
