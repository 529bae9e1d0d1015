/*
 * Runs each upload on the IntentService worker thread, one intent at a time. onHandleIntent checks
 * that a POV is pending, records and broadcasts Started, then calls upload. upload builds the text
 * parts and the image part header in memory, streams the picture file between them and the closing
 * boundary, and returns the server's JSON only when it is accepted. Any exception or null result
 * ends as Failed. A returned answer clears the pending POV and deletes the picture. The stored
 * status moves from Started to Uploading, then to Failed or None.
 */
package io.pov.activities;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.pov.R;
import io.pov.data.Contact;
import io.pov.data.PovManager;
import io.pov.data.SessionManager;
import io.pov.util.CommonUtil;
import io.pov.util.PovGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads the POV that PovManager.savePovForUpload stored (the "pov_manager" preferences) with the
 * picture PovGenerator kept, as multipart/form-data to POST /povs. The progress and the result are
 * kept in PovManager's upload status and broadcast (BROADCAST_ACTION, BROADCAST_CATEGORY) with the
 * extras "status" (a PovManager.UploadStatus) and "response": the fraction sent (0 to 1) while
 * Uploading, the server's answer {"pov": {...}} when Completed. On success the pending POV is
 * cleared, which also sets the status back to None.
 */
public class PovUploaderService extends IntentService {

    private static final String TAG = PovUploaderService.class.getSimpleName();

    public static final String BROADCAST_ACTION = "io.pov.POV_UPLOADER_BROADCAST_ACTION";
    public static final String BROADCAST_CATEGORY = "io.pov.POV_UPLOADER_BROADCAST_CATEGORY";

    private static final String LINE_END = "\r\n";
    /**
     * Bytes read from the picture per write, which is also how often the progress check runs.
     */
    private static final int CHUNK_SIZE = 8192;
    /**
     * In milliseconds: 15 s to connect, and 60 s to wait on each read of the answer.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;

    public PovUploaderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PovManager povManager = new PovManager(this);
        if (!povManager.hasPovForUpload()) {
            Log.w(TAG, "No POV to upload");
            return;
        }

        // Stored before broadcasting, so a receiver that reads PovManager sees the same status.
        povManager.setUploadStatus(PovManager.UploadStatus.Started);
        broadcast(PovManager.UploadStatus.Started, null);

        String response = null;
        // Every exception, including IOException and timeouts, ends in the Failed branch below.
        try {
            response = upload(povManager);
        } catch (Exception e) {
            Log.e(TAG, "Error uploading POV", e);
        }

        if (response != null) {
            povManager.clearPovForUpload();
            // The picture is deleted only on success and only after the POV data is cleared; a
            // failed upload keeps both for another try.
            PovGenerator.getPictureFile(this).delete();
            broadcast(PovManager.UploadStatus.Completed, response);
        } else {
            povManager.setUploadStatus(PovManager.UploadStatus.Failed);
            broadcast(PovManager.UploadStatus.Failed, null);
        }
    }

    /**
     * Returns the server's answer, or null when the upload failed or the answer holds no POV.
     */
    private String upload(PovManager povManager) throws IOException {
        File picture = PovGenerator.getPictureFile(this);
        if (!picture.exists()) {
            Log.w(TAG, "No picture to upload at " + picture);
            return null;
        }

        SharedPreferences povData = getSharedPreferences("pov_manager", MODE_PRIVATE);
        // The current milliseconds make the boundary differ between uploads; it separates the
        // parts in the body and is repeated in the Content-Type header.
        String boundary = "----PovUpload" + System.currentTimeMillis();

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // A missing timestamp is sent as 0.
        writeField(head, boundary, "timestamp", String.valueOf(povData.getLong("pov_timestamp", 0)));
        // Coordinates are sent only as a pair, so getFloat's 0 default is never used here.
        if (povData.contains("pov_lat") && povData.contains("pov_lon")) {
            writeField(head, boundary, "latitude", String.valueOf(povData.getFloat("pov_lat", 0)));
            writeField(head, boundary, "longitude", String.valueOf(povData.getFloat("pov_lon", 0)));
        }
        if (povData.getString("pov_location", null) != null) {
            writeField(head, boundary, "location", povData.getString("pov_location", null));
        }
        // An empty id list leaves the field out instead of sending an empty value.
        String requesterIds = joinIds(povData.getString("pov_selected_requesters", null));
        if (requesterIds.length() > 0) {
            writeField(head, boundary, "requester_ids", requesterIds);
        }
        String extraIds = joinIds(povData.getString("pov_extras", null));
        if (extraIds.length() > 0) {
            writeField(head, boundary, "extra_ids", extraIds);
        }
        // The image part header goes last because the picture bytes are written right after it,
        // straight from the file, without being held in memory.
        write(head, "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"image\"; filename=\"pov.jpg\"" + LINE_END
                + "Content-Type: image/jpeg" + LINE_END + LINE_END);
        byte[] headBytes = head.toByteArray();
        // CRLF ends the picture data, and the boundary followed by "--" closes the multipart body.
        byte[] tailBytes = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8");

        String token = new SessionManager(this).getPovioAccessToken();
        // The access token travels URL-encoded in the query; with no token an empty value is sent.
        URL url = new URL(getString(R.string.api_url) + "/povs?access_token="
                + URLEncoder.encode(token == null ? "" : token, "UTF-8"));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Fixed-length mode needs the exact byte count in advance. For a 600-byte head, a
            // 1,000,000-byte picture and a 40-byte tail it is 1,000,640, and writing more or fewer
            // bytes fails the request.
            long total = headBytes.length + picture.length() + tailBytes.length;
            connection.setFixedLengthStreamingMode((int) total);

            // Stored before the output stream opens, so a failure after this point leaves
            // Uploading until the Failed branch overwrites it.
            povManager.setUploadStatus(PovManager.UploadStatus.Uploading);
            OutputStream out = connection.getOutputStream();
            out.write(headBytes);
            long sent = headBytes.length;
            int lastPercent = -1;
            InputStream in = new FileInputStream(picture);
            try {
                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // One broadcast per tenth sent.
                    int percent = (int) (sent * 10 / total) * 10;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        broadcast(PovManager.UploadStatus.Uploading, String.valueOf(sent / (float) total));
                    }
                }
            } finally {
                in.close();
            }
            out.write(tailBytes);
            out.close();
            // "1" is broadcast once all bytes are written, before the server has answered.
            broadcast(PovManager.UploadStatus.Uploading, "1");

            int code = connection.getResponseCode();
            // Any status outside 2xx counts as failure, and its body is not read.
            if (code < 200 || code >= 300) {
                Log.w(TAG, "Upload refused: HTTP " + code);
                return null;
            }
            InputStream responseStream = connection.getInputStream();
            String response = CommonUtil.streamToString(responseStream);
            responseStream.close();
            try {
                // Only a JSON object with a top-level "pov" key counts as success; other JSON and
                // non-JSON text both return null.
                if (new JSONObject(response).has("pov")) {
                    return response;
                }
            } catch (Exception e) {
                Log.w(TAG, "Upload answer is not JSON: " + response);
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The ids of a Gson list of Contacts, comma-separated; empty for none.
     */
    private static String joinIds(String contactsJson) {
        // Turns the stored Gson list into the form field: contacts with ids a and b give "a,b",
        // while a missing key, a JSON null or an empty list gives "".
        if (contactsJson == null) {
            return "";
        }
        List<Contact> contacts = new Gson().fromJson(contactsJson, new TypeToken<List<Contact>>() { }.getType());
        StringBuilder joined = new StringBuilder();
        if (contacts != null) {
            for (Contact c : contacts) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(c.id);
            }
        }
        return joined.toString();
    }

    /**
     * Writes one text part: the boundary line, a Content-Disposition naming the field, a blank
     * line, the value as it stands, then CRLF.
     */
    private static void writeField(ByteArrayOutputStream out, String boundary, String name, String value) throws IOException {
        write(out, "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END
                + value + LINE_END);
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    /**
     * The status goes in as a Serializable enum, and response may be null; a receiver's filter
     * must list both the action and the category.
     */
    private void broadcast(PovManager.UploadStatus status, String response) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra("status", status);
        intent.putExtra("response", response);
        sendBroadcast(intent);
    }
}
