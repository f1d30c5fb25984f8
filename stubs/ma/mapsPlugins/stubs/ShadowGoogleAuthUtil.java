package ma.mapsPlugins.stubs;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's token service (Google Play services' GoogleAuthUtil, absent here), as a Robolectric
 * shadow: getToken issues an access token for an account and scope (the same one until it is cleared),
 * clearToken forgets it. DriveServer accepts only the tokens issued here.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /** account name and scope -> token */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return TOKENS.computeIfAbsent(accountName + " " + scope, key -> UUID.randomUUID().toString());
    }

    @Implementation
    protected static String getToken(Context context, Account account, String scope) {
        return getToken(context, account.name, scope);
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        TOKENS.values().remove(token);
    }
}
