/*
 * Uploads one image file to a URL as a multipart/form-data POST and keeps the server's reply text.
 * The caller fills type, file path, URL and origin through the four-argument constructor, then
 * calls triggerPost, which accepts only the IMAGE type and delegates to PostImage. PostImage
 * decodes the file into a Bitmap, recompresses it as JPEG at a quality chosen by the origin,
 * writes it between multipart boundaries, then reads the whole response body into returnMsg. All
 * network and file work runs on the calling thread, and any exception becomes a false result
 * instead of propagating.
 */
package com.beldevio.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class PostData {

    private String dataType;
    private String data;
    private String url;
    private String from;

    private String returnMsg = "";

    public PostData() {
    }

    public PostData(String dataType, String data, String url, String from) {
        this.dataType = dataType;
        this.data = data;
        this.url = url;
        this.from = from;
    }

    /**
     * Returns the response body when dataType is exactly "IMAGE" and the upload succeeds, "FAILED"
     * when PostImage returns false, and "ERR" for any other type. dataType must be non-null, so
     * the no-argument constructor alone is not enough before calling this.
     */
    public String triggerPost() {
        if (dataType.equals("IMAGE")) {
            boolean status = PostImage();
            if (status) {
                return returnMsg;
            } else {
                return "FAILED";
            }
        } else {
            return "ERR";
        }
    }


    /**
     * Returns false without any network call when data is the empty string; a true result means
     * the whole response body was read and stored in returnMsg.
     */
    private boolean PostImage() {

        if (!this.data.equals("")) {
            File file;
            file = new File(data);
            Log.d("PData", data);
            try {

                URL aURL = new URL(this.url);
                Log.d("Saradise", "Url " + this.url);
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The same boundary text must appear in the Content-Type header and in both the
                // opening and closing markers of the body, or the server cannot split the parts.
                String boundary = "*****";
                String path = data;
                Log.d("Saradise", "Path " + path);

                HttpURLConnection urlConnection = (HttpURLConnection) aURL.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                urlConnection.setRequestProperty("file_content", "image.jpg");

                // Opening the output stream sends the request headers, so every setRequestProperty
                // call has to come before this line.
                DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());

                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"file_content\"; filename=\"image.jpg\" " + lineEnd);
                request.writeBytes("Content-Transfer-Encoding: gzip" + lineEnd);
                request.writeBytes(lineEnd);


                try {
                    path = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("Exception Error:", "" + e);
                }

                // If the file is missing or not an image, decodeFile returns null and the compress
                // call throws, which the final catch turns into a false result.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality depends on the origin: PROFILE uses 50, SOCIAL keeps 100 and any
                // other value uses 30; from must be non-null.
                if (from.equals("PROFILE")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                }else if (from.equals("SOCIAL")) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                }else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                }
                ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());

                int bytesRead = 0;
                byte[] bytedata = new byte[1024];
                // Copies the compressed bytes in 1024-byte chunks; a 2500-byte JPEG is written as
                // 1024, 1024 and 452 bytes.
                while ((bytesRead = in.read(bytedata)) != -1) {
                    Log.d("Data", "Dt=" + bytedata.toString());
                    //writes bytes from the specified byte array to this output stream
                    request.write(bytedata, 0, bytesRead);
                }
                in.close();

                // The CRLF ends the file part and the closing marker "--*****--" ends the
                // multipart body; closing the stream completes the upload before the response is
                // read.
                request.writeBytes(lineEnd);
                request.flush();
                request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                request.flush();
                request.close();

                String serverResponseMessage = urlConnection.getResponseMessage();
                Log.d("Response1", serverResponseMessage);
                int responseCode = urlConnection.getResponseCode();
                Log.d("Response Code", "" + responseCode);

                // For an HTTP error status getInputStream throws IOException, so a 4xx or 5xx
                // reply ends in the IOException branch and triggerPost reports FAILED.
                InputStream servInput = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(servInput, "UTF-8"));
                StringBuilder response = new StringBuilder();
                char[] buffer = new char[512];
                int charRead;
                while ((charRead = reader.read(buffer)) != -1) {
                    response.append(buffer, 0, charRead);
                }
                urlConnection.disconnect();
                Log.d("Response2", response.toString());
                this.returnMsg = response.toString();
                return true;

            } catch (MalformedURLException e) {
                Log.e("PTrackerSession", "URL Malformed ", e);
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                Log.e("PCommunitySession", "IO Exception ", e);
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.e("PCommunitySession", "Exception ", e);
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }
}
