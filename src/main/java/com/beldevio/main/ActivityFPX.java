/*
 * Shows a payment summary for an amount and a membership number passed in the intent extras.
 * Pressing the pay button only shows a spinner that cannot be cancelled, then after a 2000 ms
 * delay on the main thread replaces it with a payment status dialog. The dialog's image and texts
 * are not set here, so they show whatever the dialog_payment_status layout holds. The local
 * beldevio_db database is opened in onCreate and closed in onDestroy.
 */
package com.beldevio.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityFPX extends AppCompatActivity {
    private Context context;
    private Activity activty;
    private SQLiteDatabase mydb;

    /**
     * Both come from the extras "amount" and "membershipNo"; without extras they stay null and the
     * labels read ": RMnull" and ": null".
     */
    String paymentAmount, memberID;

    TextView membershipNo, amount ;

    Button payNow;

    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fpx);

        context = this;
        activty = this;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("FPX");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.paymentAmount = extras.getString("amount");
            this.memberID = extras.getString("membershipNo");

        }

        amount = findViewById(R.id.lbl_amount_pay) ;
        membershipNo = findViewById(R.id.lbl_membership_no) ;

        // The amount is shown as given after the RM prefix and is not reformatted: the extra
        // "50.00" gives the label ": RM50.00".
        amount.setText(": RM"+ this.paymentAmount+"");
        membershipNo.setText(": "+this.memberID);

        initDB();

        payNow = findViewById(R.id.btn_pay_now);
        payNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a new dialog, and setCancelable(false) keeps it on screen until
                // the delayed runnable dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Loading....");
                progressDialog.setMessage("Please Wait");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                progressDialog.show();

                // The Handler is created in a click callback on the main thread, so the delayed
                // runnable also runs there and can touch views.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Do something after 2 seconds delay
                        progressDialog.dismiss();

                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        View layout = getLayoutInflater().inflate(R.layout.dialog_payment_status,null);
                        dialog.setView(layout);
                        final AlertDialog alertDialog = dialog.create();

                        ImageView statuspayment = layout.findViewById(R.id.img_payment_status);
                        TextView statustitle = layout.findViewById(R.id.lbl_payment_status_title);
                        TextView statusmessage = layout.findViewById(R.id.lbl_payment_status_message);

                        Button downloadreceipt = layout.findViewById(R.id.btn_download_receipt);
                        Button completepayment = layout.findViewById(R.id.btn_complete_payment);

                        // The receipt button is hidden before the dialog is shown, so only the
                        // complete button can be pressed; both listeners just dismiss the dialog.
                        downloadreceipt.setVisibility(View.GONE);

                        // A touch outside does not close the dialog; a button press or the back
                        // key does.
                        alertDialog.setCanceledOnTouchOutside(false);

                        completepayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                        downloadreceipt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Lifts all StrictMode checks for the calling thread, then opens or creates the private
     * beldevio_db database that onDestroy closes.
     */
    private void initDB() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("beldevio_db", Context.MODE_PRIVATE, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    /**
     * Closes the database opened by initDB in onCreate if it is still open.
     */
    @Override
    protected void onDestroy() {
        if (mydb.isOpen()) {
            mydb.close();
        }
        super.onDestroy();
    }
}
