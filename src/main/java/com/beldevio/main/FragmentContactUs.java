/*
 * Collects a contact enquiry from text fields, sends it to the server as query parameters of a GET
 * request and shows the server's reply in a dialog. The submit button checks that name and phone
 * are non-empty, then starts submitFormAsync, which shows a spinner, runs submitForm on a
 * background thread and in onPostExecute reads the fields status, submitStatus and submitMessage
 * that submitForm set. A "YES" status shows a success dialog and clears the form; any other status
 * shows a failure dialog with the server's message; a network or parse failure shows a toast.
 * Touching the background view hides the keyboard.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentContactUs extends Fragment{
    private Context context;
    private SQLiteDatabase mydb;
    private UtilitiesHandler uHandler;
    private Activity activty;
    private ProgressDialog updateProgressDialog;
    TextInputEditText edit_name,edit_memberid,edit_email,edit_phone,edit_messages;
    Button submitform;
    /**
     * Form values copied from the fields by submitForm; email is replaced there by its Base64
     * form.
     */
    String fullname = "";
    String memberid = "";
    String email = "";
    String phone = "";
    String messages = "";
    /**
     * Dialog title chosen in onPostExecute before showResult reads it.
     */
    String submitTitle = "";
    /**
     * Status text from the server's reply, compared with "YES" in onPostExecute.
     */
    String submitStatus = "";
    String submitMessage = "";
    /**
     * True when the reply was fetched and parsed, whatever the server decided.
     */
    Boolean status = false;
    PermissionHandler pHandler = new PermissionHandler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contactus,null);
        context = getContext();
        uHandler = new UtilitiesHandler(context);
        getActivity().setTitle("Contact Us");
        Log.d("Test","Fragment Main");
        initDB();
        View bg = view.findViewById(R.id.bg_view);
        // Returning false lets the touch go on to other handlers after the keyboard is hidden.
        bg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                uHandler.hideKeyboard(view);
                return false;
            }
        });
        edit_name = view.findViewById(R.id.contact_name);
        edit_memberid = view.findViewById(R.id.contact_memberid);
        edit_email = view.findViewById(R.id.contact_email);
        edit_phone = view.findViewById(R.id.contact_phone);
        edit_messages = view.findViewById(R.id.contact_message);
        submitform = view.findViewById(R.id.submit_form_btn);
        submitform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for an empty string, so a name of just spaces passes
                // this check.
                if(edit_name.getText().toString().matches("")){
                    Toast toast = Toast.makeText(context,"Please fill your name",Toast.LENGTH_LONG);
                    toast.show();
                    edit_name.requestFocus();
                }else if(edit_phone.getText().toString().matches("")){
                    Toast toast = Toast.makeText(context,"Please fill your contact number",Toast.LENGTH_LONG);
                    toast.show();
                    edit_phone.requestFocus();
                }else {
                    // Member id, email and message may be empty; each valid tap starts a new task.
                    new submitFormAsync().execute();
                }
            }
        });
        return view;
    }
    private void initDB(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = context.openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE,null);
    }
    @Override
    public void onDestroyView() {
        // Closes the handle that initDB opened in onCreateView.
        mydb.close();
        super.onDestroyView();
    }
    /**
     * Runs from doInBackground; reads the fields, builds the request URL and parses the reply into
     * status, submitStatus and submitMessage.
     */
    private void submitForm(){
        fullname = edit_name.getText().toString();
        email = edit_email.getText().toString();
        memberid = edit_memberid.getText().toString();
        phone = edit_phone.getText().toString();
        messages = edit_messages.getText().toString();
        try {
            // UTF-8 bytes are Base64 encoded without padding, for example "ab@c" becomes "YWJAYw"
            // instead of "YWJAYw=="; without NO_WRAP the encoder also ends the output with a line
            // break, which URLEncoder turns into "%0A".
            byte[] byteArray = email.getBytes("UTF-8");
            email = Base64.encodeToString(byteArray,Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
            Log.e("Error","Encoding" + e);
        }
        // Each value goes through URLEncoder with the platform default charset, so "John & Co"
        // becomes "John+%26+Co" and cannot split into extra parameters.
        String submiturl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/submit_contact_us.php?name=" + URLEncoder.encode(fullname)
                + "&mid=" + URLEncoder.encode(memberid) + "&email=" + URLEncoder.encode(email) + "&num=" + URLEncoder.encode(phone)
                + "&msg=" + URLEncoder.encode(messages);
        try {
            Log.d("CONTACTUS",submiturl);
            URL url = new URL(submiturl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Sending happens here; a network failure or HTTP error status throws an IOException
            // caught below.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("BeldeVio", "Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            String response = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("BeldeVio", "Disconnected Server");
            JSONObject jsonObj = new JSONObject(response);
            // Expects a "contactus" array; with several objects the last one's status and message
            // win, and with none the earlier values stay.
            JSONArray submissionArray = jsonObj.getJSONArray("contactus");
            for (int s = 0; s < submissionArray.length(); s++) {
                JSONObject submitObject = submissionArray.getJSONObject(s);
                submitStatus = submitObject.getString("status");
                submitMessage = submitObject.getString("message");
            }
            // Means only that the reply parsed; whether the server accepted the enquiry is in
            // submitStatus.
            status = true;
        } catch (MalformedURLException e) {
            Log.e("BeldeVio", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            submitMessage = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("BeldeVio", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            submitMessage = "Connection Fail";
        } catch (IOException e) {
            Log.e("BeldeVio", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            submitMessage = "Connection Fail";
        } catch (Exception e) {
            Log.e("BeldeVio", "Exception ", e);
            e.printStackTrace();
            status = false;
            submitMessage = "Connection Fail";
        }
    }
    private class submitFormAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Submitting..");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            submitForm();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (status) {
                // equals is case-sensitive, so only exactly "YES" counts as success; "yes" shows
                // the failure dialog.
                if(submitStatus.equals("YES")){
                    submitTitle = "Enquiry Submitted";
                    // showResult reads submitTitle and submitMessage, so the title has to be set
                    // before the call.
                    showResult(context);
                    // The fields are cleared only on success, so a failed enquiry can be sent
                    // again without retyping.
                    edit_name.getText().clear();
                    edit_email.getText().clear();
                    edit_memberid.getText().clear();
                    edit_phone.getText().clear();
                    edit_messages.getText().clear();
                }else{
                    submitTitle = "Enquiry Sent Fail";
                    showResult(context);
                }
            } else {
                // A network or parse failure shows this fixed text rather than a dialog.
                Toast toast = Toast.makeText(context, "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Builds a one-button dialog from the popoutdialog layout showing submitTitle over
     * submitMessage; the cancel button is hidden.
     */
    private void showResult(Context c){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.AlertDialogTheme);
        final View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        AlertDialog alertDialog = dialog.create();
        TextView title_lbl = layout.findViewById(R.id.dialog_title);
        final TextView msg_lbl = layout.findViewById(R.id.dialog_message);
        Button ok_btn = layout.findViewById(R.id.ok_btn);
        Button ccl_btn = layout.findViewById(R.id.ccl_btn);
        ccl_btn.setVisibility(View.GONE);
        // Taps outside do not close the dialog; only the OK button closes it, or the back key,
        // since cancelable stays at its default.
        alertDialog.setCanceledOnTouchOutside(false);
        title_lbl.setText(submitTitle);
        msg_lbl.setText(submitMessage);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
