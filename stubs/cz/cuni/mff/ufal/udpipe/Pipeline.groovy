/*
 * Stand-in for UDPipe's Java binding, not a trained tokenizer, tagger or parser. process splits the
 * text into sentences at . ! ? and into word and punctuation tokens, and writes them as CoNLL-U: the
 * lowercased form as lemma, PUNCT, NUM or X as tag, the first word as root and head of every other
 * token, and SpaceAfter=No where no space follows.
 */
package cz.cuni.mff.ufal.udpipe

import java.util.regex.Matcher

class Pipeline {
    private final Model model

    Pipeline(Model model, String input, String tagger, String parser, String output) {
        this.model = model
    }

    static String getDEFAULT() {
        'default'
    }

    String process(String text, ProcessingError error) {
        if (text == null) {
            error.message = 'No text to process.'
            return ''
        }
        StringBuilder out = new StringBuilder()
        List<String> sentences = text.trim().split(/(?<=[.!?])\s+/).findAll { it.trim() }
        sentences.eachWithIndex { String sentence, int si ->
            out << "# sent_id = ${si + 1}\n# text = ${sentence}\n"
            Matcher m = sentence =~ /\w+(?:['’]\w+)*|[^\w\s]/
            List tokens = []
            while (m.find()) {
                tokens << [form: m.group(), spaceAfter: m.end() < sentence.length() && sentence[m.end()] ==~ /\s/]
            }
            int root = Math.max(tokens.findIndexOf { it.form ==~ /\w.*/ }, 0) + 1
            tokens.eachWithIndex { Map token, int ti ->
                String form = token.form
                String tag = form ==~ /\d+/ ? 'NUM' : form ==~ /\w.*/ ? 'X' : 'PUNCT'
                int id = ti + 1
                String dep = id == root ? 'root' : tag == 'PUNCT' ? 'punct' : 'dep'
                String misc = token.spaceAfter || id == tokens.size() ? '_' : 'SpaceAfter=No'
                out << [id, form, form.toLowerCase(), tag, tag, '_', id == root ? 0 : root, dep, '_', misc].join('\t') << '\n'
            }
            out << '\n'
        }
        out.toString()
    }
}
