/*
 * Runs a screen that collects a card and either saves it to the signed-in account or skips
 * straight to sign-up. On creation it reads the sign-up extras, builds the card form and requests
 * the Stripe publishable key, which it stores in the static URLHelper.STRIPE_TOKEN. The Add tap
 * reads that key to tokenize the card with Stripe, then posts the token to the card endpoint; on
 * HTTP 200 the activity returns RESULT_OK with isAdded true. The Skip tap posts the stored sign-up
 * extras with single-space card fields and then opens the sign-in screen.
 */
package com.quarezo.passenger.NTActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.quarezo.passenger.NTApplication;
import com.quarezo.passenger.NTCustomView.NTBoldTextView;
import com.quarezo.passenger.NTCustomView.NTButton;
import com.quarezo.passenger.NTHelper.LoadingDialog;
import com.quarezo.passenger.NTHelper.SharedHelper;
import com.quarezo.passenger.NTHelper.URLHelper;
import com.quarezo.passenger.NTUtilites.Utilities;
import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.quarezo.passenger.R;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.SupportedCardTypesView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its three buttons and as the card form's type-change listener, so
 * any new button needs both a listener in setCLickListeners and a case in onClick.
 */
public class ActivityAddCard extends AppCompatActivity implements OnCardFormSubmitListener,
        CardEditText.OnCardTypeChangedListener,View.OnClickListener {
    private SupportedCardTypesView mSupportedCardTypesView;

    /**
     * Drives the brand icons: both are shown while the number is empty, and only the detected
     * brand is highlighted once digits are typed.
     */
    private static final CardType[] SUPPORTED_CARD_TYPES =
            {CardType.VISA, CardType.MASTERCARD};
    static final Pattern CODE_PATTERN = Pattern.compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");
    /**
     * Set again in findViewByIdAndInitialize; both hold the activity itself.
     */
    Context context = this;
    AppCompatActivity activity;
    LoadingDialog loadingDialog;
    ImageView backArrow,help_cvv,help_month_and_year;
    NTBoldTextView btn_skip;
    CardForm cardForm;
    /**
     * Filled by a successful Stripe tokenization so that a timed-out card request can be resent
     * with the same token.
     */
    String Card_Token = "", Card_last4 = "", Card_brand = "", Card_cardid = "";
    NTButton addCard;
    Utilities utils = new Utilities();
    /**
     * Read once from the launching intent in onCreate; any extra that was not passed stays null
     * and is sent as such in the sign-up body.
     */
    String signup_firstname,signup_mail,dial_code,signup_lastname,
            signup_phone,signup_password,signup_confirm_password,signup_referral_code, device_UDID;
    /**
     * Starts at zero for each activity instance and is never reset, so one launch makes at most
     * four key requests: the first plus three retries.
     */
    int keyRequestRetries = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        // The ANDROID_ID value from the platform settings, sent as device_id when signing up.
        device_UDID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        signup_firstname = getIntent().getStringExtra("signup_firstname");
        signup_lastname = getIntent().getStringExtra("signup_lastname");
        signup_mail = getIntent().getStringExtra("signup_mail");
        signup_phone = getIntent().getStringExtra("signup_phone");
        dial_code = getIntent().getStringExtra("dial_code");
        signup_password = getIntent().getStringExtra("signup_password");
        signup_confirm_password = getIntent().getStringExtra("signup_confirm_password");
        signup_referral_code = getIntent().getStringExtra("signup_refer_code");
        // Must run before the next two lines, which use cardForm and the button fields it assigns.
        findViewByIdAndInitialize();
        cardForm.setOnCardTypeChangedListener(this);
        setCLickListeners();
        // Runs asynchronously; until it succeeds the key stays at whatever URLHelper.STRIPE_TOKEN
        // held before, which the Add tap passes to Stripe.
        getStripeKey();
    }
    private void setCLickListeners() {
        backArrow.setOnClickListener(this);
        btn_skip.setOnClickListener(this);
        addCard.setOnClickListener(this);
    }
    /**
     * Fetches the publishable key with an unauthenticated GET sent through the shared application
     * request queue.
     */
    private void getStripeKey() {
        String request_url = "https://api.rides.example/api/user/stripekey";
        Utilities.PrintAPI_URL(request_url, "GET");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, request_url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString yields an empty string when the field is absent, so a reply without
                // publishable_key clears the key instead of throwing.
                URLHelper.STRIPE_TOKEN = response.optString("publishable_key");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // A failure reissues the same request at once, three times at most; after that
                    // the key stays empty and the Add tap asks the user to try again.
                    if (keyRequestRetries++ < 3)
                        getStripeKey();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the user's stored language as the localization header, unlike sign-up,
                // which always sends "en".
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-localization", SharedHelper.getKey(context, "lang"));
                params.put("X-Requested-With", "XMLHttpRequest");
                return params;
            }

        };
        NTApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }
    public void displayMessage(String toastString) {
        // Concatenating with "" turns a null argument into the text "null" rather than passing
        // null to Toast.
        Toast.makeText(context, "" + toastString, Toast.LENGTH_SHORT).show();
    }
    /**
     * Posts an already created Stripe token and its card details to the account's card endpoint.
     * Ion runs the request and calls back with either an exception or a response, never a thrown
     * error.
     */
    public void addCardToAccount(String stripe_token,final String Card_cardid,String Card_last4,String Card_brand) {
        JsonObject parameters = new JsonObject();
        parameters.addProperty("stripe_token", stripe_token);
        parameters.addProperty("last4", Card_last4);
        parameters.addProperty("brand", Card_brand);
        parameters.addProperty("card_id", Card_cardid);
        Utilities.PrintAPI_URL("https://api.rides.example/api/user/card", parameters.toString());
        Ion.with(this)
                .load("https://api.rides.example/api/user/card")
                .addHeader("X-localization", SharedHelper.getKey(context, "lang"))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .addHeader("Authorization", SharedHelper.getKey(this,"token_type") + " "+SharedHelper.getKey(context, "access_token"))
                .setJsonObjectBody(parameters)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        // Hidden before branching so the dialog never stays up whichever outcome
                        // follows.
                        if(loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.hideDialog();
                        }
                        if(e != null) {//error
                            // Ion reports failures through e, not through an HTTP code. An I/O
                            // error shows a retry prompt and a timeout resends the request. Any
                            // other exception returns with no message.
                            if(e instanceof IOException)
                                displayMessage(getString(R.string.please_try_again));
                            if(e instanceof TimeoutException) {
                                addCardToAccount(Card_Token,Card_cardid,Card_last4,Card_brand);
                            }
                            return;
                        }
                        if(result != null) {//success
                            // Only 200, 500 and 401 are handled; any other status returns silently
                            // and leaves the screen open.
                            if (result.getHeaders().code() == 200) {
                                try {
                                    utils.print("SendRequestResponse", result.toString());
                                    JSONObject jsonObject = new JSONObject(result.getResult());
                                    Toast.makeText(ActivityAddCard.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                    // The caller reads isAdded from this result to learn that the
                                    // card was saved; RESULT_OK is set before finish so the caller
                                    // receives it.
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("isAdded",true);
                                    setResult(Activity.RESULT_OK,returnIntent);
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (loadingDialog != null)
                                    loadingDialog.hideDialog();
                            } else if (result.getHeaders().code() == 500) {
                                // Shows the server's message field; a body that is not JSON falls
                                // into the catch and is only logged.
                                try {
                                    JSONObject jsonObject = new JSONObject(result.getResult());
                                    Toast.makeText(ActivityAddCard.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                } catch ( JSONException e1) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result.getResult());
                                        Toast.makeText(ActivityAddCard.this, jsonObject.optString("error"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }
                                    e1.printStackTrace();
                                }

                            } else if (result.getHeaders().code() == 401) {
                                // A 401 only hides the dialog, with no message, and the screen
                                // stays open.
                                if (loadingDialog != null)
                                    loadingDialog.hideDialog();

                            }
                        }
                    }
                });
    }
    /**
     * Looks up the views and configures the card form; setup(activity) has to run before the
     * form's values are read.
     */
    private void findViewByIdAndInitialize() {
        context = this;
        activity = this;
        backArrow = (ImageView) findViewById(R.id.btn_close);
        btn_skip = (NTBoldTextView) findViewById(R.id.btn_skip);
        addCard = (NTButton) findViewById(R.id.add_card);
        mSupportedCardTypesView = (SupportedCardTypesView) findViewById(R.id.supported_card_types);
        // Shows both supported brands before any digits are typed; onCardTypeChanged restores this
        // set whenever the number is cleared.
        mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);
        cardForm = (CardForm) findViewById(R.id.card_form);
        // The form needs number, expiry, CVV and cardholder name, but only number, expiry and CVV
        // are sent to Stripe.
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .cardholderName(CardForm.FIELD_REQUIRED)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .actionLabel("Add CardDetails")
                .setup(activity);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    public void onCardTypeChanged(CardType cardType) {
        // EMPTY means the number field holds no digits yet, so the full brand list comes back;
        // otherwise only the detected type is highlighted.
        if (cardType == CardType.EMPTY) {
            mSupportedCardTypesView.setSupportedCardTypes(SUPPORTED_CARD_TYPES);
        } else {
            mSupportedCardTypesView.setSelected(new CardType[]{cardType});
        }
    }

    @Override
    public void onCardFormSubmit() {
    }

    /**
     * Registers the user with the intent's sign-up data plus card fields; Skip calls it with a
     * single space in every card field.
     */
    private void getSignUpData(String Card_Token, String Card_last4, String Card_brand, String Card_cardid) {
        // The Firebase request completes later and only saves the token for future reads; the body
        // below reads whatever device_token is stored at the moment it is built.
        if (SharedHelper.getKey(context, "device_token") == null || SharedHelper.getKey(context, "device_token").isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("SIGNUP", "getInstanceId failed", task.getException());
                                return;
                            }
                            String newToken = task.getResult().getToken();
                            SharedHelper.putKey(context, "device_token", newToken);
                        }
                    });
        }
        // Shown here and hidden in both callbacks of the request below.
        if (loadingDialog != null)
            loadingDialog.showDialog();

        // put only throws for keys or numbers JSON cannot hold, so the catch is reached only on
        // such a failure and the request still goes out with what was added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_type", "android");
            jsonObject.put("device_token", SharedHelper.getKey(context, "device_token"));
            jsonObject.put("device_id", device_UDID);
            jsonObject.put("login_by", "manual");
            jsonObject.put("first_name", signup_firstname);
            jsonObject.put("last_name", signup_lastname);
            jsonObject.put("email", signup_mail);
            jsonObject.put("dial_code",dial_code);
            jsonObject.put("mobile", signup_phone);
            // The password field is filled from the confirm-password extra.
            jsonObject.put("password", signup_confirm_password);
            jsonObject.put("refferal_code", signup_referral_code);
            jsonObject.put("card_token", Card_Token);
            jsonObject.put("card_last4", Card_last4);
            jsonObject.put("card_brand",Card_brand);
            jsonObject.put("card_cardid", Card_cardid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.rides.example/api/user/signup";
        Utilities.PrintAPI_URL(url, jsonObject.toString());
        // Volley sends the object as the JSON body and parses the reply as JSON before calling
        // onResponse.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.hideDialog();
                utils.printAPI_Response(response.toString());
                if (response != null) {
                    // Success is the string "1" in the success field; anything else, including a
                    // missing field, shows the server message in an alert.
                    if (response.optString("success").equals("1")) {
                        Intent mIntent = new Intent (ActivityAddCard.this, ActivitySignIn.class);
                        mIntent.putExtra("message",response.optString("message"));
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                    } else {
                        Utilities.commonAlert(context, response.optString("message"));
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.hideDialog();
                try {
                    // networkResponse is null when no HTTP reply arrived, such as on a connection
                    // failure, which leads to the generic retry message.
                    NetworkResponse response = error.networkResponse;
                    if (response != null && response.data != null) {
                        JSONObject errorObj;
                        try {
                            errorObj = new JSONObject(new String(response.data));
                            System.out.println("PassengerAPI response error : "+error+" "+error.networkResponse+" "+response.statusCode+" "+errorObj.optString("error"));
                            // For these codes the body's message field is shown; with no such
                            // field optString yields an empty toast.
                            if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500) {
                                try {
                                    displayMessage(errorObj.optString("message"));
                                } catch (Exception e) {
                                    displayMessage(getString(R.string.something_went_wrong));
                                }
                            } else if (response.statusCode == 401) {
                                displayMessage(getString(R.string.something_went_wrong));
                            } else if (response.statusCode == 422) {
                                // Validation errors go through trimMessage on the raw body; an
                                // empty or null result falls back to the retry message.
                                String message = NTApplication.trimMessage(new String(response.data));
                                if (message != "" && message != null) {
                                    displayMessage(message);
                                } else {
                                    displayMessage(getString(R.string.please_try_again));
                                }
                            } else if (response.statusCode == 503) {
                                displayMessage(getString(R.string.server_down));
                            } else {
                                displayMessage(getString(R.string.please_try_again));
                            }
                        } catch (Exception e) {
                            try {
                                displayMessage(getString(R.string.something_went_wrong));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Reached when no reply body exists at all.
                        displayMessage(getString(R.string.please_try_again));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Localization is fixed to English here, and the content type is set explicitly
                // for the JSON body.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-localization", "en");
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        NTApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.btn_skip:
                // Skips card entry by signing up with blank card fields; nothing is tokenized or
                // saved to the account.
                getSignUpData(" ", " ", " ", " ");
                break;
            case R.id.add_card:
                // Each of number, month, year and CVV must be non-null and non-empty before
                // tokenizing; otherwise the enter-card-details prompt is shown.
                if(cardForm.getCardNumber()!=null&&cardForm.getExpirationMonth()!=null&&cardForm.getExpirationYear()!=null&&cardForm.getCvv()!=null) {
                    if (!(cardForm.getCardNumber()).equals("") && !(cardForm.getExpirationMonth()).equals("") && !(cardForm.getExpirationYear()).equals("") && !cardForm.getCvv().equals("")) {
                        String setCardNumber = cardForm.getCardNumber();
                        // The form's month and year text is converted to int for CardParams;
                        // Stripe's callback reports cards it rejects.
                        int setExpMonth = Integer.parseInt(cardForm.getExpirationMonth());
                        int setExpYear = Integer.parseInt(cardForm.getExpirationYear());
                        String setCVV = cardForm.getCvv();
                        Utilities.print("MyTest", "CardDetails Month: " + setExpMonth + " Year: " + setExpYear);
                        CardParams cardParams = new CardParams(setCardNumber, setExpMonth, setExpYear, setCVV);
                        try {
                            // A new Stripe client is built on each tap with the key fetched in
                            // onCreate, so the latest key is used.
                            Stripe stripe = new Stripe(context, URLHelper.STRIPE_TOKEN);
                            stripe.createCardToken(cardParams, new ApiResultCallback<Token>() {
                                @Override
                                public void onSuccess(Token token) {
                                    if (loadingDialog != null && loadingDialog.isShowing())
                                        loadingDialog.hideDialog();

                                    System.out.println("PassengerAPI CardToken : " + token.getId() + token.getCard().getLast4());
                                    // Stored on the activity as well as passed on, because a
                                    // timeout retry in addCardToAccount reads Card_Token from
                                    // these fields.
                                    Card_Token = token.getId();
                                    Card_cardid = token.getCard().getId();
                                    Card_last4 = token.getCard().getLast4();
                                    Card_brand = token.getCard().getBrand().toString();
                                    Log.e("", "onResponse: " + token);
                                    System.out.println("PassengerAPI CardToken : " + token.getId() + Card_brand+" "+Card_brand);
                                    // addCardToAccount returns isAdded and finishes once the
                                    // server has saved the card.
                                    try {
                                        addCardToAccount(Card_Token, Card_cardid, Card_last4, Card_brand);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    // Any tokenization failure, whether network or card, shows the
                                    // same enter-card-details prompt.
                                    displayMessage(getString(R.string.enter_card_details));
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.hideDialog();

                                    }
                                }}); }
                        catch (Exception e) {
                            // A failure thrown while starting tokenization, rather than one passed
                            // to the callback, such as an empty key, ends up here.
                            e.printStackTrace();
                            displayMessage(getString(R.string.please_try_again));
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.hideDialog();
                        }
                    } else {
                        // Reached when some field is empty; the null case in the outer else shows
                        // the same prompt.
                        if (loadingDialog != null && loadingDialog.isShowing())
                            loadingDialog.hideDialog();
                        displayMessage(getString(R.string.enter_card_details));
                    }
                }
                else
                {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.hideDialog();
                    displayMessage(getString(R.string.enter_card_details));
                }
                break;

        }
    }


}
