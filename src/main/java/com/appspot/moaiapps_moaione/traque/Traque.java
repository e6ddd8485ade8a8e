/*
 * Builds a JSON API client on the Google API client library whose only call is
 * scores().insert(content), which wraps a TraqueScore in an Insert request. Builder seeds the root
 * URL and service path with the defaults, and its setters return Builder so settings chain before
 * build(). insert passes each new request through the client's initialize step before handing it
 * back, and the caller then sends it.
 */
package com.appspot.moaiapps_moaione.traque;

import com.appspot.moaiapps_moaione.traque.model.TraqueScore;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Endpoints client of the traque API: only the score insert that TraqueService sends.
 */
public class Traque extends AbstractGoogleJsonClient {

    /** Replaced through {@link Builder#setRootUrl}. */
    public static final String DEFAULT_ROOT_URL = "http://localhost/_ah/api/";

    /**
     * Appended to the root URL to form the base that each request path, such as the score path
     * below, is resolved against.
     */
    public static final String DEFAULT_SERVICE_PATH = "traque/v1/";

    /**
     * Package-private, so a client is only made through Builder.build, which hands over the
     * transport, JSON factory, URLs and initializers.
     */
    Traque(Builder builder) {
        super(builder);
    }

    public Scores scores() {
        return new Scores();
    }

    public class Scores {

        /**
         * initialize lets a request initializer set through setGoogleClientRequestInitializer see
         * the request; nothing is sent here, only when the caller executes it.
         */
        public Insert insert(TraqueScore content) throws IOException {
            Insert result = new Insert(content);
            initialize(result);
            return result;
        }

        public class Insert extends TraqueRequest<TraqueScore> {

            private static final String REST_PATH = "score";

            protected Insert(TraqueScore content) {
                // Traque.this ties the request to its enclosing client, whose root URL and service
                // path it is sent under; TraqueRequest gets the method, relative path, body and
                // TraqueScore class.
                super(Traque.this, "POST", REST_PATH, content, TraqueScore.class);
            }
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
            // The final false is the library's legacy data wrapper flag, left off.
            super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH,
                    httpRequestInitializer, false);
        }

        @Override
        public Traque build() {
            return new Traque(this);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            // Each override narrows the return type to Builder so calls can chain; the cast holds
            // because the base setter returns the same builder.
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(
                GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }
}
