/*
 * Parses raw text into CoNLL-U with UDPipe. Each named model is loaded once from the folder given
 * by the udpipe.models setting (system property, or the UDPIPE_MODELS environment variable;
 * default stubs/models) as <name>.udpipe, and kept. Sentence ids are prefixed with the text's
 * source id, so "# sent_id = 2" of source "doc1" becomes "# sent_id = doc1-2".
 */
package util

import cz.cuni.mff.ufal.udpipe.Model
import cz.cuni.mff.ufal.udpipe.Pipeline
import cz.cuni.mff.ufal.udpipe.ProcessingError

import domain.ParserModel

import java.util.concurrent.ConcurrentHashMap

class UDParsers {
    private static final Map<String, ParserModel> MODELS = new ConcurrentHashMap<>()

    static List<String> parseTextConllu(String text, String sourceId, String modelName) {
        ParserModel parserModel = MODELS.computeIfAbsent(modelName) { loadModel(modelName) }
        Pipeline pipeline = new Pipeline(parserModel.model, 'tokenize', Pipeline.DEFAULT, Pipeline.DEFAULT, 'conllu')
        ProcessingError error = new ProcessingError()
        String conllu = pipeline.process(text, error)
        if (error.occurred()) {
            throw new IllegalArgumentException("Parsing with ${modelName} failed: ${error.message}")
        }
        conllu.split('\n').collect { it.replaceFirst(/^# sent_id = /, "# sent_id = ${sourceId}-") }
    }

    private static ParserModel loadModel(String modelName) {
        String folder = System.getProperty('udpipe.models', System.getenv('UDPIPE_MODELS') ?: 'stubs/models')
        String file = new File(folder, "${modelName}.udpipe").path
        Model model = Model.load(file)
        if (model == null) {
            throw new IllegalArgumentException("Unknown parser model: ${modelName}")
        }
        new ParserModel(name: modelName, file: file, model: model, language: modelName.tokenize('-')[0])
    }
}
