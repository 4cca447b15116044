// Stand-in for the platform's KSQL SqlParser: splits a script into statements (';' ends one, IF ... [BEGIN ... END] [ELSE ...]
// nests them) and gives each the statement class of its leading keywords.
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.exception.ParserException;

/**
 * Unlike the platform's KSQL parser, which checks the syntax inside each statement, this one only
 * checks quotes, parentheses, IF and BEGIN/END pairing, keeps each statement as its text, and
 * picks a class from the leading words, so SELECT, TRUNCATE, MERGE and anything classify does not
 * match stay plain SqlStmt.
 */
public class SqlParser {
    private static final List<String> STATEMENT_WORDS = List.of("INSERT", "UPDATE", "DELETE", "SELECT", "CREATE", "ALTER",
            "DROP", "EXEC", "EXECUTE", "IF", "BEGIN", "TRUNCATE", "MERGE");
    private final String text;
    private int pos;

    public SqlParser(Lexer lexer) {
        this.text = lexer.text;
    }

    public List<SqlStmt> parseStmtList() {
        List<SqlStmt> list = parseList(false);
        if (pos < text.length()) {
            throw new ParserException("Unexpected text at " + pos + ": " + text.substring(pos).trim());
        }
        return list;
    }

    private List<SqlStmt> parseList(boolean inBlock) {
        List<SqlStmt> list = new ArrayList<>();
        while (true) {
            skipSpaceAndSemicolons();
            if (pos >= text.length()) {
                if (inBlock) {
                    throw new ParserException("BEGIN without END.");
                }
                return list;
            }
            if (inBlock && "END".equals(peekWord())) {
                pos += 3;
                return list;
            }
            if (!inBlock && "END".equals(peekWord())) {
                throw new ParserException("END without BEGIN.");
            }
            list.add(parseStatement());
        }
    }

    private SqlStmt parseStatement() {
        int start = pos;
        if ("IF".equals(peekWord())) {
            pos += 2;
            int condStart = pos;
            scan(true);
            String condition = text.substring(condStart, pos).trim();
            if (condition.isEmpty()) {
                throw new ParserException("IF without condition.");
            }
            SqlIfStmt ifStmt = new SqlIfStmt(null);
            ifStmt.condition = condition;
            ifStmt.trueStmtList = parseBranch();
            int afterTrue = pos;
            skipSpaceAndSemicolons();
            if ("ELSE".equals(peekWord())) {
                pos += 4;
                ifStmt.falseStmtList = parseBranch();
            } else {
                pos = afterTrue;
            }
            return withText(ifStmt, text.substring(start, pos).trim());
        }
        scan(false);
        String stmtText = text.substring(start, pos).trim();
        if (pos < text.length() && text.charAt(pos) == ';') {
            pos++;
        }
        return classify(stmtText);
    }

    private List<SqlStmt> parseBranch() {
        skipSpaceAndSemicolons();
        if ("BEGIN".equals(peekWord())) {
            pos += 5;
            return parseList(true);
        }
        List<SqlStmt> list = new ArrayList<>();
        if (pos >= text.length()) {
            throw new ParserException("IF without statement.");
        }
        list.add(parseStatement());
        return list;
    }

    // Moves pos to the end of a statement (';', END or ELSE at depth 0) or, for an IF condition, to its first statement word.
    private void scan(boolean condition) {
        int depth = 0;
        boolean first = true;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\'') {
                int end = text.indexOf('\'', pos + 1);
                while (end >= 0 && end + 1 < text.length() && text.charAt(end + 1) == '\'') {
                    end = text.indexOf('\'', end + 2);
                }
                if (end < 0) {
                    throw new ParserException("Unclosed quotation mark.");
                }
                pos = end + 1;
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth < 0) {
                    throw new ParserException("Unbalanced parenthesis.");
                }
            } else if (depth == 0 && c == ';') {
                break;
            } else if (depth == 0 && Character.isLetter(c) && (pos == 0 || !isWordChar(text.charAt(pos - 1)))) {
                String word = peekWord();
                if ("END".equals(word) || "ELSE".equals(word) || (condition && STATEMENT_WORDS.contains(word))) {
                    break;
                }
                if (!first && !condition && "IF".equals(word)) {
                    break;
                }
                first = false;
                pos += word.length();
                continue;
            }
            pos++;
        }
        if (depth > 0) {
            throw new ParserException("Unbalanced parenthesis.");
        }
    }

    private static SqlStmt classify(String stmtText) {
        String head = stmtText.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (head.startsWith("INSERT ")) {
            return new SqlInsertStmt(stmtText);
        } else if (head.startsWith("UPDATE ")) {
            return new SqlUpdateStmt(stmtText);
        } else if (head.startsWith("DELETE ")) {
            return new SqlDeleteStmt(stmtText);
        } else if (head.startsWith("CREATE TABLE ")) {
            return new SqlCreateTableStmt(stmtText);
        } else if (head.matches("^CREATE (UNIQUE )?INDEX .*")) {
            return new SqlCreateIndexStmt(stmtText);
        } else if (head.startsWith("ALTER TABLE ")) {
            return new SqlAlterTableStmt(stmtText);
        } else if (head.startsWith("DROP TABLE ")) {
            return new SqlDropTableStmt(stmtText);
        } else if (head.startsWith("EXEC ") || head.startsWith("EXECUTE ")) {
            return new SqlExecStmt(stmtText);
        }
        return new SqlStmt(stmtText);
    }

    private static SqlIfStmt withText(SqlIfStmt parsed, String stmtText) {
        SqlIfStmt ifStmt = new SqlIfStmt(stmtText);
        ifStmt.condition = parsed.condition;
        ifStmt.trueStmtList = parsed.trueStmtList;
        ifStmt.falseStmtList = parsed.falseStmtList;
        return ifStmt;
    }

    private String peekWord() {
        int end = pos;
        while (end < text.length() && isWordChar(text.charAt(end))) {
            end++;
        }
        return text.substring(pos, end).toUpperCase(Locale.ROOT);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private void skipSpaceAndSemicolons() {
        while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ';')) {
            pos++;
        }
    }
}
