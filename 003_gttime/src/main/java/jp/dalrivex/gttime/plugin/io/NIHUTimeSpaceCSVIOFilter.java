/*
 * Converts between a CSV table and Record arrays. Reading splits the first line into column names,
 * then splits each later row into fields with a quote-counting scanner that can run onto following
 * lines. errorCheck strips outer quotes from the fields and reports problems through procError
 * into the ioError that read stores. Rows without fatal errors go to the inner parser, which
 * collects the Records. Writing builds a header from the five fixed columns, an optional group
 * column and one quoted column per event name, then one row per record, encoded with the encoding
 * field.
 */
package jp.dalrivex.gttime.plugin.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.TimeMapGeograhicCoordinates;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Location;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.RecordException;
import jp.dalrivex.gttime.plugin.IOError;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.RecordIOFilter;
import jp.dalrivex.gttime.plugin.RecordIOFilterException;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NIHUTimeSpaceCSVIOFilter extends RecordIOFilter {
	private static Log log = LogFactory.getLog(NIHUTimeSpaceCSVIOFilter.class);
	/**
	 * Resolves message keys such as "warn.lati.number" into localized text with the line and
	 * column numbers filled in; used only by the procError overloads.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(NIHUTimeSpaceCSVIOFilter.class, T2Map.LOCALE);

	@Override
	public String getPath(String path) throws RecordIOFilterException {
		// Swaps the text after the last dot for "csv", e.g. "out/map.xml" gives "out/map.csv"; a
		// path with no dot, such as "map", just gets ".csv" appended.
		int x = path.lastIndexOf(".");
		if (x != -1) {
			return path.substring(0, x) + ".csv";
		}
		return path + ".csv";
	}

	@Override
	public Record[] read(java.io.InputStream is, String encode, IOError ioError) throws RecordIOFilterException {
		// Stored in a field so errorCheck and procError can add messages and counts without it
		// being passed along; each call to read replaces it.
		this.ioError = ioError;
		log.info("##########CSV READ START##########");
		InputStreamReader isr = null;
		try {
			// MS932 is the Windows variant of Shift_JIS. The name check is case-sensitive, so only
			// the exact string "SHIFT_JIS" is remapped.
			if (encode.equals("SHIFT_JIS") ) {
				encode = "MS932";
			}
			isr = new InputStreamReader(is, encode.toString());
		} catch (UnsupportedEncodingException e) {
			log.fatal(e.getMessage(), e);
			throw new RecordIOFilterException(e.getMessage(), e);
		}
		BufferedReader br = new java.io.BufferedReader(isr);
		NIHUTimeSpaceCSVConfigParser handler = new NIHUTimeSpaceCSVConfigParser();
		try {
			String koumokuStr =  br.readLine();
			String[] koumoku = itemDivision(koumokuStr);
			// Header names lose their surrounding quotes and have doubled quotes collapsed, e.g.
			// "a""b" becomes a"b, so the later comparisons with "group" and "number" see bare
			// names.
			for (int i = 0; i < koumoku.length; i++) {
				if (koumoku[i] != null && koumoku[i].indexOf("\"") == 0 && (koumoku[i].lastIndexOf("\"") == koumoku[i].length() - 1)) {
					koumoku[i] = koumoku[i].replaceFirst("\"", "");
					koumoku[i] = koumoku[i].substring(0, koumoku[i].length() - 1);
					koumoku[i] = koumoku[i].replace("\"\"", "\"");
				}
			}
			int readCount = 2;	
			while (br.ready()) {
				String row = br.readLine();
				// Blank lines are skipped but still counted, so the reported line numbers stay in
				// step with the file.
				if (row.length() == 0) {
					readCount++;
					continue;
				}

				// an odd quoteCount means the current field is inside an open quote
				String curam = row.substring(0, 1);
				// A row that starts with a comma has an empty first field.
				int first = 1;
				if (curam.equals(",")) {
					curam = null;
					first = 0;
				}
				// Fixed buffer for one row's fields; d is the next free slot and curam holds the
				// field being built, with null meaning an empty field.
				String[] data2 = new String[1000];
				// quoteCount starts even, and every quote character adds one to it. While it is
				// even the parser is outside a quoted field, so only then does a comma end a
				// field.
				int quoteCount = 2;
				if (row.substring(0, 1).equals("\"")) {
					quoteCount++;
				}
				int d = 0;
				for (int i = first; i < row.length(); i++) {
					if (!row.substring(i, i + 1).equals("")) {
						if (String.valueOf(row.charAt(i)).equals(",")
								&& quoteCount % 2 == 0 ) {
							// At a field-ending comma the finished field is stored, and the next
							// character is consumed at once. A quote starts a quoted field and is
							// counted. A second comma gives a null field. Any other character
							// starts a plain field; i++ stops the loop from appending that
							// character a second time.
							data2[d] = curam;
							d++;
							if (i + 1 < row.length()) {
								if (String.valueOf(row.charAt(i + 1)).equals("\"")) {
									curam = row.substring(i + 1, i + 2);
									quoteCount++;
									i++;
								} else {
									if (!row.substring(i + 1, i + 2).equals(",")) {
										curam = row.substring(i + 1, i + 2);
										i++;
									} else {
										curam = null;
									}
								}
							} else {
								// A comma that is the last character of the row leaves a final
								// null field.
								if (i + 1 == row.length()) {
									curam = null;
								}
							}
						} else {
							// Quotes stay in the value and are stripped later by errorCheck. A
							// doubled quote adds two, so the parity is unchanged and the scanner
							// stays inside the quoted field. Example: a,"x,y",,b gives a, "x,y"
							// with its quotes, null and b.
							if (String.valueOf(row.charAt(i)).equals("\"")) {
								quoteCount++;
							}
							if (curam != null) {
								curam = curam + row.substring(i, i + 1);
							}
						}
					}
				}
				// a quoted field spans multiple lines: keep reading until the quote closes
				while (quoteCount % 2 != 0) {
					// A null here means the input ended with the quote still open; the scan stops
					// and the partial field is kept.
					row = br.readLine();
					if (row == null) {
						break;
					}
					if (row.length() == 0) {
						curam = curam + "\n";
						continue;
					}
					// The line break is put back into the value, and the first character of the
					// continuation line is handled here because the loop below starts at index 1.
					curam = curam + "\n" + row.substring(0, 1);
					if (row.substring(0, 1).equals("\"")) {
						quoteCount++;
					}
					for (int i = 1; i < row.length(); i++) {
						if (!row.substring(i, i + 1).equals("")) {
							if (String.valueOf(row.charAt(i)).equals(",")
									&& quoteCount % 2 == 0 ) {
								data2[d] = curam;
								d++;
								if (i + 1 < row.length()) {
									if (String.valueOf(row.charAt(i + 1)).equals("\"")) {
										curam = row.substring(i + 1, i + 2);
										quoteCount++;
										i++;
									} else {
										if (!row.substring(i + 1, i + 2).equals(",")) {
											curam = row.substring(i + 1, i + 2);
											i++;
										} else {
											curam = null;
										}
									}
								} else {
									if (i + 1 == row.length()) {
										curam = null;
									}
								}
							} else {
								if (String.valueOf(row.charAt(i)).equals("\"")) {
									quoteCount++;
								}
								if (curam != null) {
									curam = curam + row.substring(i, i + 1);
								}
							}
						}
					}
				}		
				// The last field has no comma after it, so it is stored here; data therefore holds
				// d + 1 entries.
				data2[d] = curam;
				
				String[] data = new String[d + 1];
				for (int i = 0; i < d + 1; i++) {
					data[i] = data2[i];
				}
				// errorCheck also strips the outer quotes from data in place, which setRecord
				// depends on. Rows with a fatal error are left out, while rows with only warnings
				// are still turned into records.
				boolean errorCheck = errorCheck(koumoku, data, readCount);	
				if (errorCheck) {
					try {
						// A date that passed validation but still fails to convert ends the whole
						// read rather than skipping the row.
						handler.setRecord(koumoku, data);
					} catch (ISO8601Exception e) {
						e.printStackTrace();
						throw new RecordIOFilterException(e.getMessage(), e);
					} catch (RecordException e) {
						e.printStackTrace();
						throw new RecordIOFilterException(e.getMessage(), e);
					}
				}
				readCount++; 
			}
			br.close();
			isr.close();
			is.close();
			log.info("##########CSV READ END##########");
		} catch (IOException e) {
			log.fatal("CSV File read error.");
			throw new RecordIOFilterException("CSV File read error.", e);
		}
		
		// getRecords clears the handler's list, which is why a new handler is made on every read.
		return handler.getRecords();
	}

	@Override
	public Record[] read(InputStream is, IOError ioError) throws RecordIOFilterException {
		// Without an explicit encoding the input is read as Shift_JIS, which becomes MS932 above.
		return read(is, "SHIFT_JIS", ioError);
	}

	/**
	 * Used only by write; read takes its encoding as a parameter instead.
	 */
	private String encoding = "UTF-8";

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public byte[] write(Record[] records) throws RecordIOFilterException {
		// Event names in header column order, with one entry per column, so a repeated name
		// appears more than once; limited to 100 columns.
		String[] items = new String[100];	
		int count = 0;
		StringBuffer sb = new StringBuffer("VALUE_ID,FROM_DATE,TO_DATE,LATI,LONG");
		boolean hasGroup = false;
		for (int i = 0; i < records.length; i++) {
			String group = records[i].getGroup();
			// The group column is written only when at least one record has a non-empty group.
			// After that, each row has a group cell, left empty when that row's own group is empty.
			if (group != null && group.length() > 0) {
				sb.append(",group");
				hasGroup = true;
				break;
			}
		}
		for (int i = 0; i < records.length; i++) {
			Event[] events = records[i].getEvents();
			for (int j = 0; j < events.length; j++) {
				int sameNameCount = 0;
				// A name already in the header only gets extra columns when this record holds more
				// events with that name than there are columns for it. Example: a record with two
				// "note" events adds two note columns. A later record with three adds one more,
				// because sameNameCount is 2 and l is 3.
				if (!sb.toString().matches(".*,\"" + Pattern.quote(escapeCSVChar(events[j].getName())) + "\",?.*")) {
					sb.append(",\"" + escapeCSVChar(events[j].getName()) + "\"");
					items[count] = events[j].getName();
					count++;
				} else {
					for (int k = 0; k < count; k++) { 
						if (items[k].equals(events[j].getName())) {
							sameNameCount++;
						}
					}
					int l = 0;	
					for (int k = 0; k < events.length; k++) {
						if (events[j].getName().equals(events[k].getName())) {
							l++;
						}
					}
					if (sameNameCount < l) {
						for (int m = 0; m < l - sameNameCount; m++) {
							sb.append(",\"" + escapeCSVChar(events[j].getName()) + "\"");
							items[count] = events[j].getName();
							count++;
						}
					}
				}
			}
		}
		sb.append("\n");
		// Records without an id are given generated ids id0, id1 and so on, in the order they are
		// met.
		int newId = 0;
		for (int i = 0; i < records.length; i++) {
			if (records[i].getId() != null) {
				sb.append(records[i].getId() + ",");
			} else {
				sb.append("id" + newId + ",");
				newId++;
			}
			
			String sdStr = "";
			JulianDate js = records[i].getStartDatetime();
			if ( js != null ) {
				BigDecimal sdt = js.getDatetime();
				if ( sdt != null ) {
					// The Julian datetime is turned back into a Gregorian string using the
					// record's own timezone; a missing date leaves the cell empty.
					sdStr = JulianGregorianDate.toGregorian(sdt, js.getTimezone() );
				}
			}
			sb.append(sdStr + ",");
					
			String edStr = "";
			JulianDate je = records[i].getEndDatetime();
			if ( je != null ) {
				BigDecimal edt = je.getDatetime();
				if ( edt != null ) {
					edStr = JulianGregorianDate.toGregorian(edt, je.getTimezone() );
				}
			}
			sb.append(edStr + ",");
	
			Location location = records[i].getLocation();
			// Only the first point of the location is written. With no location the extra comma,
			// together with the comma after TO_DATE, gives empty LATI and LONG cells.
			if (location != null) {
				sb.append(location.getPointsLongLaties()[0].getLatitude());
				sb.append(",");
				sb.append(location.getPointsLongLaties()[0].getLongitude());
			} else {
				sb.append(",");
			}
			
			String group = records[i].getGroup();
			if (group != null && group.length() > 0) {
				sb.append(",");
				sb.append("\"");
				sb.append(escapeCSVChar(group));
				sb.append("\"");
			} else if (hasGroup) {
				sb.append(",");
			}
			// Holds the indexes of the events already written for this row, so that repeated
			// header names take the record's same-named events in turn. Example: header note,note
			// with events note:A and note:B writes A and then B; a column with no match gets an
			// empty cell.
			int[] itemsCount = new int[100];
			int countItem = 0;
			for (int j = 0; j < count; j++) {
				boolean agreement = false;
				Event[] events = records[i].getEvents();
				for (int k = 0; k < events.length; k++) {
					if (items[j].equals(events[k].getName())) {
						boolean sub = true;
						for (int l = 0; l < countItem; l++) {
							if (itemsCount[l] == k) {
								sub = false;
							}
						}
						if (sub) {
							itemsCount[countItem] = k;
							countItem++;
							sb.append(",\"" + escapeCSVChar(events[k].getData()) + "\"");
							agreement = true;
							break;
						}
					}
				}
				if (!agreement) {
					sb.append(",");
				}
			}
			sb.append("\n");
		}
		byte[] bytes = null;
		try {
			bytes = sb.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			log.fatal(e.getMessage(), e);
			throw new RecordIOFilterException(e.getMessage(), e);
		}
		return bytes;
	}
	
	private String escapeCSVChar(String str) {
		// Trims the value and doubles every quote, e.g. ` a"b ` becomes a""b; callers add the
		// surrounding quotes.
		str = str.trim();
		
		str = str.replaceAll("\"", "\"\"");
		
		return str;
	}
	
	/**
	 * Turns validated rows into Records and keeps them in the order the rows were accepted;
	 * getRecords hands them over once.
	 */
	class NIHUTimeSpaceCSVConfigParser
	{
		private StringBuffer value = new StringBuffer();
		private ArrayList<Record> vrecord = new ArrayList<Record>();
		private Record record = null;
		private Event event = null;
		private JulianDate date = null;
		private Location location = null;
		private TimeMapGeograhicCoordinates point = null;

		public void characters(char[] ch, int start, int length) {
			value.append(ch, start, length);
		}

		public Record[] getRecords() {
			Record[] records = new Record[vrecord.size()];
			records = vrecord.toArray(records);
			vrecord = null;
			return records;
		}

		// converts an ISO 8601 string to a Julian date
		private BigDecimal getJulianDate(String iso8601) throws ISO8601Exception {
			return JulianGregorianDate.toJulian(iso8601);
		}

		/**
		 * Fields 0 to 4 are id, FROM_DATE, TO_DATE, LATI and LONG; the fields after them are
		 * matched to the header by position. Empty dates leave the start or end unset.
		 */
		private void setRecord(String[] koumoku, String[] data)
				throws ISO8601Exception, RecordException {
			record = new Record();
			location = new Location();

			record.setId(data[0]);
			// FROM_DATE, TO_DATE
			if (data[1] != null && data[1].length() > 0) {
				date = new JulianDate();
				date.setDatetime(this.getJulianDate(data[1]));
				date.setTimezone(JulianGregorianDate.getTimezone(data[1]));
				record.setStartDatetime(date);
			}
			if (data[2] != null && data[2].length() > 0) {
				date = new JulianDate();
				date.setDatetime(this.getJulianDate(data[2]));
				date.setTimezone(JulianGregorianDate.getTimezone(data[2]));
				record.setEndDatetime(date);
			}
			// LATI, LONG
			point = null;
			// A location is set only when both coordinates match the pattern and lie within ±90
			// and ±180; otherwise the record gets no location, even though errorCheck only warned
			// about it.
			if (data[3] != null && data[4] != null
					&& Pattern.matches(LON_LAT_REGEX, data[3]) 
					&& Pattern.matches(LON_LAT_REGEX, data[4]) 
					&& -90 <= Double.parseDouble(data[3]) && Double.parseDouble(data[3]) <= 90
					&& -180 <= Double.parseDouble(data[4]) && Double.parseDouble(data[4]) <= 180) {
				point = new TimeMapGeograhicCoordinates(Double.parseDouble(data[3]), Double.parseDouble(data[4]));
				TimeMapGeograhicCoordinates[] points = new TimeMapGeograhicCoordinates[1];
				points[0] = point;
				location.setPointsLongLaties(points);
				record.setLocation(location);
			}

			// events
			ArrayList<Event> ev = new ArrayList<Event>();
			// Events and the group are read only when the row has as many fields as the header. A
			// "number" column keeps only empty or numeric values, and a "group" column sets the
			// record's group instead of an event.
			if (koumoku.length == data.length) {
				boolean flg = false;
				for (int i = 5; i < koumoku.length; i++) {
					if (data[i] != null) {
						// errorCheck has already removed the outer quotes, so only the escaped
						// doubled quotes are left to collapse here.
						data[i] = data[i].replace("\"\"", "\"");
						if (!koumoku[i].equals("group")) {
							event = new Event();
							event.setName(koumoku[i]);
							if (!koumoku[i].equals("number")) {
								event.setData(data[i]);
								ev.add(event);
							} else {
								if(data[i].length()==0 || Pattern.matches(NUMBER_REGEX, data[i]) ) {
									event.setData(data[i]);
									ev.add(event);
							    }
							}
						} else {
							flg = true;
							record.setGroup(data[i]);
							setGroup(data[i]);
						}
					}
				}
				// setGroup receives "" when the row has no non-null group cell.
				if (!flg) {
					setGroup("");
				}
			}
			Event[] events = new Event[ev.size()];
			ev.toArray(events);
			record.setEvents(events);
			vrecord.add(record);
		}
	}
	/**
	 * Accepts an optional minus sign, digits and an optional fraction: "12" and "-3.5" match,
	 * while ".5" and "1." do not.
	 */
	private static String NUMBER_REGEX = "^-?[0-9]+([.][0-9]+)?$";
	/**
	 * Like NUMBER_REGEX but allows an exponent after a fraction: "1.5E-3" matches, "1E3" does not.
	 */
	private static String LON_LAT_REGEX = "^-?[0-9]+([.][0-9]+([E][-]?[0-9]+)?)?$";
	
	/**
	 * Fatal problems are bad date formats, FROM_DATE later than TO_DATE, and a field count that
	 * differs from the header. Warnings cover coordinates that are not numeric, out of range or
	 * given without their partner, and badly formed "number" cells. Returns false when the row
	 * must be dropped.
	 */
	private boolean errorCheck(String[] koumoku, String[] data, int readCount) 
			throws RecordIOFilterException {
		
		for(int i = 0; i < data.length; i++) {
			if (data[i] != null && data[i].indexOf("\"") == 0 && (data[i].lastIndexOf("\"") == data[i].length() - 1)) {
				data[i] = data[i].replaceFirst("\"", "");
				data[i] = data[i].substring(0, data[i].length() - 1);
			}
		}
		boolean fatal = false;
		boolean warn = false;
		if (koumoku.length == data.length) {
			if (data[1] != null && data[1].length() > 0 && ! JulianGregorianDate.isValidISO8601( data[1] ) ) {
				fatal = procError( "error.from.date.format", data[1], FATAL, readCount );
			}
			if (data[2] != null && data[2].length() > 0 && ! JulianGregorianDate.isValidISO8601( data[2] ) ) {
				fatal = procError( "error.to.date.format", data[2], FATAL, readCount );
			}
			
			try {
				// Dates are compared only when both passed the format check, so toJulian here
				// works on strings that were already judged valid.
				if (!fatal && data[1] != null && data[1].length() > 0 && data[2] != null && data[2].length() > 0) {
					BigDecimal s = JulianGregorianDate.toJulian(data[1]);
					BigDecimal e = JulianGregorianDate.toJulian(data[2]);
					if (s.compareTo(e) > 0) {
						fatal = procError( "error.from.date.invalid", FATAL, readCount );
					}
				}
			} catch (ISO8601Exception e) {
				e.printStackTrace();
				throw new RecordIOFilterException(e.getMessage(), e);
			}
			if (data[3] != null) {
				if (!Pattern.matches(LON_LAT_REGEX, data[3])) {
					warn = procError( "warn.lati.number", data[3], WARN, readCount );
				} else {
					if (Float.parseFloat(data[3]) < -90 || 90 < Float.parseFloat(data[3])) {
						warn = procError( "warn.lati.max.min", data[3], WARN, readCount );
					}
				}
			} else {
				if (data[4] != null) {
					warn = procError( "warn.lati.null", WARN, readCount);
				}
			}
			if (data[4] != null) {
				if (!Pattern.matches(LON_LAT_REGEX, data[4])) {
					warn = procError( "warn.long.number", data[4], WARN, readCount );
				} else {
					if (Float.parseFloat(data[4]) < -180 || 180 < Float.parseFloat(data[4])) {
						warn = procError( "warn.long.max.min", data[4], WARN, readCount );
					}
				}
			} else {
				if (data[3] != null) {
					warn = procError( "warn.long.null", WARN, readCount);
				}
			}
			for (int i = 5; i < koumoku.length; i++) {
				if (koumoku[i].equals("number") && data[i] != null) {
					if (data[i].length() != 0 && !data[i].matches(NUMBER_REGEX) ) {
						// Columns are reported counting from 1.
						warn = procError( "warn.number.format", data[i], WARN, readCount, i + 1 );
					}
				}
			}
		} else {
			fatal = procError( "error.curam.length.suitable", FATAL, readCount );
		}
		
		// A row adds at most one count to ioError, and a fatal error takes the place of any
		// warnings on the same row.
		if (fatal) {
			ioError.addFatalNum();
		} else if (warn) {
			ioError.addWarnNum();
		}
		return !fatal;
	}
	
	/**
	 * Formats the message with the line and column numbers and then appends the offending value
	 * after " : ".
	 */
	private boolean procError(String code, String value, int type, int lineNum, int colmNum) {
		String message = rmgr.format(code, String.valueOf(lineNum), String.valueOf(colmNum));
		message += " : " + value;
		return procError(message, type);
	}
	
	private boolean procError(String code, String value, int type, int lineNum) {
		String message = rmgr.format(code, String.valueOf(lineNum));
		message += " : " + value;
		return procError(message, type);
	}
	
	private boolean procError(String code, int type, int lineNum) {
		String message = rmgr.format(code, String.valueOf(lineNum));
		return procError(message, type);
	}
	
	/**
	 * Records the message in ioError and the log. Returns true for FATAL or WARN, which the
	 * callers store straight into their fatal or warn flags.
	 */
	private boolean procError(String message, int type) {
		if (type == FATAL) {
			ioError.add(message);
			log.error(message);
		} else if (type == WARN) {
			ioError.add(message);
			log.warn(message);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Splits a single line using the same quote-parity scan as the data rows in read, but without
	 * joining continuation lines or treating a leading comma as an empty field.
	 */
	private String[] itemDivision(String row) {
		String curam = row.substring(0, 1);
		String[] data2 = new String[1000];
		int quoteCount = 2;
		if (row.substring(0, 1).equals("\"")) {
			quoteCount++;
		}
		int d = 0;
		for (int i = 1; i < row.length(); i++) {
			if (!row.substring(i, i + 1).equals("")) {
				if (String.valueOf(row.charAt(i)).equals(",")
						&& quoteCount % 2 == 0 ) {
					data2[d] = curam;
					d++;
					if (i + 1 < row.length()) {
						if (String.valueOf(row.charAt(i + 1)).equals("\"")) {
							curam = row.substring(i + 1, i + 2);
							quoteCount++;
							i++;
						} else {
							if (!row.substring(i + 1, i + 2).equals(",")) {
								curam = row.substring(i + 1, i + 2);
								i++;
							} else {
								curam = null;
							}
						}
					} else {
						if (i + 1 == row.length()) {
							curam = null;
						}
					}
				} else {
					if (String.valueOf(row.charAt(i)).equals("\"")) {
						quoteCount++;
					}
					if (curam != null) {
						curam = curam + row.substring(i, i + 1);
					}
				}
			}
		}	
		data2[d] = curam;
		
		String[] data = new String[d + 1];
		for (int i = 0; i < d + 1; i++) {
			data[i] = data2[i];
		}
		return data;
	}
}
