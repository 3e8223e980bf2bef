package pl.ralvorio.JaTrac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * Scanner for Integra files: yylex gives a code for each token (a word, a number or a single
 * character) and -1 at the end of the input.
 */
class IntegraLexer {
    StreamTokenizer tokenizer;

    public IntegraLexer(InputStream in) {
        tokenizer = new StreamTokenizer(new BufferedReader(new InputStreamReader(in)));
    }

    public int yylex() throws IOException {
        return tokenizer.nextToken();
    }
}
