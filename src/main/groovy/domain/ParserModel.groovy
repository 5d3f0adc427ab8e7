/*
 * Groups a name, a file and a language with a UDPipe Model object.
 */
package domain

import cz.cuni.mff.ufal.udpipe.Model

class ParserModel {
    String name
    String file
    Model model
    String language
}
