/*
 * Prints a layer image by cutting it into page-sized tiles. print(LayerPainter) stores the image,
 * shows a print dialog listing services sorted by name, and submits this object as a Printable.
 * The print service then calls print(Graphics, PageFormat, int) once per page. On the first call
 * that method fills the tile list from the page's imageable area, and each call draws one tile.
 * The tile list is state shared across those calls: it is cleared when a new image is set and when
 * a page past the last one is requested. Job events are only logged.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.ImagePrinterPlugin;
import jp.dalrivex.gttime.plugin.LayerPainter;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image printer plugin
 * 
 */
public class DefaultImagePrinterPlugin implements ImagePrinterPlugin, Printable, PrintJobListener {

	// Logging instance
	private static Log log = LogFactory.getLog(DefaultImagePrinterPlugin.class);

	// Plugin resource manager
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			DefaultImagePrinterPlugin.class, T2Map.LOCALE);

	// Document flavor
	public static final DocFlavor DEFAULT_FLAVOR = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

	// LayerImage
	private BufferedImage layerImage = null;

	// Clip image list
	private List<Rectangle> clipList = new ArrayList<Rectangle>();

	/**
	 * {@inheritDoc}
	 */
	public boolean print(LayerPainter p) throws PrintException {
		// True only means a job was submitted, not that it finished. A cancelled dialog returns a
		// null service and gives false. PrintException from the job propagates to the caller.
		boolean b = false;
		setLayerImage(p.getImage());
		PrintRequestAttributeSet attrSet = getAttributeSet();
		// The same attribute set goes to the dialog and to the job, so choices made in the dialog
		// apply to this job.
		PrintService service = setUp(attrSet);
		if (service != null) {
			DocPrintJob job = service.createPrintJob();
			Doc doc = new SimpleDoc(this, getFlavor(), new HashDocAttributeSet());
			job.addPrintJobListener(this);
			job.print(doc, attrSet);
			b = true;
		}
		return b;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPrintEnabled() {
		// True only if at least one service is found and every service checked supports
		// OrientationRequested. The assignment inside the if records the check, and the first
		// service lacking it sets false and ends the loop.
		boolean b = false;
		PrintService[] services = PrintServiceLookup.lookupPrintServices(getFlavor(),
				getAttributeSet());
		if (services != null && services.length > 0) {
			// Check for service attributes.
			for (PrintService s : services) {
				Class<? extends Attribute> clazz = OrientationRequested.class;
				if (b = s.isAttributeCategorySupported(clazz)) {
				} else {
					log.warn("Printer not support attribute.");
					break;
				}
			}
		}
		return b;
	}

	// Get Dialog location
	private Point getDialogLocation() {
		// Starts from the screen centre and shifts by offsets read from resources.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Point p = new Point(d.width / 2, d.height / 2);
		p.translate(rmgr.getInt("location.translate.x"), rmgr
				.getInt("location.translate.y"));
		return p;
	}

	// Get docuemnt flavor
	private DocFlavor getFlavor() {
		return DEFAULT_FLAVOR;
	}

	// Get attribute set
	private PrintRequestAttributeSet getAttributeSet() {
		// A new empty set on each call, so dialog choices from one print are not carried into the
		// next.
		return new HashPrintRequestAttributeSet();
	}

	// ServiceUI printDialog
	private PrintService setUp(PrintRequestAttributeSet attr) {
		Point location = getDialogLocation();
		PrintService[] services = PrintServiceLookup.lookupPrintServices(getFlavor(),
				attr);
		if (services != null) {
			// Sort by printer name
			TreeMap<String, PrintService> map = new TreeMap<String, PrintService>();
			for (PrintService s : services) {
				map.put(s.getName(), s);
			}
			services = map.values().toArray(new PrintService[0]);
		}
		// No parent frame is given, and the system default service is preselected.
		return ServiceUI.printDialog(null, location.x, location.y, services,
				PrintServiceLookup.lookupDefaultPrintService(), getFlavor(), attr);
	}

	/**
	 * {@inheritDoc}
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException {
		int sts = Printable.NO_SUCH_PAGE;
		// Tiles are computed once, from the first page format the service passes. Later pages of
		// the same job reuse them.
		if (isEmptyClipImage()) {
			Dimension d = new Dimension();
			d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
			setClipImage(d);
		}
		// A page index at or beyond the tile count ends the job with NO_SUCH_PAGE and clears the
		// tiles, so the next job recomputes them. With no image there are no tiles, and page 0
		// already returns NO_SUCH_PAGE.
		if (pageIndex < getClipImageSize()) {
			BufferedImage img = getClipImage(pageIndex);
			if (img != null) {
				Graphics2D g = (Graphics2D) graphics;
				// Moves the origin to the imageable area so the tile's top-left corner lands on
				// the printable corner of the page.
				g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
				g.drawImage(img, 0, 0, null);
				sts = Printable.PAGE_EXISTS;
			}
		} else {
			clearClipImage();
		}
		return sts;
	}

	// Set layer image
	private void setLayerImage(BufferedImage image) {
		clearClipImage();
		this.layerImage = image;
	}

	// Get clip image
	private BufferedImage getClipImage(int index) {
		BufferedImage img = null;
		if (index < clipList.size()) {
			Rectangle r = clipList.get(index);
			if (r != null) {
				// getSubimage shares pixel data with layerImage, so no copy is made per page.
				img = this.layerImage.getSubimage(r.x, r.y, r.width, r.height);
			}
		}
		return img;
	}

	// Set clip image
	private void setClipImage(Dimension d) {
		// Tiles run column by column, top to bottom. Rectangle.contains excludes the right and
		// bottom edges, which stops the loops exactly at the image border. For a 1000x1500 image
		// with 600x800 pages this gives (0,0,600,800), (0,800,600,700), (600,0,400,800) and
		// (600,800,400,700), which is four pages.
		if (this.layerImage != null && clipList.isEmpty()) {
			Point p = new Point();
			Rectangle r = new Rectangle(p, d);
			Rectangle imgRect = new Rectangle(0, 0, layerImage.getWidth(), layerImage
					.getHeight());
			while (imgRect.contains(p)) {
				while (imgRect.contains(p)) {
					clipList.add(r.intersection(imgRect));
					// Moves down one page height in the same column; the x value comes from r,
					// which still holds the column's x.
					p.setLocation(r.getX(), p.getY() + r.getHeight());
					r.setLocation(p);
				}
				// Starts the next column at the top, one page width to the right.
				p.setLocation(p.getX() + r.getWidth(), 0.0d);
				r.setLocation(p);
			}
			log.debug("PaperArea=" + d + " : PrintArea=" + clipList);
		}
	}

	// Get clip image size
	private int getClipImageSize() {
		return clipList.size();
	}

	// Check clip image isEmpty
	private boolean isEmptyClipImage() {
		return clipList.isEmpty();
	}

	// Clear
	private void clearClipImage() {
		clipList.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public void printDataTransferCompleted(PrintJobEvent pje) {
		log.info("Print data transfer conpleted.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void printJobCanceled(PrintJobEvent pje) {
		log.warn("Print job canceled.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void printJobCompleted(PrintJobEvent pje) {
		log.info("Print job completed.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void printJobFailed(PrintJobEvent pje) {
		// Only logged; by this point print has already returned true to its caller.
		log.error("Print job failed.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void printJobNoMoreEvents(PrintJobEvent pje) {
		log.debug("Print job no more events.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void printJobRequiresAttention(PrintJobEvent pje) {
		log.warn("Print job requires attention.");
	}

}
