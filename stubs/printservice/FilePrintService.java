// Stand-in for a printer: a print service that writes each printed page as a PNG file into the
// folder named by the system property "printservice.dir" (default: the working directory).
package printservice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * The only print service here: accepts Printable documents, supports the page orientation, and
 * writes page N of the n-th job as print-n-page-N.png (72 pixels per inch, Letter paper).
 */
public class FilePrintService implements PrintService {

	private static final PrintService INSTANCE = new FilePrintService();

	private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PRINTABLE };

	private static int jobs = 0;

	/** Finds the stand-in through META-INF/services/javax.print.PrintServiceLookup. */
	public static class Lookup extends PrintServiceLookup {
		@Override
		public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
			return (flavor == null || INSTANCE.isDocFlavorSupported(flavor)) ? getPrintServices() : new PrintService[0];
		}

		@Override
		public PrintService[] getPrintServices() {
			return new PrintService[] { INSTANCE };
		}

		@Override
		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
			return new MultiDocPrintService[0];
		}

		@Override
		public PrintService getDefaultPrintService() {
			return INSTANCE;
		}
	}

	@Override
	public String getName() {
		return "PNG file printer";
	}

	@Override
	public DocPrintJob createPrintJob() {
		return new Job();
	}

	/** Prints the pages of the Printable until it answers NO_SUCH_PAGE. */
	private class Job implements DocPrintJob {
		private final List<PrintJobListener> listeners = new ArrayList<PrintJobListener>();

		@Override
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			File dir = new File(System.getProperty("printservice.dir", "."));
			int job;
			synchronized (FilePrintService.class) {
				job = ++jobs;
			}
			try {
				Printable printable = (Printable) doc.getPrintData();
				PageFormat format = new PageFormat();
				// Only the orientation is read from the request; other attributes such as Copies
				// or the media size are ignored, so each page is written once at the default
				// Letter size, whereas a printer service that supports those attributes applies
				// them.
				if (attributes != null && OrientationRequested.LANDSCAPE.equals(attributes.get(OrientationRequested.class))) {
					format.setOrientation(PageFormat.LANDSCAPE);
				}
				for (int page = 0;; page++) {
					BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					int status = printable.print(g, format, page);
					g.dispose();
					if (status != Printable.PAGE_EXISTS) {
						break;
					}
					ImageIO.write(image, "png", new File(dir, "print-" + job + "-page-" + (page + 1) + ".png"));
				}
			} catch (IOException | PrinterException e) {
				fire(PrintJobEvent.JOB_FAILED);
				throw new PrintException(e);
			}
			fire(PrintJobEvent.DATA_TRANSFER_COMPLETE);
			fire(PrintJobEvent.JOB_COMPLETE);
			fire(PrintJobEvent.NO_MORE_EVENTS);
		}

		private void fire(int reason) {
			PrintJobEvent e = new PrintJobEvent(this, reason);
			for (PrintJobListener l : listeners) {
				switch (reason) {
				case PrintJobEvent.DATA_TRANSFER_COMPLETE:
					l.printDataTransferCompleted(e);
					break;
				case PrintJobEvent.JOB_COMPLETE:
					l.printJobCompleted(e);
					break;
				case PrintJobEvent.JOB_FAILED:
					l.printJobFailed(e);
					break;
				default:
					l.printJobNoMoreEvents(e);
				}
			}
		}

		@Override
		public PrintService getPrintService() {
			return FilePrintService.this;
		}

		@Override
		public PrintJobAttributeSet getAttributes() {
			// Gives null instead of the job's attribute set that a print job of a real printer
			// service returns.
			return null;
		}

		@Override
		public void addPrintJobListener(PrintJobListener listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}

		@Override
		public void removePrintJobListener(PrintJobListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Attribute listeners are dropped and never told of changes, unlike a real print job,
		 * which reports changes to its attributes.
		 */
		@Override
		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		@Override
		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}
	}

	/**
	 * Service attribute listeners are dropped and never notified, unlike a real printer service,
	 * which reports changes to its state.
	 */
	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		return new HashPrintServiceAttributeSet(new PrinterName(getName(), null));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return (T) getAttributes().get(category);
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return FLAVORS[0].equals(flavor);
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[] { OrientationRequested.class };
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return OrientationRequested.class.equals(category);
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return OrientationRequested.class.equals(category) ? OrientationRequested.PORTRAIT : null;
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return OrientationRequested.class.equals(category)
				? new OrientationRequested[] { OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE } : null;
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		// The flavor and the attributes are ignored, and only the two orientations count as
		// supported.
		return OrientationRequested.PORTRAIT.equals(attrval) || OrientationRequested.LANDSCAPE.equals(attrval);
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		AttributeSet unsupported = new HashAttributeSet();
		if (attributes != null) {
			for (Attribute a : attributes.toArray()) {
				if (!isAttributeValueSupported(a, flavor, null)) {
					unsupported.add(a);
				}
			}
		}
		return unsupported.isEmpty() ? null : unsupported;
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}
}
