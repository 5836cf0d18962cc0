// Stand-in for the Google sign-in screen: a name field and a "Sign in" button; returns a fresh id token.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInActivity extends Activity {
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_EMAIL = "email";
    static final String EXTRA_REQUEST_EMAIL = "request_email";

    /** Id tokens this sign-in screen issued, with the name of their holder. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    /** The name of the person an id token was issued to, or null for a token not issued here. */
    public static String holderOf(String idToken) {
        return idToken == null ? null : ISSUED.get(idToken);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(this);
        name.setHint("Name");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);

        signIn.setOnClickListener(v -> {
            String displayName = name.getText().toString().trim();
            if (displayName.isEmpty()) {
                name.setError("Enter a name");
                return;
            }
            String idToken = UUID.randomUUID().toString();
            ISSUED.put(idToken, displayName);
            Intent data = new Intent();
            data.putExtra(EXTRA_ID_TOKEN, idToken);
            data.putExtra(EXTRA_DISPLAY_NAME, displayName);
            if (getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, true)) {
                // The stand-in has no mailbox behind the name: the address is made from it.
                String local = Normalizer.normalize(displayName, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                data.putExtra(EXTRA_EMAIL, local.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ".") + "@example.com");
            }
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
