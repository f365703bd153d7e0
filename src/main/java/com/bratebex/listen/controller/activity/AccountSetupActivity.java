/*
 * Runs the account sign-up screen for an email address passed in through the launching intent,
 * collecting name, age, gender, password and terms agreement. Text watchers re-run the full form
 * check on each edit to switch the create button between enabled and disabled styling, and the
 * click handler runs the checks again, showing a toast for the first one that fails. A valid form
 * is posted through a private registerFeed. Observer callbacks then chain the steps: the register
 * result stores the user id and starts the shared init feed, and the init result loads a hidden
 * web view whose callback opens the main screen and rebinds the current station.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.model.BookmarkManager;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.ListeningManager;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.model.SubscriptionsManager;
import com.bratebex.listen.model.welredor.WelredorManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.SerendipityManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Also serves as the ProgressDialogListener for the loading dialog, so cancelling that dialog
 * reaches onCancel below.
 */
public class AccountSetupActivity extends ListenActivity implements ProgressDialogFragment.ProgressDialogListener {
    /**
     * Private feed used only for the registration POST; update() tells it apart from the shared
     * listenApp.initFeed by reference.
     */
    private InitFeed registerFeed = new InitFeed();
    /**
     * Created fresh in createAccount, and dismissed either when registration fails or when the
     * user cancels it.
     */
    private ProgressDialogFragment loadingDialog;

    /**
     * Read from the intent extras in onCreate and sent unchanged as the "email" form field.
     */
    private String email = null;

    /**
     * Shared lower bound: the strength label, the scoring in checkPasswordStrength and
     * checkPassword all treat anything shorter as no usable password.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private EditText edtPassword;
    private TextView txtPasswordStrength;
    private CardView btnCreateAccount;

    /**
     * Kept as fields so LinkClick can compare a tapped URL against termsUrl to pick the browser
     * title; both stay null if the lookup in onCreate throws.
     */
    private String termsUrl = null;
    private String privacyUrl = null;
    /**
     * When true, onHiddenWebViewLoaded also starts the Alexa app-to-app intent after the main
     * screen.
     */
    private Boolean linkAlexa = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setup);

        // If the app framework is not ready, only the layout is inflated and no field, label or
        // listener is wired.
        if (app != null && app.frameworkInitialised) {
            View root = findViewById(R.id.root);
            root.setBackgroundColor(listenApp.getAppBackgroundColor());

            setTitle(listenApp.getLanguageString("access_account_setup_page"));

            AnalyticsManager.getInstance().sendPageView("/login/register/");

            Bundle extras = getIntent().getExtras();
            email = extras.getString("email");

            ((ImageButton) findViewById(R.id.btnBack)).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

            linkAlexa = getIntent().getBooleanExtra("linkAlexa", false);

            btnCreateAccount = (CardView) findViewById(R.id.btnCreateAccount);
            // The button starts with disabled colours because an empty form cannot pass check();
            // textWatcher switches it once every field is valid.
            btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

            EditText edtName = (EditText) findViewById(R.id.edtName);
            edtName.setContentDescription(listenApp.getLanguageString("access_account_setup_name_edit"));
            // The same textWatcher goes on name, age, password and custom gender, so any edit to
            // these fields re-evaluates the whole form.
            edtName.addTextChangedListener(textWatcher);

            EditText edtAge = (EditText) findViewById(R.id.edtAge);
            edtAge.setContentDescription(listenApp.getLanguageString("access_account_setup_age_edit"));
            edtAge.addTextChangedListener(textWatcher);

            edtPassword = (EditText) findViewById(R.id.edtPassword);
            edtPassword.setContentDescription(listenApp.getLanguageString("access_account_setup_password_edit"));
            edtPassword.addTextChangedListener(textWatcher);

            // Restores the persisted show or hide choice; onCheckButtonListener flips and saves
            // the same "showPassword" key.
            if (app.settings.getBoolean("showPassword")) {
                app.settings.set("showPassword", true);
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // The typeface is set again after setInputType, which can switch password fields
                // to a monospace face.
                edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
                ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
                ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));

            } else {
                app.settings.set("showPassword", false);
                edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
                ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
                ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
            }

            // Added after textWatcher, so each password edit updates both the button state and the
            // strength label.
            edtPassword.addTextChangedListener(passwordWatcher);

            txtPasswordStrength = (TextView) findViewById(R.id.txtPasswordStrength);
            txtPasswordStrength.setTextColor(getResources().getColor(R.color.white_transparent_40pct));

            Spinner spiGender = (Spinner) findViewById(R.id.spiGender);
            List<String> list = new ArrayList<String>();
            // The blank first entry stands for no selection, and checkGender rejects it.
            list.add("");
            list.add(listenApp.getLanguageString("create_account_gender_woman"));
            list.add(listenApp.getLanguageString("create_account_gender_man"));

            String limitGenderOptions = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "limitGenderOptions");
            // Only a missing value or the exact string "false" adds the two extra options; any
            // other value leaves three entries: blank, woman, man.
            if (limitGenderOptions == null || limitGenderOptions.equals("false")) {
                list.add(listenApp.getLanguageString("create_account_gender_non_binary"));
                list.add(listenApp.getLanguageString("create_account_gender_custom"));
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.row_spinner_item, list);
            dataAdapter.setDropDownViewResource(R.layout.row_spinner_dropdown_item);
            spiGender.setAdapter(dataAdapter);
            spiGender.setOnItemSelectedListener(genderSelectedListener);

            TextView txtHeadingTitle = (TextView) findViewById(R.id.txtHeadingTitle);
            txtHeadingTitle.setText(listenApp.getLanguageString("account_setup_header"));

            TextView txtPasswordStrength = (TextView) findViewById(R.id.txtPasswordStrength);
            txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_none"));

            EditText edtGenderCustom = (EditText) findViewById(R.id.edtGenderCustom);
            edtGenderCustom.addTextChangedListener(textWatcher);
            // The filter only toggles a warning label; it never changes what is typed.
            edtGenderCustom.setFilters(new InputFilter[]{filter});

            TextView txtName = (TextView) findViewById(R.id.txtName);
            txtName.setText(listenApp.getLanguageString("create_account_name_label"));

            TextView txtAge = (TextView) findViewById(R.id.txtAge);
            txtAge.setText(listenApp.getLanguageString("create_account_age_label"));

            TextView txtGender = (TextView) findViewById(R.id.txtGender);
            txtGender.setText(listenApp.getLanguageString("create_account_gender_label"));

            TextView txtGenderCustom = (TextView) findViewById(R.id.txtGenderCustom);
            txtGenderCustom.setText(listenApp.getLanguageString("create_account_gender_custom_label"));

            TextView txtPassword = (TextView) findViewById(R.id.txtPassword);
            txtPassword.setText(listenApp.getLanguageString("create_account_password_label"));

            TextView txtTermsInfo = (TextView) findViewById(R.id.txtAccountSetupTermsInfo);

            String txtTermsInfoTxt = listenApp.getLanguageString("account_setup_terms_info");
            // If either URL lookup throws, the catch leaves any remaining placeholder in the text,
            // and the matching url field keeps whatever value it had reached.
            try {
                termsUrl = listenApp.getTermsUrl();
                txtTermsInfoTxt = txtTermsInfoTxt.replace("#TERMS_URL#", termsUrl);
                privacyUrl = listenApp.getPrivacyUrl();
                txtTermsInfoTxt = txtTermsInfoTxt.replace("#PRIVACY_URL#", privacyUrl);
            } catch (Exception e) {

            }
            // The localized string is HTML, so its anchor tags become URLSpans that the loop below
            // swaps out.
            txtTermsInfo.setText(Html.fromHtml(txtTermsInfoTxt));
            txtTermsInfo.setMovementMethod(LinkMovementMethod.getInstance());

            // Replace the URL spans with links that open in the in-app browser
            CharSequence text = txtTermsInfo.getText();
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) txtTermsInfo.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                // Clearing every span also drops any non-link styling from the HTML; only the
                // LinkClick spans are added back.
                style.clearSpans();
                for (URLSpan url : urls) {
                    LinkClick myURLSpan = new LinkClick(url.getURL());
                    // Start and end come from sp, the original text, because the copy in style no
                    // longer carries any spans to query.
                    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                txtTermsInfo.setText(style);
            }

            TextView txtButtonTitle = (TextView) findViewById(R.id.txtButtonTitle);
            txtButtonTitle.setText(listenApp.getLanguageString("create_account_button"));
            // The click handler is attached to lytButton, and its content description takes both a
            // label key and a suffix key.
            findViewById(R.id.lytButton).setOnClickListener(onCreateAccountButtonListener);
            findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("access_account_setup_create_account_button", "access_suffix_button"));
        }
    }

    // LISTENERS

    AdapterView.OnItemSelectedListener genderSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The spinner holds localized display strings, so the custom option is found by
            // comparing against the same language string.
            String gender = parent.getSelectedItem().toString();
            if (gender != null && gender.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
                // Selection only changes this container's visibility; it does not re-run check()
                // or restyle the create button.
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.lytGenderCustomContainer).setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private View.OnClickListener onCreateAccountButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks run in the order name, password, age, gender, terms, and only the first
            // failure produces a toast.
            if (checkName()) {
                String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
                if (checkPassword()) {
                    try {
                        // Blank or non-numeric input throws NumberFormatException, which the catch
                        // below turns into the first age warning; accepted ages are 16 to 120
                        // inclusive.
                        int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
                        if (age < 16) {
                            Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning2"), Toast.LENGTH_SHORT).show();
                        } else if (age > 120) {
                            Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning3"), Toast.LENGTH_SHORT).show();
                        } else {
                            if (checkGender()) {
                                if (checkTerms()) {
                                    createAccount();
                                } else {
                                    Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_terms_warning"), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_gender_warning"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning1"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A failed checkPassword is split into two messages: "abc" (3 characters) gets
                    // the minimum-length toast, while "aaaaaa" (6 characters, score 20) gets the
                    // general warning.
                    if (password.length() < MIN_PASSWORD_LENGTH) {
                        Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_create_password_minimum"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_password_warning"), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_name_warning"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (txtPasswordStrength != null) {
                // Under six characters the label stays at "none" and no score is computed.
                if (s.length() < MIN_PASSWORD_LENGTH) {
                    txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_none"));
                } else {
                    int passStrength = checkPasswordStrength(s.toString());
                    // Buckets on the score: up to 25 poor, 26 to 50 ok, 51 to 75 good, above 75
                    // best; for example "abc123" scores 47 and shows ok.
                    if (passStrength <= 25) {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_poor"));
                    } else if (passStrength <= 50) {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_ok"));
                    } else if (passStrength <= 75) {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_good"));
                    } else {
                        txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_best"));
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The null check covers edits that fire before btnCreateAccount is assigned in
            // onCreate.
            if (btnCreateAccount != null) {
                if (check()) {
                    btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
                    btnCreateAccount.setEnabled(true);
                } else {
                    btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
                    ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
                    btnCreateAccount.setEnabled(false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The label lookup runs for each edit to the custom gender field.
            TextView txtNoSpecialChars = (TextView) findViewById(R.id.txtGenderCustomNoSpecialChars);
            // Only the newly inserted text in source is tested, so pasting "ab" after an earlier
            // "a b" hides the label even though the field still holds a space.
            if (containsSpecialCharacters(source.toString())) {
                txtNoSpecialChars.setVisibility(View.VISIBLE);
            } else {
                txtNoSpecialChars.setVisibility(View.GONE);
            }
            // Returning null tells the framework to accept the input unchanged.
            return null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back finishes the screen at once and returns true, so the key is not passed on to
            // super.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // LISTENERS

    public void onBackButtonListener(View view) {
        finish();
    }

    public void onCheckButtonListener(View view) {
        Log.d("onCheckButtonListener()");
        Log.d("showPassword: " + app.settings.getBoolean("showPassword"));
        // Flips the persisted flag and the field's input type together so the icon, description
        // and visibility stay in step.
        if (app.settings.getBoolean("showPassword")) {
            app.settings.set("showPassword", false);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
            ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
        } else {
            app.settings.set("showPassword", true);
            edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
            ((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
            ((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
        }
        // The new choice is saved, so onCreate restores it the next time this screen opens.
        app.settings.save();
    }

    public void onWhyAskButtonListener(View view) {
        Log.d("onWhyAskButtonListener()");
        TextView txtWhyAsk = (TextView) findViewById(R.id.txtAccountSetupGenderWhyInfo);
        // A tap shows the explanation when it is hidden and hides it when it is shown; the
        // language string is assigned only on the hide path.
        if (txtWhyAsk.getVisibility() == View.VISIBLE) {
            txtWhyAsk.setText(listenApp.getLanguageString("account_setup_gender_why_ask_info"));
            txtWhyAsk.setVisibility(View.GONE);
        } else {
            txtWhyAsk.setVisibility(View.VISIBLE);
        }
    }

    public void onWhyAgeButtonListener(View view) {
        Log.d("onWhyAgeButtonListener()");
        TextView txtAge = (TextView) findViewById(R.id.txtAccountSetupAgeWhyInfo);
        // Same toggle as onWhyAskButtonListener, applied to the age explanation.
        if (txtAge.getVisibility() == View.VISIBLE) {
            txtAge.setText(listenApp.getLanguageString("account_setup_age_why_ask_info"));
            txtAge.setVisibility(View.GONE);
        } else {
            txtAge.setVisibility(View.VISIBLE);
        }
    }

    public void onCheckboxClicked(View view) {
        // Same whole-form check and styling as textWatcher, for changes that are not text edits.
        if (check()) {
            btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
            btnCreateAccount.setEnabled(true);
        } else {
            btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
            ((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
            btnCreateAccount.setEnabled(false);
        }
    }

    public void createAccount() {

        // The loading dialog is shown before the request starts, and update() or onCancel dismiss
        // it.
        loadingDialog = new ProgressDialogFragment();
        loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

        // The gender field sends the displayed label, or the custom text when the custom option is
        // chosen (see getGender), and age is sent as the raw typed string.
        RequestBody postData = new FormBody.Builder()
                .add("fullname", getName())
                .add("email", email)
                .add("gender", getGender())
                .add("age", getAge())
                .add("password", getPassword())
                .add("appid", APIManager.getAppId())
                .build();
        // The result arrives later through update(), where registerFeed is matched by reference.
        startRegisterFeed(APIManager.getRegisterUrl(), postData);
    }

    // HELPER

    private int checkPasswordStrength(String oPassword) {
        // Scores only passwords of at least MIN_PASSWORD_LENGTH; shorter ones return 0 however
        // varied they are.
        int passwordScore = 0;
        int iUpperCase = 0;
        int iLowerCase = 0;
        int iNumber = 0;
        int iSpecial = 0;
        for (int i = 0; i < oPassword.length(); i++) {
            if (Character.isDigit(oPassword.charAt(i))) {
                iNumber++;
            } else if (Character.isLowerCase(oPassword.charAt(i))) {
                iLowerCase++;
            } else if (Character.isUpperCase(oPassword.charAt(i))) {
                iUpperCase++;
            } else if (Character.isDefined(oPassword.charAt(i))) {
                iSpecial++;
            }
        }
        if (oPassword.length() >= MIN_PASSWORD_LENGTH) {
            // The base is 10 for 6 or 7 characters and 25 for 8 or more.
            if (oPassword.length() <= 7)
                passwordScore = 10;
            else
                passwordScore = 25;
            if (iLowerCase > 0)
                passwordScore += 10;
            if (iUpperCase > 0)
                passwordScore += 10;
            // Digits and specials each add 10 for exactly one and 25 for two or more.
            if (iNumber == 1)
                passwordScore += 10;
            else if (iNumber > 1)
                passwordScore += 25;
            if (iSpecial == 1)
                passwordScore += 10;
            else if (iSpecial > 1)
                passwordScore += 25;
            // Mixing bonuses nest: digits with any letter add 2, both letter cases add 3 more, and
            // a special on top adds 5; a full set can therefore add 10.
            if (iNumber > 0 && (iLowerCase > 0 || iUpperCase > 0)) {
                passwordScore += 2;
                if (iLowerCase > 0 && iUpperCase > 0) {
                    passwordScore += 3;
                    if (iSpecial > 0)
                        passwordScore += 5;
                }
            }
        }
        // Example "Abc12!": 10 base + 10 lower + 10 upper + 25 for two digits + 10 for one special
        // + 2 + 3 + 5 = 75, which shows as good; eight or more characters with every class
        // repeated reaches 105.
        return passwordScore;
    }

    private boolean checkName() {
        String name = ((EditText) findViewById(R.id.edtName)).getText().toString();
        // Whitespace counts, so a name of only spaces passes.
        return name.length() > 0;
    }

    /**
     * Same 16 to 120 inclusive range as the click handler, but it returns false where the handler
     * would show a toast.
     */
    private boolean checkAge() {
        try {
            int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
            if (age < 16) {
                return false;
            } else if (age > 120) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean checkGender() {
        // Empty string means the blank first entry.
        String gender = ((Spinner) findViewById(R.id.spiGender)).getSelectedItem().toString();
        if (gender != null && !gender.equals("")) {
            // For the custom option, any non-empty custom text passes; the special-character
            // warning shown by the filter does not block it.
            if (gender != null && gender.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
                String customGender = ((EditText) findViewById(R.id.edtGenderCustom)).getText().toString();
                if (customGender != null && customGender.length() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean checkPassword() {
        String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
        int passStrength = checkPasswordStrength(password);
        // Both conditions must hold: at least six characters and a score above 20, so "aaaaaa"
        // (score 20) fails while "aaaaaaaa" (25 + 10 = 35) passes.
        return password.length() >= MIN_PASSWORD_LENGTH && passStrength > 20;
    }

    private boolean checkTerms() {
        CheckBox chkAgree = (CheckBox) findViewById(R.id.chkAgree);
        return chkAgree.isChecked();
    }

    private boolean check() {
        // Short-circuits left to right, so later checks, such as the spinner lookup in
        // checkGender, run only when earlier ones pass.
        return checkName() && checkAge() && checkGender() && checkPassword() && checkTerms();
    }

    private String getName() {
        return ((EditText) findViewById(R.id.edtName)).getText().toString();
    }

    private String getAge() {
        return ((EditText) findViewById(R.id.edtAge)).getText().toString();
    }

    /**
     * Sends the displayed, localized label. For the custom option it sends the text typed in
     * edtGenderCustom instead.
     */
    private String getGender() {
        String gender = ((Spinner) findViewById(R.id.spiGender)).getSelectedItem().toString();
        if (gender.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
            return ((EditText) findViewById(R.id.edtGenderCustom)).getText().toString();
        }
        return gender;
    }

    private String getPassword() {
        return ((EditText) findViewById(R.id.edtPassword)).getText().toString();
    }

    private boolean containsSpecialCharacters(String str) {
        for (int i = 0; i < str.length(); i++) {
            // Letters from any script and the hyphen are allowed, so "non-binary" passes while "a
            // b" or "x1" flag as special.
            if (!Character.isLetter(str.charAt(i)) && str.charAt(i) != '-') {
                return true;
            }
        }
        return false;
    }

    // OBSERVER METHOD

    @Override
    public void update(Observable observable, Object data) {
        // The base class handles its own observables first; the branches below react only to the
        // two feeds this screen starts.
        super.update(observable, data);

        if (observable == registerFeed) {
            Log.d("REG observable == registerFeed");
            // The register feed is stopped and all its observers removed, so later callbacks from
            // it do not reach this screen.
            registerFeed.stopFeed();
            registerFeed.deleteObservers();

            if (registerFeed.error) {
                // The error toast and dialog dismissal are posted to the UI thread with
                // runOnUiThread.
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(thisActivity, registerFeed.toastMessage, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                });
            } else {
                // The new user id is saved under "userIdv9" before the other managers are called,
                // and they read it back from settings.
                app.settings.set("userIdv9", registerFeed.getUserId());
                app.settings.save();

                AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
                SerendipityManager.getInstance().sendAnalytics();
                RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());

                // Loads the init feed for the new user; its result re-enters update() through the
                // branch below, because startInitFeed registers this activity.
                startInitFeed(APIManager.getInitUrl(app.currentLocation, registerFeed.getUserId()));

                // These three feeds are started right after the init request, without waiting for
                // its result.
                SubscriptionsManager.getInstance().startSubscriptionsFeed();
                BookmarkManager.getInstance().startSubscriptionsFeed();
                ListeningManager.getInstance().startSubscriptionsFeed();
            }
        } else if (observable == listenApp.initFeed) {
            Log.d("REG observable == listenApp.initFeed");

            // Reached when the shared init feed reports, after a successful registration has
            // started it.
            AnalyticsManager.getInstance().sendEvent("login", "registered", null, 0L);

            // Only this activity is detached, because initFeed belongs to listenApp and may have
            // other observers.
            listenApp.initFeed.deleteObserver(this);
            WelredorManager.getInstance().startUserFeed();
            loadHiddenWebView(); // success will call -onHiddenWebViewLoaded
        }
    }

    private void startRegisterFeed(String url, RequestBody postData) {
        // Any current load is stopped before the feed is reconfigured and restarted with the form
        // body.
        registerFeed.stopFeed();
        registerFeed.addObserver(thisActivity);
        registerFeed.setUpdateInterval(-1);
        registerFeed.setMaxLoadErrors(0);
        registerFeed.setUrl(url);
        registerFeed.setPostData(postData);
        registerFeed.startFeed();
    }

    private void startInitFeed(String url) {
        Log.d("REG startInitFeed()");
        // Uses the same settings as startRegisterFeed but on the app-wide init feed and without
        // post data.
        listenApp.initFeed.stopFeed();
        listenApp.initFeed.addObserver(thisActivity);
        listenApp.initFeed.setUpdateInterval(-1);
        listenApp.initFeed.setMaxLoadErrors(0);
        listenApp.initFeed.setUrl(url);
        listenApp.initFeed.startFeed();
    }

    @Override
    public void onHiddenWebViewLoaded() {

        Log.d("AUTH onHiddenWebViewLoaded()");

        // When the intent asks for the event flow, VideoEventActivity opens instead of the main
        // activity class.
        boolean forcedFlow = getIntent().getBooleanExtra("showEventFlow", false);
        Intent intent = new Intent(thisActivity, forcedFlow ? VideoEventActivity.class : listenApp.getMainActivityClass());
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        if (linkAlexa) {
            startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this));
        }

        try {
            boolean hq = StationManager.getInstance().isHq();
            Log.d("HQ/LQ: HQ: " + hq);
            if (listenApp.currentStation != null) {
                // The current station is looked up again by its name in the freshly loaded init
                // feed, so station data comes from the new user's feed.
                StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));
                // While playing, the stream is stopped, rebuilt with the HQ preference and
                // restarted; otherwise it is only rebuilt. Any exception here is swallowed, and
                // navigation has already happened.
                if (listenApp.isPlaying()) {
                    stopStreaming();
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
                    startStreaming();
                } else {
                    listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), hq, true);
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // Cancelling stops the shared init feed and closes the dialog.
        listenApp.initFeed.stopFeed();
        loadingDialog.dismiss();
    }

    @Override
    protected void tint() {
        // Overrides the base tint step with a log line only, so no tint is applied on this screen.
        Log.d("tint()");
    }

    /**
     * Replaces the default URL opening so the terms and privacy links open in BrowserActivity
     * without controls.
     */
    private class LinkClick extends ClickableSpan {
        private String mUrl;

        LinkClick(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View v) {
            Intent browseActivityIntent = new Intent(thisActivity, BrowserActivity.class);
            browseActivityIntent.putExtra("url", mUrl);
            browseActivityIntent.putExtra("showControls", false);
            // Any URL other than termsUrl, including every URL when termsUrl is null, gets the
            // privacy title.
            if (mUrl.equals(termsUrl)) {
                browseActivityIntent.putExtra("title", listenApp.getLanguageString("settings_account_terms"));
            } else {
                browseActivityIntent.putExtra("title", listenApp.getLanguageString("settings_account_privacy"));
            }
            browseActivityIntent.putExtra("appTint", true);
            startActivity(browseActivityIntent);
        }
    }
}
