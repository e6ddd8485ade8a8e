/*
 * Wraps the generated Traque API client so the app can upload scores. The constructor builds the
 * client once, with the Android HTTP transport from the Google API client library, Gson for JSON,
 * a fixed root URL and a per-request hook. sendScore then makes one blocking insert call, so it
 * must run off the main thread, as SendRecordDialog does.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;

import com.appspot.moaiapps_moaione.traque.Traque;
import com.appspot.moaiapps_moaione.traque.model.TraqueScore;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

/**
 * Service class which handles communication with the backend
 */
public class TraqueService {
  private final Traque service;
  private final GoogleAccountCredential credential;
  public static final boolean PRODUCTION_MODE = false;
  public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
  public static final String API_ROOT = "http://api-server.example:8888/_ah/api2";
  
  public TraqueService(Context context) {
    credential = GoogleAccountCredential.usingAudience(context,
        "server:client_id:" + CLIENT_ID);
    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    JsonFactory factory = new GsonFactory();
    // The third argument is the HTTP request initializer; null leaves requests without extra
    // setup.
    Traque.Builder builder = new Traque.Builder(transport, factory, null)
      .setApplicationName("TraqueHack for Android");
    this.service = builder
      .setRootUrl(API_ROOT)
      .setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {
        @Override
        public void initialize(
            AbstractGoogleClientRequest<?> request) throws IOException {
          // Applies to every request this client makes, so request bodies are sent uncompressed.
          request.setDisableGZipContent(true);
        }
      })
      .build();
  }

  /**
   * Sends the score to the backend.
   */
  public void sendScore(final TraqueScore score) throws IOException {
    // Throws IOException on network or server errors and leaves handling to the caller.
    service.scores().insert(score).execute();
  }
}
