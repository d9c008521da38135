package jp.dalrivex.gttime.rdf;

import com.hp.hpl.jena.rdf.model.Model;

import org.semarglproject.jena.core.sink.JenaSink;
import org.semarglproject.rdf.rdfa.RdfaParser;
import org.semarglproject.sink.XmlSink;
import org.semarglproject.source.StreamProcessor;

/**
 * Reader for RDFa documents
 * 
 */
public class RDFaReader {
	/**
	 * Model にデータを読み込むためのストリームをセットします。
	 * 
	 * @param model RDFaを読み込むModel
	 * @return RDFアクセス用Reader
	 * @see StreamProcessor
	 */
	public StreamProcessor getStreamProcessor(Model model) {
		// Parser output goes straight into the model as it streams, so triples add to whatever the
		// model already holds.
		XmlSink sink = RdfaParser.connect(JenaSink.connect(model));
		// Nothing is read until the caller feeds a source to the returned processor.
		return new StreamProcessor(sink);
	}
}
