// Stand-in for the Facebook login screen: a name field and a "Sign in" button; returns a fresh access token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FacebookActivity extends Activity {
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_PERMISSIONS = "permissions";

    /** Tokens this login screen issued, with the name of their holder. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    /** The name of the person a token was issued to, or null for a token not issued here. */
    public static String holderOf(String token) {
        return token == null ? null : ISSUED.get(token);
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
            String userName = name.getText().toString().trim();
            if (userName.isEmpty()) {
                name.setError("Enter a name");
                return;
            }
            String token = UUID.randomUUID().toString();
            ISSUED.put(token, userName);
            Intent data = new Intent();
            data.putExtra(EXTRA_ACCESS_TOKEN, token);
            data.putExtra(EXTRA_USER_NAME, userName);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
