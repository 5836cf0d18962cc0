// Stands in for a sign-in provider's login screen: a name field and a "Sign in" button that issues a fresh token.
package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LoginScreen extends Activity {
    /** Tokens the login screens issued, with the name of their holder. */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    /** The name of the person a token was issued to, or null for a token not issued here. */
    public static String holderOf(String token) {
        return token == null ? null : ISSUED.get(token);
    }

    /** Puts the provider's result extras for the signed-in name and its new token. */
    protected abstract void fill(Intent data, String name, String token);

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
            fill(data, userName, token);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
