// Stand-in for the Face service SDK's REST client: posts the picture to the service's detect
// address and reads the faces' landmarks from its JSON answer. The service's base address comes
// from the system property face.service.endpoint; none is built in.
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.FaceLandmarks;
import com.microsoft.projectoxford.face.contract.FeatureCoordinate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

public class FaceServiceRestClient implements FaceServiceClient {

    public static final String ENDPOINT_PROPERTY = "face.service.endpoint";

    private final String subscriptionKey;

    public FaceServiceRestClient(String subscriptionKey) {
        this.subscriptionKey = subscriptionKey;
    }

    @Override
    public Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                         FaceAttributeType[] returnFaceAttributes) throws IOException {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, "");
        if (endpoint.isEmpty()) {
            throw new IOException("No Face service address: set " + ENDPOINT_PROPERTY);
        }
        StringBuilder attributes = new StringBuilder();
        for (FaceAttributeType type : returnFaceAttributes) {
            if (attributes.length() > 0) attributes.append(',');
            String name = type.name();
            attributes.append(Character.toLowerCase(name.charAt(0))).append(name.substring(1));
        }
        URL url = new URL(endpoint + "/detect?returnFaceId=" + returnFaceId
                + "&returnFaceLandmarks=" + returnFaceLandmarks
                + "&returnFaceAttributes=" + attributes);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Ocp-Apim-Subscription-Key", subscriptionKey);
        try (OutputStream out = connection.getOutputStream()) {
            copy(imageStream, out);
        }

        int status = connection.getResponseCode();
        InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            copy(in, body);
            in.close();
        }
        connection.disconnect();
        String text = body.toString("UTF-8");

        try {
            if (status / 100 != 2) {
                // Service errors come out here as IOException carrying the error message, where
                // the SDK throws its ClientException.
                throw new IOException(new JSONObject(text).getJSONObject("error").getString("message"));
            }
            JSONArray array = new JSONArray(text);
            Face[] faces = new Face[array.length()];
            for (int i = 0; i < faces.length; i++) {
                faces[i] = new Face();
                // Only faceLandmarks is read from each face in this stub; the SDK's client also
                // fills faceId, faceRectangle and faceAttributes from the answer.
                JSONObject landmarks = array.getJSONObject(i).optJSONObject("faceLandmarks");
                if (landmarks != null) {
                    faces[i].faceLandmarks = readLandmarks(landmarks);
                }
            }
            return faces;
        } catch (JSONException e) {
            throw new IOException(status / 100 != 2 ? "HTTP " + status + ": " + text : "Bad answer: " + text, e);
        }
    }

    private static FaceLandmarks readLandmarks(JSONObject json) throws JSONException {
        FaceLandmarks landmarks = new FaceLandmarks();
        try {
            for (Field field : FaceLandmarks.class.getFields()) {
                // A landmark missing from the answer throws here, failing the whole call, where
                // the SDK would leave that point null.
                JSONObject point = json.getJSONObject(field.getName());
                FeatureCoordinate coordinate = new FeatureCoordinate();
                coordinate.x = point.getDouble("x");
                coordinate.y = point.getDouble("y");
                field.set(landmarks, coordinate);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return landmarks;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
