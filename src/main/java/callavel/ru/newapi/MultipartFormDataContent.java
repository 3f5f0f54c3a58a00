package callavel.ru.newapi;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.MultipartContent;

/**
 * MultipartContent sent as multipart/form-data: each part added with a field name and a file
 * name carries the matching Content-Disposition header.
 */
public class MultipartFormDataContent extends MultipartContent {

    public MultipartFormDataContent() {
        // Keeps the boundary MultipartContent chose; only the media type changes.
        setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", getBoundary()));
    }

    public MultipartFormDataContent addPart(Part part, String name, String fileName) {
        // A new HttpHeaders asks for gzip by default; a part header has no use for that.
        HttpHeaders headers = new HttpHeaders().setAcceptEncoding(null);
        headers.set("Content-Disposition",
                "form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"");
        part.setHeaders(headers);
        addPart(part);
        return this;
    }
}
