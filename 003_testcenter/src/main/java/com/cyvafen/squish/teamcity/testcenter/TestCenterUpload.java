/*
 * Gathers test result files, attachments, labels and a batch name into one multipart form, posts
 * it to the server's import endpoint, and returns the batch URI from the JSON reply. The
 * constructor seeds the form with the project name, and importFile and addAttachment append file
 * parts in call order. Labels and batch are only stored when set, and finish adds them as the last
 * parts. finish builds the request with a token header and sends it through executeUpload, which
 * repeats the request while the server answers 503. Any non-200 reply or I/O error becomes a
 * TestCenterUploadException. All parts share one builder, so every add call must come before
 * finish.
 */
package com.cyvafen.squish.teamcity.testcenter;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.groovy.JsonSlurper;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 *
 * Uploads test result files and attachments into a Squish Test Center project.
 *
 */
public class TestCenterUpload {

  /**
   * Total number of requests executeUpload may send: the loop counts from 1 while cnt < 5, so
   * there are at most 4 retries after the first attempt.
   */
  private static final int MAX_RETRY_COUNT = 5;
  /**
   * Pause between attempts: 20 * 1000 = 20000 ms, waited out in 500 ms sleeps.
   */
  private static final int RETRY_TIMEOUT_MS = 20*1000;

    /**
     * Tries the platform's content-type probe first, then a guess from the file name, and falls
     * back to application/octet-stream when neither knows the type.
     */
    private static ContentType guessContentType(final File f) throws IOException {
        String mimeType = Files.probeContentType(f.toPath());
        if (mimeType != null) {
            return ContentType.create(mimeType);
        }
        mimeType = URLConnection.guessContentTypeFromName(f.getName());
        if (mimeType != null) {
            return ContentType.create(mimeType);
        }
        return ContentType.APPLICATION_OCTET_STREAM;
    }

    /**
     * Used in finish's finally block so that a failure while closing cannot replace the returned
     * URI or the exception already in flight.
     */
    private static void silentClose(final Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (IOException e) {
                // Ignore any errors on closing
            }
        }
    }

    /** Returns a custom HttpClient. */
    private CloseableHttpClient getHttpClient() {
        return HttpClients.custom().build();
    }

    /**
     * Accumulates every form part over the object's lifetime; finish builds the request entity
     * from whatever it holds at that point.
     */
    private final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private final URI serverURI;
    private final String uploadToken;
    /**
     * Stays null until setLabels is called; finish then adds no label parts.
     */
    private List<String> labels;
    private String batch;
    private final ServerLogger logger;

  private static final Logger INTERNAL_LOGGER = Logger.getLogger(TestCenterUpload.class.getName());

    /** Creates a new TestCenterUpload.
     *
     * @param serverURI
     * @param uploadToken
     * @param projectName
     */
    public TestCenterUpload(final URI serverURI, final String uploadToken, final String projectName, ServerLogger logger) {
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The project name becomes the first text part, "name", ahead of any result or attachment
        // parts.
        builder.addTextBody("name", projectName);
        this.serverURI = serverURI;
        this.uploadToken = uploadToken;
        labels = null;
        this.logger = logger;
    }

    /** Set squishrunner labels for the upload.
     *
     * @param labels A list of labels to be added for the upload.
     */
    public final void setLabels(final List<String> labels) {
        // Copies the list, so later changes to the caller's list do not affect the upload; each
        // call replaces the earlier labels.
        this.labels = new ArrayList<String>(labels);
    }

    /**
     * Set squishrunner batch for the upload.
     *
     * @param batch Batch to be added for the upload.
     */
    public final void setBatch(final String batch) {
        // Stored as given; finish trims it only when adding it to the form.
        this.batch = batch;
        logger.info("[SquishTestCenter][TestCenterUpload][setBatch] Batch: " + batch);
    }

  /**
   * Add a test result file.
   */
    public final void importFile(final File f) throws IOException {
        logger.info("[SquishTestCenter][TestCenterUpload][importFile] Started");
        // File.length() is 0 both for an empty file and for one that does not exist, so both cases
        // are rejected here before anything is added.
        if (f.length() == 0) {
            final String errorMsg = MessageFormat.format("Result file {0} is empty, cannot upload such files", f.getPath());
            logger.error(errorMsg);
            throw new IOException(errorMsg);
        }
        // Each call adds another "result[]" part, so several result files can go into one request.
        builder.addBinaryBody("result[]",
                              f,
                              guessContentType(f),
                              f.getName());
        logger.info("[SquishTestCenter][TestCenterUpload][importFile] Imported file: " + f.getName());
    }

    /**
     * Add a test attachment file to be associated with the uploaded result(s)
     *
     * @throws IOException
     */
    public final void addAttachment(final File f) throws IOException {
        // Unlike importFile, this accepts files of any length and adds them under the repeated
        // "attachment[]" name.
        builder.addBinaryBody("attachment[]",
                              f,
                              guessContentType(f),
                              f.getName());
    }

    /** Upload all added results (and attachments) into the project of the TestCenterUpload object.
     *  After an upload a new TestCenterUpload object would have to be created.
     * @throws TestCenterUploadException
     *
     * @return The URI identifying the batch of the uploaded result(s).
     */
    public final URI finish() throws TestCenterUploadException {

        logger.info("[SquishTestCenter][TestCenterUpload][finish] Started");
        // Build the multipart-POST containing all results and attachments

      if (labels != null) {
        for (String l : labels) {
          // Each label is trimmed and sent as its own "label[]" part; for example, [" smoke ",
          // "nightly"] becomes "smoke" and "nightly".
          builder.addTextBody("label[]", l.trim());
        }
      }

      if (batch != null) {
        INTERNAL_LOGGER.finer("Adding batch: '" + batch.trim() + "' to http client");
        // A batch of only spaces is still sent, as an empty string, because only null skips this
        // part.
        builder.addTextBody("batch", batch.trim());
      }

        // Run
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse httpResponse = null;
        try {
          httpClient = getHttpClient();
          final HttpPost httpPost = new HttpPost(serverURI.resolve("/upload/v1/import"));
                    httpPost.setEntity(builder.build());

                    httpPost.addHeader("Authorization", "Token " + uploadToken);
            logger.info("[SquishTestCenter][TestCenterUpload] Call executeUpload()");
                    httpResponse = executeUpload(httpClient, httpPost, logger);
                    final HttpEntity responseEntity = httpResponse.getEntity();
                    // The body is read before the status check so that an error message can
                    // include it; a reply without an entity gives null.
                    final String response = responseEntity != null ? EntityUtils.toString(responseEntity) : null;
                    final int responseCode = httpResponse.getStatusLine().getStatusCode();

                    // Only exactly 200 is accepted; a 503 left over after the last retry also ends
                    // here.
                    if (responseCode != 200) {
                        logger.error(MessageFormat.format("Squish Test Center upload failed. ResponseCode: {0}, Response: {1}", responseCode, response));
                        throw new TestCenterUploadException(MessageFormat.format("Unexpected response code from Squish Test Center: {0},  Response: {1}", responseCode, response));
                    }

                    final JsonSlurper slurper = new JsonSlurper();
                    final JSON json = slurper.parseText(response);
            logger.info("[SquishTestCenter][TestCenterUpload][finish] JSON resp=" + json.toString());
                    // These assert checks run only when assertions are enabled; otherwise a body
                    // of another shape fails in the cast or in the lookups below.
                    assert (!json.isArray());
                    final JSONObject respObj = (JSONObject)json;
                    assert (respObj.has("imports"));
                    JSONArray imports = respObj.getJSONArray("imports");
                    assert (imports.size() > 0);
                    assert (imports.getJSONObject(0).has("batch"));

            // The batch of the first import entry is returned as the URI.
            return URI.create(imports.getJSONObject(0).getString("batch"));
        } catch (IOException ioe) {
            // Wraps every IOException from building, sending or reading, including
            // ClientProtocolException, and keeps it as the cause.
            throw new TestCenterUploadException(MessageFormat.format("Unexpected IO Error: {0}", ioe.toString()), ioe);
        } finally {
          // The response is closed before the client that produced it.
          silentClose(httpResponse);
          silentClose(httpClient);
        }
    }

    /**
     * Executes HTTP POST to upload result.
     * Retries 503 response code.
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static final CloseableHttpResponse executeUpload(CloseableHttpClient httpClient, HttpPost postData, ServerLogger logger) throws ClientProtocolException, IOException {
      logger.info("[SquishTestCenter][TestCenterUpload] executeUpload()");
      CloseableHttpResponse httpResponse = httpClient.execute(postData);
      for (int cnt = 1; httpResponse.getStatusLine().getStatusCode() == 503 && cnt < MAX_RETRY_COUNT; cnt++) {
        logger.info("Retrying upload, retry no: " + cnt);
        // The earlier response is closed before the same request is sent again.
        httpResponse.close();
        long time = System.currentTimeMillis();
        // Waits until the full pause has passed by wall-clock time; an interrupted sleep just
        // starts the next 500 ms sleep.
        while (System.currentTimeMillis() - time < RETRY_TIMEOUT_MS) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
          } // wait
        }
        httpResponse = httpClient.execute(postData);
      }
      // After five 503 replies in a row this returns the last one, and the caller's status check
      // rejects it.
      return httpResponse;
    }
}
