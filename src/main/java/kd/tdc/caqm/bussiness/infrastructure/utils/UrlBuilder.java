/*
 * Builds a form link by appending encoded query parameters to a base address, one call at a time.
 * setParameter returns this for chaining, and builder reads the current text.
 */
package kd.tdc.caqm.bussiness.infrastructure.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * @desc 表单链接构造器: baseUrl?formId=xxx&k=v
 */
public class UrlBuilder {

    private final StringBuilder url;

    public UrlBuilder(String baseUrl, String formId) {
        this.url = new StringBuilder(baseUrl).append("?formId=").append(encode(formId));
    }

    public UrlBuilder setParameter(String key, String value) {
        // Only the value is encoded: base "/f", form "x" and setParameter("a", "p q") give
        // "/f?formId=x&a=p+q".
        url.append('&').append(key).append('=').append(encode(value));
        return this;
    }

    public String builder() {
        return url.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
