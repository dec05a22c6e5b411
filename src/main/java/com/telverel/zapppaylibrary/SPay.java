/*
 * Runs a Sarawak Pay payment through two server round trips around the SarawakPay library.
 * placeOrderSP posts an order "add" request, and its CallAPI listener stores the returned order id
 * and number, then passes the returned enc_data to the library's sendReq with this object as the
 * callback. The library answers through payResult, which forwards its flag to decryptSPOrder.
 * decryptSPOrder posts a "sarawakpay_decrypt" request and turns the reply into a status object for
 * the registered SPayListener. It reuses the merchant id and amount saved by the latest
 * placeOrderSP, so that call has to come first.
 */
package com.telverel.zapppaylibrary;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import torrevik.paylibrary.BaseCallbackBean;
import torrevik.paylibrary.SarawakAPI;
import torrevik.paylibrary.SarawakPay;
import torrevik.paylibrary.SarawakPayCallback;

/*
usage:
    SPay zapppay = new SPay(api_key,secret_key,context,url);

*/


public class SPay implements SarawakPayCallback {
    private SarawakAPI mFactory;
    private String api_key = "";
    private String secret_key = "";
    private String m_order_id = "";
    private String m_order_no = "";
    private String m_url = "";
    private String m_mer_uid = "";
    /**
     * Set by placeOrderSP and sent back by decryptSPOrder; before any order is placed it stays 0
     * and is sent as "0.0".
     */
    private Float m_pay_amount = 0f;
    private SPayListener listener = null;

    public SPay(String api_key, String secret_key, Context p_context, String p_url) {
        this.api_key=api_key;
        this.secret_key=secret_key;
        this.m_url=p_url;
        mFactory = SarawakPay.createFactory(p_context);
    }

    /**
     * Called only from decryptSPOrder's reply handler, with a "status" key plus either "result" or
     * "msg".
     */
    public interface SPayListener {
        void onDataLoaded(JSONObject result);
    }

    public void setSPayListener(SPayListener listener){
        this.listener = listener;
    }

    /**
     * Returns "done" once the request is handed to CallAPI, which is not the payment outcome.
     * "error" or "error from catch" means the request was not sent; a null p_pay_amount throws at
     * toString below and gives "error from catch".
     */
    public String placeOrderSP(String mer_uid,String p_order_no,Float p_pay_amount,String p_desc) {
        Crypto crypt = new Crypto();
        m_mer_uid = mer_uid;
        m_pay_amount = p_pay_amount;
        try{
            // The auth value is secret_key encrypted under the key built from api_key and
            // secret_key. Because the IV is random it differs on every call, and it is null if
            // encryption fails.
            String strAuth = crypt.encrypt(secret_key,api_key,secret_key);
            JSONObject jsonPass = new JSONObject();
            jsonPass.put("component","order");
            jsonPass.put("action","add");

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("mer_uid",mer_uid);
            jsonParam.put("order_no",p_order_no);
            // Float.toString formats the amount, so 12.5f becomes "12.5" and 10f becomes "10.0".
            jsonParam.put("pay_amount",p_pay_amount.toString());
            jsonParam.put("description",p_desc);
            jsonParam.put("pay_type","sarawakpay");

            jsonPass.put("param",jsonParam);
            String strValue = jsonPass.toString();
            CallAPI v_api = new CallAPI();

            v_api.setListener(new CallAPI.Listener()
            {
                // The reply needs a "result" object holding enc_data, order_id and order_no. A
                // missing key throws JSONException, which is only logged, so no payment request
                // starts and the SPayListener is never called.
                @Override
                public void onResult(String result)
                {
                    Log.i("Response","from listener: "+result);

                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject v_result = jsonObject.getJSONObject("result");


                        String enc_data = v_result.getString("enc_data");

                        m_order_id = v_result.getString("order_id");
                        m_order_no = v_result.getString("order_no");

                        Log.i("enc_data",enc_data);
                        // The library later reports back by calling payResult on this same
                        // instance.
                        mFactory.sendReq(enc_data, SPay.this);


                    } catch (JSONException e) {
                        Log.d("Error", e.toString());
                    }
                }
            });

            Log.i("check",m_url);
            Log.i("check",strValue);
            // The arguments are, in order, the URL, the JSON body, the auth value and the API key.
            v_api.execute(m_url,strValue,strAuth,api_key);


        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }catch (Exception e) {
            e.printStackTrace();
            return "error from catch";
        }

        return "done";

    }


    public String decryptSPOrder(String enc_data) {
        Crypto crypt = new Crypto();
        try{
            String strAuth = crypt.encrypt(secret_key,api_key,secret_key);
            JSONObject jsonPass = new JSONObject();
            jsonPass.put("component","order");
            jsonPass.put("action","sarawakpay_decrypt");

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("enc_data",enc_data);
            jsonParam.put("mer_uid",m_mer_uid);
            jsonParam.put("pay_amount",m_pay_amount.toString());
            jsonPass.put("param",jsonParam);
            String strValue = jsonPass.toString();
            CallAPI v_api = new CallAPI();

            v_api.setListener(new CallAPI.Listener()
            {
                @Override
                public void onResult(String result)
                {
                    Log.i("Response","from decrypt enc_data: "+result);
                    // Starts empty: a reply with no "result" and a code other than
                    // "payment_failed" reaches the listener as an empty object, while a reply
                    // missing "code" throws and is reported as internal_error.
                    JSONObject jsonReturn = new JSONObject();

                    try {

                        JSONObject jsonObject = new JSONObject(result);


                        if(jsonObject.has("result")) {
                            //test pay status and get spay_result
                            JSONObject v_result = jsonObject.getJSONObject("result");


                            // Any status other than "success" is reported as internal_error; a
                            // missing pay_status throws and ends the same way through the catch.
                            if(v_result.getString("pay_status").equals("success")) {

                                Log.i("pay_status","success");
                                JSONObject v_spay_result = v_result.getJSONObject("spay_result");
                                jsonReturn.put("status","success");
                                jsonReturn.put("result",v_spay_result);

                            }else {

                                Log.i("pay_status","error?");
                                jsonReturn.put("status","error");
                                jsonReturn.put("msg","internal_error");

                            }

                        }else {
                            String error_code = jsonObject.getString("code");
                            if(error_code.equals("payment_failed")) {

                                Log.e("error_code",error_code);
                                jsonReturn.put("status","error");
                                jsonReturn.put("msg","payment_failed");

                            }
                        }


                    } catch (JSONException e) {

                        Log.d("Error", e.toString());
                        try {

                            jsonReturn.put("status","error");
                            jsonReturn.put("msg","internal_error");

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // If no listener is set, the outcome is dropped.
                    if(listener != null) {
                        listener.onDataLoaded(jsonReturn);
                    }
                }
            });

            v_api.execute(m_url,strValue,strAuth,api_key);


        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }catch (Exception e) {
            return "error from catch";
        }

        return "done";
    }



    /**
     * The callback's flag is used as the encrypted payment result and sent to the server to be
     * decrypted.
     */
    @Override
    public void payResult(BaseCallbackBean baseCallbackBean) {
        baseCallbackBean.getFlag();
        Log.e("数据", "payResult: " + baseCallbackBean.getFlag());
        decryptSPOrder(baseCallbackBean.getFlag());
    }
}
