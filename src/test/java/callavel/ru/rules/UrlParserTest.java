package callavel.ru.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import callavel.ru.api.UrlParser;

import org.junit.Test;

/** UrlParser beyond QrTest's object URLs: a zoo URL (type 0) without "view", and a foreign host refused. */
public class UrlParserTest {

    @Test
    public void zooUrlWithoutViewIsTypeZeroForeignHostRefused() {
        // Expected as the type, a space, then the params list as printed: type 0 with 7 as the
        // only param.
        assertEquals("0 [7]", parse("http://sample-host.example/zoo/7/"));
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
