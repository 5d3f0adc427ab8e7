/*
 * Parses command-line arguments into database connection settings (user, password, JDBC url) plus
 * an optional pool size and API port, binding them onto these fields through args4j annotations. A
 * parse error is printed with usage to stderr and not rethrown, so the object keeps whatever was
 * parsed, including the 5 and 4221 defaults.
 */
package util

import org.kohsuke.args4j.CmdLineException
import org.kohsuke.args4j.CmdLineParser
import org.kohsuke.args4j.Option
import org.kohsuke.args4j.ParserProperties

class CommandLineValues {
    @Option(usage = 'provide the username to connect to the database', name = '-u', required = true, aliases = ['--user'])
    String user

    @Option(usage = 'enter the password to connect to the database', name = '-p', required = true, aliases = ['--password'])
    String password

    @Option(usage = 'enter the url to connect to the database e.g jdbc:postgresql://localhost:5433/treelets',
            name = '-url', required = true)
    String url

    @Option(usage = "maximum pool of connections", name = "-mps", required = false, aliases = ['--maxPoolSize'])
    Integer maxPoolSize = 5

    @Option(usage = "api port number", name = "-ap", required = false, aliases = "--port")
    Integer apiPort = 4221

    CommandLineValues(String... args){
        // A null option sorter makes usage list options in declaration order, wrapped at 80
        // columns.
        ParserProperties prop = ParserProperties.defaults().withUsageWidth(80).withOptionSorter(null)
        CmdLineParser parser = new CmdLineParser(this,prop)

        try {
            parser.parseArgument(args)
        }
        catch(CmdLineException e) {
            System.err.println(e.getMessage())
            parser.printUsage(System.err)
        }
    }

}
