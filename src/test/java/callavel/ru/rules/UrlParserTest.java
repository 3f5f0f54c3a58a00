package callavel.ru.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import callavel.ru.api.UrlParser;

import org.junit.Test;

/** UrlParser: which scanned URLs name an object (type 2) or a zoo (type 0), and which are refused. */
public class UrlParserTest {

    @Test
    public void objectAndZooUrlsWithOrWithoutWwwAndSlashForeignHostRefused() {
        assertEquals("2 [42]", parse("http://www.sample-host.example/object/view/42/"));
        assertEquals("2 [42]", parse("http://sample-host.example/object/view/42"));
        assertEquals("0 [7]", parse("http://sample-host.example/zoo/7/"));
        assertEquals("0 [7]", parse("http://www.sample-host.example/zoo/view/7"));
        try {
            UrlParser.parseUrl("http://www.other-host.example/object/view/42");
            fail("a foreign host is accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static String parse(String url) {
        UrlParser.UrlParseResult r = UrlParser.parseUrl(url);
        return r.type + " " + r.params;
    }
}
