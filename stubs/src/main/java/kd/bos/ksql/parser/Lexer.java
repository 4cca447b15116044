// Stand-in for the platform's KSQL Lexer: holds the script for the parser.
package kd.bos.ksql.parser;

public class Lexer {
    final String text;

    public Lexer(String text) {
        this.text = text;
    }
}
