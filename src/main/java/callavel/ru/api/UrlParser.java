/*
 * Turns a link on the site into a type code and a single parameter by peeling known prefixes off
 * the front. A URL that starts with neither site prefix is rejected with IllegalArgumentException.
 */
package callavel.ru.api;

import java.util.ArrayList;
import java.util.List;

public class UrlParser {
	private static final String siteUrlwww = "http://www.sample-host.example";
	private static final String siteUrl = "http://sample-host.example";
	
	public static class UrlParseResult {

		public List<String> params;
		public int type;
		
		@Override
		public String toString() {
			StringBuffer data = new StringBuffer();
			data.append("params: [");
			for (String param : params) {
				data.append(param);
			}

			data.append("] ");
			
			data.append("type: ").append(String.valueOf(type));

			return data.toString();
		}

	}
	
	private static String deleteSubstring(String substring, String target) {
		// replaceFirst takes a regular expression, but since the target starts with the given text
		// the first match is at index 0, so only the prefix is removed.
		if (target.startsWith(substring)) target = target.replaceFirst(substring, "");
		return target;
	}
	
	public static UrlParseResult parseUrl(String url) throws IllegalArgumentException {
		UrlParseResult result = new UrlParseResult();
		
		if (url.startsWith(siteUrlwww)) {
			url = deleteSubstring(siteUrlwww, url);
		} else if (url.startsWith(siteUrl)) {
			url = deleteSubstring(siteUrl, url);
		} else {
			throw new IllegalArgumentException("it's not sample-host.example ");
		}
		url = deleteSubstring("/", url);
		
		// A zoo section gives 0 and object gives 2; any other path keeps the default 0.
		if (url.startsWith("zoo")) {
			result.type = 0;
			url = deleteSubstring("zoo", url);
		} else if (url.startsWith("object")) {
			result.type = 2;
			url = deleteSubstring("object", url);
		}
		
		url = deleteSubstring("/", url);
		url = deleteSubstring("view", url);
		url = deleteSubstring("/", url);

		// Example: an object link with path /object/view/123/ leaves "123" here once the trailing
		// slash is gone, with type 2.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		List<String> params = new ArrayList<String>();
		params.add(url);
		result.params = params;
		return result;
	}
}
