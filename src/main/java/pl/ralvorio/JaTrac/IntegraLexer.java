package pl.ralvorio.JaTrac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * Scanner for Integra files: yylex gives a code for each token (a word, a number or a single
 * character) and -1 at the end of the input, where the input is closed.
 */
class IntegraLexer {
    StreamTokenizer tokenizer;
    BufferedReader reader;

    public IntegraLexer(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in));
        tokenizer = new StreamTokenizer(reader);
    }

    public int yylex() throws IOException {
        // With default syntax StreamTokenizer skips line ends, treats '/' as starting a comment,
        // and returns the quote character for a quoted string, with its text in sval.
        int token = tokenizer.nextToken();
        if (token == StreamTokenizer.TT_EOF)
            reader.close();
        return token;
    }
}
